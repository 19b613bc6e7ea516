#!/usr/bin/env bash
# Puts the androidx libraries of android-libs.txt on the class paths (test-only ones on the test
# class path) and runs Debian's aapt over the app's resources and theirs. Argument: the local repository.
set -euo pipefail
repo=$1 out=target libs=target/aar
mkdir -p $libs $out/classes $out/test-classes $out/android $out/generated-sources/aapt
res=() pkgs=()
while read -r coord scope; do
  IFS=: read -r g a v t <<<"$coord"
  file=$repo/${g//.//}/$a/$v/$a-$v.$t
  [ -f "$file" ] || mvn -B -q dependency:get -Dartifact="$coord" -Dtransitive=false
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  dir=$libs/$g.$a
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    if [ "$t" = jar ]; then cp "$file" "$dir/classes.jar"; else unzip -qo "$file" -d "$dir"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest; fi; done
    # aapt v1 reads no aapt2 shorthand for ids, and its framework (API 29) has no lStar.
    if [ -d "$dir/res" ]; then find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +; fi
  fi
  if [ -d "$dir/res" ] && [ "$scope" != test ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < build/android-libs.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $out/generated-sources/aapt -F $out/android/resources.ap_
# The app's R.java is hand-written in src/main/java.
rm -f $out/generated-sources/aapt/com/bratedor/player/R.java
