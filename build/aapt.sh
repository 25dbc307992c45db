#!/usr/bin/env bash
# Makes R.java (app and every AAR package) and the resources apk with aapt.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK R_JAVA_DIR RESOURCES_APK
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
extra=$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd: -)
rm -rf "$J"; mkdir -p "$J"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  "${assets[@]}" -I "$FR" -J "$J" --extra-packages "$extra" -F "$APK"
