#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR dependency to target/aar-files/ (plexus-archiver has no 'aar' unarchiver).
#  1. puts each AAR's classes.jar (+ libs/*.jar) onto the classpath by unzipping it into target/classes
#  2. compiles app res + all AAR res into one resource table with Debian's aapt (v1)
#     -> target/resources.ap_ (read by Robolectric) and R.java for the AAR packages.
set -euo pipefail
BASE=$1; T=$2
AARS=$T/aars; GEN=$T/generated-sources/aapt; CLS=$T/classes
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
python3 "$BASE/scripts/fix-aar-res.py" "$AARS" "$FRAMEWORK"  # aapt v1 cannot read some AAPT2-only syntax
SARGS=(); PKGS=()
for d in "$AARS"/*/; do
  if [ -d "$d/res" ]; then
    SARGS+=(-S "$d/res")
    pkg=$([ -f "$d/AndroidManifest.xml" ] && tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p' || true)
    [ -n "$pkg" ] && PKGS+=("$pkg")
    true
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version 35 \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${SARGS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"
# aapt's R.java are ~80% javadoc (202 MB for 80 packages): strip comments so javac parses ~44 MB instead
find "$GEN" -name R.java -exec sed -i -e '/^ *\/\*\*/,/\*\//d' -e '/^ *$/d' {} +
# the app's own R classes are checked in (decompiled, fixed ids pinned by res/values/public.xml)
rm -rf "$GEN/fi"
