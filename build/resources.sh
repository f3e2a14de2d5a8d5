#!/usr/bin/env bash
# Joins the AARs' classes and the PullToRefresh apklib into the build, and packages the resources
# with Debian's aapt into target/app.ap_, the file Robolectric loads.
# usage: build/resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
mkdir -p "$target/classes" "$target/apklib" "$target/aar-jars" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -o -q "$aar" classes.jar -d "$target/aar-jars/$name"
  unzip -o -q "$target/aar-jars/$name/classes.jar" -d "$target/classes"
done
unzip -o -q "$target"/aar/*.apklib -d "$target/apklib"

# The app's resources, with each one pinned to its number in the committed R.java.
rm -rf "$target/res"
cp -r src/main/res "$target/res"
python3 build/public.py src/main/java/tv/ixvitro/android/gtv/R.java "$target/res" "$target/res" "$target/apklib/res"

gen=$(mktemp -d)
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S "$target/res" -S "$target/apklib/res" \
  -I "$framework" \
  --extra-packages com.handmark.pulltorefresh.library \
  -F "$target/app.ap_" -J "$gen"
# The committed R.java stays the app's R; only the library's R is kept.
mkdir -p "$target/generated-sources/r/com/handmark/pulltorefresh/library"
cp "$(grep -rl '^package com.handmark.pulltorefresh.library;' "$gen")" \
  "$target/generated-sources/r/com/handmark/pulltorefresh/library/R.java"
rm -rf "$gen"
