#!/usr/bin/env bash
# Android side of the Maven build, run by exec-maven-plugin in generate-sources.
#  1. npm ci when node_modules is missing or older than package-lock.json (Capacitor sources).
#  2. Unpacks every AAR that maven-dependency-plugin copied to target/aar-files, and extracts
#     each AAR's classes.jar (and libs/*.jar) into target/classes so javac and surefire see them.
#  3. Compiles the resources of every AAR, of Capacitor and of the app with Debian's aapt2 and
#     links them against the API-29 framework-res.apk plus a tiny extra "android" package that
#     declares the newer framework attributes some AARs refer to (android:lStar).
#  4. Pins the app's resource ids to the committed src/main/java/com/belteto/iptv/R.java
#     (--stable-ids), checks the committed id of every resource that exists, and keeps aapt2's R classes only for the
#     library packages (target/generated-sources/aapt2).
#  5. Writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
export LC_ALL=C

BASE=${1:?project base directory}
MIN_SDK=${2:-23}
TARGET_SDK=${3:-35}
cd "$BASE"

APP_PACKAGE=com.belteto.iptv
APP_R=src/main/java/com/belteto/iptv/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
OUT=target/android
GEN=target/generated-sources/aapt2
TESTRES=target/generated-test-resources/robolectric

command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. Capacitor's Android library comes from npm.
if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  npm ci --no-audit --no-fund
fi
[ -d "$CAP/java" ] || { echo "$CAP missing after npm ci" >&2; exit 1; }

rm -rf "$OUT" "$GEN" "$TESTRES"
mkdir -p "$OUT/aar" "$OUT/compiled" "$OUT/assets" "$OUT/gen" "$GEN" "$TESTRES/com/android/tools" target/classes

# 2. Unpack the AARs; their classes go to target/classes (compile and test class path).
packages=()
for aar in target/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$OUT/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$OUT/assets/"
  # A library needs an R class when it declares symbols (non-empty R.txt).
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    aapt2 compile --dir "$dir/res" -o "$OUT/compiled/$name.zip"
  fi
done
packages+=(com.getcapacitor.android)

# 3. Capacitor's and the app's resources and assets. The app comes last, so it overrides.
aapt2 compile --dir "$CAP/res" -o "$OUT/compiled-capacitor.zip"
aapt2 compile --dir src/main/res -o "$OUT/compiled-app.zip"
cp -r "$CAP/assets/." "$OUT/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$OUT/assets/"

# Framework attributes newer than API 29 that AAR resources refer to, at their real ids
# (android.R.attr.* of API 35). A package named "android" gets package id 0x01.
mkdir -p "$OUT/framework-extra/res/values"
cat > "$OUT/framework-extra/res/values/public.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' \
  > "$OUT/framework-extra/AndroidManifest.xml"
aapt2 compile --dir "$OUT/framework-extra/res" -o "$OUT/framework-extra.zip"
aapt2 link -o "$OUT/framework-extra.apk" --manifest "$OUT/framework-extra/AndroidManifest.xml" \
  "$OUT/framework-extra.zip"

# 4. Stable ids from the committed R.java (style fields: '_' stands for '.').
awk -v pkg="$APP_PACKAGE" '
  /static final class/ { t = $5 }
  /public static (final )?int [A-Za-z0-9_]+ *= *[0-9]+;/ {
    l = $0; sub(/.*int /, "", l); split(l, p, / *= */); n = p[1]; v = p[2]; sub(/;.*/, "", v)
    if (t == "style") gsub(/_/, ".", n)
    printf "%s:%s/%s = 0x%08x\n", pkg, t, n, v
  }' "$APP_R" > "$OUT/stable-ids.txt"

# The app's manifest, with uses-sdk added when it has none (Robolectric reads the SDK levels).
if grep -q '<uses-sdk' src/main/AndroidManifest.xml; then
  cp src/main/AndroidManifest.xml "$OUT/AndroidManifest.xml"
else
  sed "0,/<application/s||<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    <application|" \
    src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"
fi

overlays=()
for z in "$OUT"/compiled/*.zip "$OUT/compiled-capacitor.zip" "$OUT/compiled-app.zip"; do
  overlays+=(-R "$z")
done
aapt2 link -o "$OUT/resources.ap_" \
  -I "$FRAMEWORK" -I "$OUT/framework-extra.apk" \
  --manifest "$OUT/AndroidManifest.xml" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --auto-add-overlay \
  -A "$OUT/assets" \
  --stable-ids "$OUT/stable-ids.txt" --emit-ids "$OUT/emitted-ids.txt" \
  --java "$OUT/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${overlays[@]}"

# Every committed id must come out of the link unchanged.
fields() {
  awk '/static final class/ { t = $5 }
       /public static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/ {
         l = $0; sub(/.*int /, "", l); split(l, p, / *= */); v = p[2]; sub(/;.*/, "", v)
         if (v !~ /^0x/) v = sprintf("0x%08x", v)
         print t "." p[1] "=" tolower(v) }' "$1" | sort -t= -k1,1
}
APP_GEN="$OUT/gen/${APP_PACKAGE//.//}/R.java"
# Only resources that a job uses exist; a committed field without a resource is left alone.
missing=$(join -t= <(fields "$APP_R") <(fields "$APP_GEN") | awk -F= '$2 != $3')
if [ -n "$missing" ]; then
  echo "error: these resources did not get the id that $APP_R gives them (name=committed=linked):" >&2
  echo "$missing" >&2
  exit 1
fi
# The committed R.java is the app's R class; only the library R classes are generated.
rm "$APP_GEN"
cp -r "$OUT/gen/." "$GEN/"

# 5. Robolectric's build-system API (read by org.robolectric.internal.DefaultManifestFactory).
cat > "$TESTRES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$OUT/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
