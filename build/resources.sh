#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go beside the app's classes
# (androidx.test:monitor's beside the test classes), and aapt links their res with Capacitor's and
# the app's into one resource apk with the assets inside, writing the libraries' R classes.
# Usage: build/resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
capacitor=$1
target=target
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" \
  "$target/test-classes/com/android/tools"
res_args=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -qo "$aar" -d "$dir"
  classes="$target/classes"
  [[ $name == monitor-* ]] && classes="$target/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ -d "$dir/res" ] || continue
  # aapt v1 rejects the bare <id name="x"/> form.
  find "$dir/res" -name '*.xml' -path '*values*' -exec \
    sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
cp -r "$capacitor/assets/." "$target/assets/"
cp -r src/main/assets/. "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=local.preview.secrettrend
PROPS
