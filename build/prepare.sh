#!/usr/bin/env bash
# Puts the AARs' classes on the class path, relocates Cordova's AppCompatActivity to the
# support library's, fetches Cordova's www/cordova.js, and makes R.java and the resources apk with aapt.
# Usage: prepare.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1; FR=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/empty-sourcepath" "$T/generated-sources/r"
if [ ! -f "$T/aars/.unpacked" ]; then
  rm -rf "$T/aar-classes"; mkdir -p "$T/aar-classes"
  for aar in "$T"/aars/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$T/aar-classes"; done
  done
  c="$T/tools/cordova"; rm -rf "$c"; mkdir -p "$c"
  unzip -q -o "$T/tools/cordova.aar" -d "$c"
  echo 'rule androidx.appcompat.app.AppCompatActivity android.support.v7.app.AppCompatActivity' > "$c/rules.txt"
  java -cp "$T/tools/*" org.pantsbuild.jarjar.Main process "$c/rules.txt" "$c/classes.jar" "$c/relocated.jar"
  unzip -qq -o "$c/relocated.jar" -d "$T/aar-classes"
  touch "$T/aars/.unpacked"
fi
cp -r "$T/aar-classes/." "$T/classes/"
# Cordova's own script for the framework's version, from the npm registry: aapt.sh adds it to the assets.
w="$T/cordova-assets"
if [ ! -f "$w/www/cordova.js" ]; then
  rm -rf "$w"; mkdir -p "$w/www"
  tgz=$(cd "$T" && npm pack --silent cordova-android@10.1.1 | tail -1)
  tar -xzf "$T/$tgz" -C "$w/www" --strip-components=5 package/templates/project/assets/www/cordova.js
fi
bash "$top/build/aapt.sh" "$T" "$FR" "$T/generated-sources/r" "$T/resources.ap_"
