#!/usr/bin/env bash
# Run by `mvn` at generate-sources: puts the classes of each AAR dependency on the class path,
# links the app's resources with those of the AARs through Debian's aapt into R.java and an apk,
# and points Robolectric at that apk.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res) packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar) out="$t/classes"
    case "$aar" in */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out="$t/test-classes" ;; esac
    dir="$t/aar/x/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
apk="$PWD/$t/resources.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$apk"
echo "android_resource_apk=$apk" > "$t/test-classes/com/android/tools/test_config.properties"
