#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR libraries, links all resources with Debian's aapt
# into R, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PKG=be.obravia.kpng.visualvoicemail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x"
resargs=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    if [ -d "$dir/res" ]; then
      # aapt 1 limits: no API 31 attribute, no <id name=.../> shorthand.
      find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --custom-package "$APP_PKG" \
  --extra-packages "$extra" -F "$T/classes/resources.ap_"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/classes/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
