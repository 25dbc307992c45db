#!/usr/bin/env bash
# Makes R.java (app and every AAR package) and the resources apk with aapt.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK R_JAVA_DIR RESOURCES_APK
# A build variant (pom.xml's profiles) sets VARIANT_RES, a res folder that overlays src/main/res, and
# VARIANT_LAUNCHER, the activity its manifest (TARGET_DIR/variant/AndroidManifest.xml, made from the
# app's) launches in place of the app's launcher.
set -euo pipefail
T=$1; FR=$2; J=$3; APK=$4
top=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$top/src/main/res"); pk=()
for m in "$T"/aars/*/AndroidManifest.xml "$T/tools/cordova/AndroidManifest.xml"; do
  d=$(dirname "$m")
  # androidx AARs repeat the support library's resources in other formats: their R comes from those
  case $d in */androidx.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && pk+=("$p")
done
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
[ -d "$T/cordova-assets" ] && assets+=(-A "$T/cordova-assets")
manifest=$top/src/main/AndroidManifest.xml
if [ -n "${VARIANT_RES:-}" ]; then
  res=(-S "$VARIANT_RES" "${res[@]}")
  mkdir -p "$T/variant"; manifest=$T/variant/AndroidManifest.xml
  L=$VARIANT_LAUNCHER perl -0pe 's{\s*<intent-filter>\s*<action android:name="android.intent.action.MAIN" />\s*<category android:name="android.intent.category.LAUNCHER" />\s*</intent-filter>}{}
    and s{(android:name="\Q$ENV{L}\E"[^>]*?)\s*/>}{$1>\n            <intent-filter>\n                <action android:name="android.intent.action.MAIN" />\n                <category android:name="android.intent.category.LAUNCHER" />\n            </intent-filter>\n        </activity>}
    or die "no launcher to move to $ENV{L}\n"' "$top/src/main/AndroidManifest.xml" > "$manifest"
fi
extra=$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd: -)
rm -rf "$J"; mkdir -p "$J"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res[@]}" \
  "${assets[@]}" -I "$FR" -J "$J" --extra-packages "$extra" -F "$APK"
