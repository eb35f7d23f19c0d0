#!/usr/bin/env bash
# Debian's aapt makes com.zallevio.ui.R and the resource package that Robolectric loads, from the manifest,
# res/ and assets/ and the AARs that Maven copied into target/aar: each is unpacked, its res/ goes in as an
# overlay, its package gets an R class and its classes.jar into target/classes, so that both class paths hold them.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target
mkdir -p $out/generated-sources/r $out/classes/com/android/tools
res=(-S src/main/res)
packages=()
for file in $out/aar/*.aar; do
  [ -e "$file" ] || continue
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $out/classes -x 'META-INF/*'
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  # a library whose code reads resources (its R.txt lists them) needs an R class of its own package
  [ -s "$aar/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]:-}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" -J $out/generated-sources/r -F $out/app.ap_ ${extra:+--extra-packages "$extra"}
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zallevio.ui
PROPS
