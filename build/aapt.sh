#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aars and target/test-aars, runs
# Debian's aapt over the app's and the libraries' resources (making R.java and resources.ap_), and
# writes the config that tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() { # $1: folder of copied AARs, $2: where their classes go
    for aar in $(find "$t/$1" -name '*.aar' 2>/dev/null | sort); do
        d="$t/unpacked/$(basename "$aar" .aar)"
        rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
        done
        if [ "$1" = aars ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml
            res+=(-S "$d/res")
            pkgs+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
}
res=() pkgs=()
unpack aars "$t/classes"
unpack test-aars "$t/test-classes"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.elbeno.android
CONF
