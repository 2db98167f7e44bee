#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes), makes the R classes of the app and of every library package with one run of
# Debian's aapt, and writes the resource apk and the test config that Robolectric loads.
set -euo pipefail
target=$1
aars=$target/aars
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"

if [ ! -f "$target/aars.stamp" ]; then
    for aar in "$aars"/*.aar; do
        unzip -qo "$aar" -d "${aar%.aar}" -x 'jni/*' 2>/dev/null || true
    done
    # This aapt (1) wants ids as <item type="id">, framework attributes without a format, and a
    # layout's forward id references as @+id.
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$aars"/*/res/values/values.xml
    sed -i 's|"@id/|"@+id/|g' "$aars"/*/res/layout*/*.xml
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    rm -rf "$classes/META-INF"
    touch "$target/aars.stamp"
fi

# The app's own R packages, then each library's manifest package.
packages="pl.fenvovex.fhome.radio.grid:com.fenvovex.fhomeradio.common:pl.com.fenvovex.fhome.db:pl.com.fenvovex.colorpicker:pl.com.fenvovex.stream"
res_args=(-S src/main/res)
for dir in "$aars"/*/; do
    manifest=$dir/AndroidManifest.xml
    [ -f "$manifest" ] || continue
    package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    packages="$packages:$package"
    # The old support library's resources clash with AndroidX's; its R comes from theirs.
    [[ $package == android.support.* ]] || res_args+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -A src/main/assets "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=pl.fenvovex.fhome.radio
PROPS
