#!/usr/bin/env bash
# Runs Debian's aapt over the SDK's res/ and the AndroidX AARs' res/: writes the R classes
# (the manifest's package, com.galvivo.ui, com.galvivo.base and each AAR's package) and the
# resource package that Robolectric loads (named in com/android/tools/test_config.properties).
# Usage: aapt.sh <src/main> <dir of unpacked AARs> <target> <framework-res.apk>
set -euo pipefail
main=$1 aars=$2 target=$3 framework=$4
res_args=(-S "$main/res")
packages=com.galvivo.ui:com.galvivo.base
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
