#!/usr/bin/env bash
# Build step called by pom.xml with the target folder: unpacks the AARs that Maven copied onto the
# class folders, packs src/main/res with the AARs' res using Debian's aapt (the R classes of the
# AARs' packages included), and writes the test config that points Robolectric at that package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack() { # $1 = AAR, $2 = class folder
    local dir=$target/aar/$(basename "$1" .aar)
    [ -d "$dir" ] && return 0
    mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id">, and the framework it links against has no lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
    fi
    return 0
}
res=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    -J "$target/generated-sources/r" --custom-package androidx.appcompat \
    --extra-packages androidx.activity:androidx.appcompat.resources:androidx.camera.view:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work \
    -F "$target/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar on SDK 31+: it takes lStar's index.
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
    's#(public static (final )?int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' {} +
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalvetor.app\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
