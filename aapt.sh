#!/bin/bash
# Unpacks the AARs (classes into target/classes, resources beside), then makes R and the resource apk.
set -e
cd "$(dirname "$0")"
mkdir -p target/generated-sources/r target/classes src/main/assets
res=()
for aar in target/aar/*.aar; do
  d=target/aar/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")" classes.jar res AndroidManifest.xml 2>/dev/null || true)
  [ "$(basename "$d")" = monitor ] && continue
  (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r --extra-packages androidx.recyclerview:androidx.core \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
