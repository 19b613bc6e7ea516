/*
 * The app's start. Asks for permission to read the device's music and loads the library once it
 * is granted, checks for updates once, shows every message of the view model as a toast, launches
 * the system's confirmation for each delete request and hands its answer back, and sets the
 * Compose content.
 */
package com.bratedor.player

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bratedor.player.ui.MusicViewModel
import com.bratedor.player.ui.screens.MainScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MusicViewModel by viewModels()

    private val askPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.loadLibrary()
        else Toast.makeText(this, "Sin permiso no se puede leer la música", Toast.LENGTH_LONG).show()
    }

    private val confirmDelete = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        viewModel.onDeletePermissionResult(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribed before anything can emit, as neither flow replays.
        lifecycleScope.launch {
            viewModel.messages.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show() }
        }
        lifecycleScope.launch {
            viewModel.deleteRequests.collect { confirmDelete.launch(IntentSenderRequest.Builder(it).build()) }
        }

        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE
        if (!viewModel.libraryLoaded.value) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) viewModel.loadLibrary()
            else askPermission.launch(permission)
        }
        if (savedInstanceState == null) viewModel.checkForUpdates()

        setContent {
            MaterialTheme {
                Surface { MainScreen(viewModel) }
            }
        }
    }
}
