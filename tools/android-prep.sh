#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (maven-antrun-plugin), after
# maven-dependency-plugin unpacked every AAR into target/aars/{main,test}/<artifactId>/.
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so both are on Maven's class paths;
#  2. compiles src/main/res + the main AARs' res/ with Debian's aapt into
#     target/android/resources.apk, and R.java for every library package
#     (--extra-packages) into target/generated-sources/r;
#  3. checks that the hand-written src/main/java/.../R.java ids match aapt's;
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
T=$1                      # ${project.build.directory}
B=$(cd "$T/.." && pwd)    # ${basedir}
APP_PKG=com.melririo.welfare
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
# Framework resources to link against: Debian's framework-res.apk (Android 10; aapt cannot
# read android-all 15's), so attributes it does not know are dropped below.
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. unzip the AARs that maven-dependency-plugin copied
for aar in "$T"/aars/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
  # aapt (v1) does not know aapt2's <id name="x"/> shorthand
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  fi
done

# 1. classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for jar in "$T"/aars/$scope/*/classes.jar "$T"/aars/$scope/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out"
  done
done

# 2. resources
A=$T/android; GEN=$T/generated-sources/r
rm -rf "$A" "$GEN"; mkdir -p "$A" "$GEN"
cp "$B/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"
# Android 10 knows no android:dataExtractionRules or android:lStar
sed -i -e 's/ *android:dataExtractionRules="[^"]*"//' "$A/AndroidManifest.xml"
find "$T"/aars/main/*/res -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
resargs=(-S "$B/src/main/res")
pkgs=()
for d in "$T"/aars/main/*/; do
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$APP_PKG\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" "${resargs[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" -F "$A/resources.apk"

# 3. the app keeps its hand-written R.java: compare, then drop aapt's copy
appr=$GEN/${APP_PKG//.//}/R.java
mv "$appr" "$A/R.generated.java"
awk '
  FNR==1 { f++ }
  /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); cls = substr($0, RSTART+6, RLENGTH-6) }
  /int [A-Za-z0-9_]+ *= *0x/ { line=$0; gsub(/.*int /, "", line); gsub(/[ ;]/, "", line)
    split(line, kv, "="); key = cls "." kv[1]
    if (f==1) want[key]=tolower(kv[2]); else have[key]=tolower(kv[2]) }
  END { bad=0; for (k in want) if (have[k] != want[k]) { print "R id mismatch: " k " hand-written " want[k] " aapt " have[k] > "/dev/stderr"; bad=1 }
        exit bad }' "$B/src/main/java/${APP_PKG//.//}/R.java" "$A/R.generated.java"

# 4. Robolectric (binary resources): where the manifest and the compiled resources are
C=$T/generated-test-resources/android/com/android/tools
mkdir -p "$C"
cat > "$C/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.apk
android_custom_package=$APP_PKG
EOF
