#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that target/aar holds, puts their classes into
# target/classes, and runs Debian's aapt over the app's resources and theirs, which makes every R
# class (target/r) and target/resources.ap_, the resources Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/r" "$T/aar-x" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt 1 reads none of these aapt2 forms; each is rewritten with the same meaning.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr format="[a-z|]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.allevia.sudais\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
