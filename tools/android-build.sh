#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run in generate-sources (see BUILD-NOTES):
# AAR classes onto the class paths, the resources compiled by Debian's aapt against the framework's
# resources, one R class per AAR package with the final ids, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/android
rm -rf "$A"; mkdir -p "$A/aar" "$A/r" "$T/classes" "$T/test-classes"
pkgs=(); res=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    d=$A/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt v1 knows API 29: drop resources for API 30 and up, lStar, and aapt2's <id/> form.
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' -e 's/<attr name="android:lStar"\s*\/>//g' \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
      res+=(-S "$d/res")
    fi
  done
done
# Robolectric's compose test rules need androidx.activity.ComponentActivity in the manifest it reads.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
# aapt's framework resources (API 29) lack the service types specialUse, microphone and camera:
# its copy goes without them, while Robolectric reads the whole manifest.
mkdir -p "$A/aapt"; sed 's/ android:foregroundServiceType="[^"]*"//' "$A/AndroidManifest.xml" > "$A/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'systems.quavovel.messenger' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$A/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$A/r" --output-text-symbols "$A" \
  --extra-packages "$extra" -F "$A/app.ap_"
# The app's own R.java is in the sources, with the same ids (res/values/public.xml).
rm "$A/r/systems/quavovel/messenger/R.java"
javac -nowarn -d "$T/classes" $(find "$A/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$A/AndroidManifest.xml
android_resource_apk=$PWD/$A/app.ap_
android_custom_package=systems.quavovel.messenger
PROPS
