#!/usr/bin/env bash
# Compiles src/main/res with the AARs' resources through Debian's aapt into R classes and the
# resource package, unzips the AARs' classes into target/classes, and tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")"; t=$PWD/target; rm -rf "$t/aar-x" "$t/gen"; mkdir -p "$t/aar-x" "$t/gen" "$t/classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  v="$d/res/values/values.xml"
  [ -f "$v" ] && sed -i 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"\/>/d' "$v"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
m=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$m" -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$t/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
r=$t/gen/androidx/core/R.java
sed -i "s/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/" "$r"
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.solmevex.senddirect\n' \
  "$t/app.ap_" "$m" > "$t/classes/com/android/tools/test_config.properties"
