#!/bin/bash
# Unpacks the support-library AARs onto the class path and runs Debian's aapt to make R and the
# resource apk that Robolectric reads (through com/android/tools/test_config.properties).
set -e
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dest="$target/classes"
  case "$name" in androidx.test*) dest="$target/test-classes" ;; esac
  unzip -q -o "$aar" classes.jar -d "$target/aar-res/$name" 2>/dev/null || true
  [ -f "$target/aar-res/$name/classes.jar" ] && unzip -q -o "$target/aar-res/$name/classes.jar" -d "$dest" -x 'META-INF/*'
  case "$name" in androidx.test*) continue ;; esac
  if unzip -Z1 "$aar" | grep -q '^res/.'; then
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
    res_args+=(-S "$target/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meex.duplicatecontacts.deletemultiplecontacts
PROPS
