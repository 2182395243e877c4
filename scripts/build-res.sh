#!/bin/bash
# A variant of scripts/build-res.sh that makes the resource table with aapt2 (Debian's package "aapt" ships
# /usr/bin/aapt2 too) instead of aapt v1. aapt2 numbers types as the decompiled R classes do (anim 0x01,
# attr 0x04, ...), so every id of those R classes can be pinned; aapt v1 aborts unless attr is type 0x01.
#  1. puts each AAR's classes.jar (+ libs/*.jar) onto the classpath by unzipping it into target/classes
#  2. compiles each AAR's res and the app's res with aapt2 compile, links them into one table (the app's res
#     last, so it wins) -> target/resources.ap_ (read by Robolectric) and R.java for the AAR packages.
set -euo pipefail
BASE=$1; T=$2
AARS=$T/aars; GEN=$T/generated-sources/aapt; CLS=$T/classes; FLAT=$T/aapt2-flat
FRAMEWORK=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
python3 "$BASE/scripts/prepare-sources.py" "$BASE" "$T"
mkdir -p "$CLS" "$GEN"
rm -rf "$AARS"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AARS/$n"
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$AARS/$n" 2>/dev/null || true
done
for d in "$AARS"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLS" -x 'META-INF/MANIFEST.MF'; done
done
python3 "$BASE/scripts/fix-aar-res.py" "$AARS" "$FRAMEWORK"  # what the API 29 framework and old aapt can't read
rm -rf "$FLAT"; mkdir -p "$FLAT"
RARGS=(); PKGS=()
for d in "$AARS"/*/; do
  if [ -d "$d/res" ]; then
    n=$(basename "$d")
    aapt2 compile --dir "$d/res" -o "$FLAT/$n.zip"
    RARGS+=(-R "$FLAT/$n.zip")
    pkg=$([ -f "$d/AndroidManifest.xml" ] && tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p' || true)
    [ -n "$pkg" ] && PKGS+=("$pkg")
    true
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
# --warn-manifest-validation: this aapt2 (Android 10) does not know <queries> (API 30)
aapt2 link -o "$T/resources.ap_" --manifest "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RARGS[@]}" -R "$FLAT/app.zip" --auto-add-overlay --no-version-vectors --warn-manifest-validation \
  --min-sdk-version 24 --target-sdk-version 35 \
  --java "$GEN" --extra-packages "$EXTRA"
find "$GEN" -name R.java -exec sed -i -e '/^ *\/\*\*/,/\*\//d' -e '/^ *$/d' {} +
# the app's own R classes are checked in (decompiled, fixed ids pinned by res/values/public.xml)
rm -rf "$GEN/fi"
