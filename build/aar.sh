#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, merges their classes into target/classes,
# and compiles their resources with the app's through Debian's aapt: R classes for javac, and
# the resource table and manifest that Robolectric finds through test_config.properties.
set -euo pipefail
out=target/aar-unpacked r=target/generated-sources/r
rm -rf "$out" "$r"
mkdir -p "$out" "$r" target/classes target/test-classes/com/android/tools
res=() pkgs=()
for aar in target/aar/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name=".."/> nor attributes newer than its framework (API 29).
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$r"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=org.un.oict.dss.travel
PROPS
