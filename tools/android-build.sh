#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar libraries, packs the resources with
# Debian's aapt (R classes for the libraries, the app keeps its given R.java), writes Robolectric's
# test_config.properties and builds the native library black-library.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"
rm -rf "$target/aar-unpacked"
mkdir -p "$target/aar-unpacked"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 can't read <id name=".."/> nor android:lStar (framework-res.apk is API 29)
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${assets[@]}" "${res_args[@]}" \
    --auto-add-overlay -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the app's R is the given src/main/java/com/pellevan/xnblackcam/R.java
rm -f "$target/generated-sources/r/com/pellevan/xnblackcam/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

if ls "$base"/src/main/cpp/*.c >/dev/null 2>&1; then
    java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/libblack-library.so" "$base"/src/main/cpp/*.c -ljpeg -lm
fi
