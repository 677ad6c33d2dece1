#!/bin/sh
# Called by the pom. "main": unpacks the support-library AARs into target/classes and makes R and
# the resource table with Debian's aapt. "test": unpacks the test AARs into target/test-classes and
# writes the config through which Robolectric finds the resources.
set -e
T=$(pwd)/target
if [ "$1" = main ]; then
    mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r"
    RES=''; PKGS=''
    for a in "$T"/aar/*.aar; do
        d=$T/aar-res/$(basename "$a" .aar)
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
        if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
            RES="$RES -S $d/res"
            PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        fi
    done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
        -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
        -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}"
else
    mkdir -p "$T/test-classes/com/android/tools"
    for a in "$T"/aar-test/*.aar; do
        unzip -q -o -p "$a" classes.jar > "$T/t.jar"
        unzip -q -o "$T/t.jar" -d "$T/test-classes" -x 'META-INF/*'
    done
    rm -f "$T/t.jar"
    printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' \
        "$T/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" "$(pwd)/src/main/assets" "$2" \
        > "$T/test-classes/com/android/tools/test_config.properties"
fi
