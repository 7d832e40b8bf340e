#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), from the project folder. Puts the classes of the AARs that
# copy-dependencies left in target/aar/main and target/aar/test on the main and test class paths, and has
# Debian's aapt make R (app and libraries) and target/resources.ap_ (read by Robolectric) from the app's
# and the main AARs' resources.
set -euo pipefail
out=target
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -e "$out/aar/main/$name.aar" ] && continue; classes="$out/test-classes" ;;
        *) classes="$out/classes" ;;
    esac
    dir="$out/aar/unpacked/$name"
    rm -rf "$dir"
    mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 with the API 29 framework: no -v31..-v35 folders, ids as items, no android:lStar
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-5]' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The libraries read ColorStateListItem_android_lStar, which the dropped attribute would have given
grep -rl 'ColorStateListItem_lStar' "$out/generated-sources/r" | xargs sed -i -E \
    's/(int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/'
