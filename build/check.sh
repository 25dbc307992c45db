#!/usr/bin/env bash
# Developer check while classes are still missing: compiles the whole tree with javac, no exclusions,
# and lists the errors per file. Needs one `mvn -B generate-sources` run first (target/aar-classes, target/cp.txt).
# Usage: check.sh OUTDIR   -> OUTDIR/errors.txt, OUTDIR/classes; then the tests -> OUTDIR/test-errors.txt
set -u
top=$(cd "$(dirname "$0")/.." && pwd); out=${1:-/tmp/check}
cd "$top"
rm -rf "$out/classes" "$out/test-classes"; mkdir -p "$out/classes" "$out/test-classes" "$out/empty"
bash build/aapt.sh target /usr/share/android-framework-res/framework-res.apk "$out/r" "$out/resources.ap_" > "$out/aapt.txt" 2>&1 || { echo "aapt failed:"; cat "$out/aapt.txt"; exit 1; }
cp=$(tr ':' '\n' < target/cp.txt | grep '\.jar$' | paste -sd: -):target/aar-classes
{ find src/main/java stubs/sdk -name '*.java' 2>/dev/null; find "$out/r" -name '*.java'; } > "$out/sources.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out/classes" -cp "$cp" -sourcepath "$out/empty" @"$out/sources.txt" > "$out/errors.txt" 2>&1
echo "main: $(grep -c ': error:' "$out/errors.txt") errors"
grep -o '^[^:]*\.java' "$out/errors.txt" | sort | uniq -c | sort -rn > "$out/per-file.txt"
head -50 "$out/per-file.txt"
if [ -d src/test/java ] && ! grep -q ': error:' "$out/errors.txt"; then
  find src/test/java stubs/server -name '*.java' 2>/dev/null > "$out/test-sources.txt"
  javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out/test-classes" -cp "$out/classes:$cp" @"$out/test-sources.txt" > "$out/test-errors.txt" 2>&1
  echo "tests: $(grep -c ': error:' "$out/test-errors.txt") errors"
fi
