#!/usr/bin/env bash
# Called by the pom before compiling: Maven puts no AAR on a class path, so each AAR's classes.jar
# is unpacked into target/classes (test-only AARs into target/test-classes), and Debian's aapt
# compiles src/main/res with the AARs' res/ into the resource APK Robolectric loads, and makes R.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes generated-sources/r
res=()
packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$aar" in aar-test/*) dest=test-classes ;; *) dest=classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$dest"
    [ -d "$dir/res" ] || continue
    # Debian's aapt (v1) takes ids as <item type="id">, and its framework-res (API 29) has no lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.ap_
