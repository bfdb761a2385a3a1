#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks every AAR's classes into target/classes
# (target/test-classes for the test AARs), links src/main/res with each AAR's resources through
# Debian's aapt2 against framework-res.apk, compiles the generated R classes, and writes the
# binary-resource settings that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-zips $T/generated-sources/r
mkdir -p $T/aar $T/res-zips $T/classes $T/test-classes $T/generated-sources/r

unpack() {
  local out=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

packages=com.liveformula.awweeapp
resources=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" $T/classes
  if [ -d "$T/aar/$name/res" ] && [ -n "$(ls -A "$T/aar/$name/res")" ]; then
    aapt2 compile --dir "$T/aar/$name/res" -o "$T/res-zips/$name.zip"
    resources+=(-R "$T/res-zips/$name.zip")
  fi
  if [ -s "$T/aar/$name/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in $T/test-aars/*.aar; do unpack "$aar" $T/test-classes; done

aapt2 compile --dir src/main/res -o $T/res-zips/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml -o $T/resources.apk \
  --java $T/generated-sources/r --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 \
  --extra-packages "$packages" "${resources[@]}" -R $T/res-zips/app.zip
find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn --release 8 -d $T/classes @$T/r-sources.txt

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenmelia.footybuzz
EOF
