#!/usr/bin/env bash
# Unpacks the AARs that the build copied into <build dir>/aar and links the app's and their resources with
# Debian's aapt: R.java for the app, for com.mitavo.sundatepicker and for every library package (same ids),
# and the resource package (with the merged assets) that Robolectric loads through test_config.properties.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aar
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$base/src/main/res" "$base/src/main/assets"
for a in "$aars"/*.aar "$aars"/test/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] && continue
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  case "$a" in
    "$aars"/test/*) unzip -qo "$d/classes.jar" -d "$out/test-classes" ;;
    *) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" ;;
  esac
done
stamp=$out/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
res=(-S "$base/src/main/res")
pkgs=com.mitavo.sundatepicker
rm -rf "$out/assets" && mkdir -p "$out/assets"
for d in "$aars"/*/; do
  [ "$d" = "$aars/test/" ] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$out/assets/"
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
cp -r "$base/src/main/assets/." "$out/assets/"
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$out/generated-sources/r" -F "$stamp.tmp"
mv "$stamp.tmp" "$stamp"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fendenia.eblagh\n' \
  "$base/src/main/AndroidManifest.xml" "$stamp" > "$out/test-classes/com/android/tools/test_config.properties"
