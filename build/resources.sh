#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, links the
# app's res with Capacitor's and the AARs' res through Debian's aapt into one resource APK, writes
# the libraries' R classes and points Robolectric at the APK. Argument: Capacitor's src/main.
set -euo pipefail
capacitor=$1
target=$PWD/target
packages=com.getcapacitor.android
resources=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    [ -d "$dir/res" ] || continue
    # Debian's aapt is API 29's: it knows no <id name=...> tag and no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    resources+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
    "${resources[@]}" -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
# The app's own R.java is kept; aapt's copy of it would clash.
rm "$target/generated-sources/r/com/mellevik/icebreaker/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_custom_package=com.mellevik.icebreaker
EOF
