#!/usr/bin/env bash
# Developer run of some tests while classes are still missing: compiles what compiles (hold-back
# closure, build/holdback.py --out), then the given test files (with the test sources they use),
# and runs them under Robolectric.
# Needs one `mvn -B generate-sources` run first. Usage: runtest.sh OUTDIR path/to/FooTest.java ...
set -u
top=$(cd "$(dirname "$0")/.." && pwd); out=$1; shift
cd "$top"
rm -rf "$out"; mkdir -p "$out/classes" "$out/test-classes" "$out/res/com/android/tools"
bash build/aapt.sh target /usr/share/android-framework-res/framework-res.apk "$out/r" "$out/resources.ap_" > "$out/aapt.txt" 2>&1 || { cat "$out/aapt.txt"; exit 1; }
python3 build/holdback.py --out "$out" --r "$out/r" 2>/dev/null | tail -1
cp=$(tr ':' '\n' < target/cp.txt | grep '\.jar$' | paste -sd: -):target/aar-classes
javac -nowarn -encoding UTF-8 -proc:none -d "$out/test-classes" -cp "$out/classes:$cp" \
  -sourcepath src/test/java:stubs/server/java src/test/java/com/elretor/destinations/TestMainApplication.java "$@" || exit 1
cp src/test/resources/robolectric.properties "$out/res/"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elretor.destinations\n' \
  "$out/resources.ap_" "$top/src/main/AndroidManifest.xml" > "$out/res/com/android/tools/test_config.properties"
classes=$(for f in "$@"; do echo "$f" | sed 's|.*src/test/java/||; s|\.java$||; s|/|.|g'; done)
java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -cp "$out/test-classes:$out/res:$out/classes:$cp" org.junit.runner.JUnitCore $classes
