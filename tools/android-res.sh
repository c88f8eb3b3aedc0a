#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class path (target/classes), and makes R and the binary resources with
# Debian's aapt, with the file that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
u=$t/aar-unpacked
rm -rf "$u" "$t/generated-sources/r"
mkdir -p "$u" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
    d=$u/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor a format on an android: attr in declare-styleable
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --custom-package com.dorvonor.ota_kukirin --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorvonor.ota_kukirin
END
