#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR the build uses, puts its classes into
# target/classes (test-only AARs into target/test-classes), and runs Debian's aapt over the app's
# resources with every AAR's res as overlay, giving R for the app and each library package and a
# resource package that Robolectric reads.
set -euo pipefail
T="${1:-target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
pkgs=()

# unpack LIST DEST: each AAR of the ':'-joined LIST; its classes go to DEST.
unpack() {
    local aar dir jar pkg
    for aar in $(tr ':' ' ' < "$1"); do
        dir="$T/aar/$(basename "$aar" .aar)"
        if [ -d "$dir" ]; then continue; fi
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' > /dev/null; fi
        done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # Test-only AARs and the old support library (classes only) give aapt nothing.
        if [ "$2" != "$T/classes" ] || [[ "$pkg" == android.support.* ]]; then continue; fi
        if [ -d "$dir/res" ]; then
            # This aapt rejects <id name="x"/> in values XML; <item type="id"/> means the same.
            find "$dir/res" -path '*values*' -name '*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
    done
}

unpack "$T/aar-main.txt" "$T/classes"
unpack "$T/aar-test.txt" "$T/test-classes"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selrirex.browserdownloader
PROPS
