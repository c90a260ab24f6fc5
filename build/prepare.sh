#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aars, puts their classes beside the app's
# (androidx.test:monitor beside the tests') and makes R and <build dir>/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")/.."
out=${1:-$PWD/target}
unpack() { # aar, classes folder
  local d=${1%.aar}
  rm -rf "$d" && mkdir -p "$d" "$2"
  (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
  done
  return 0
}
res=() pkgs=()
for aar in "$out"/aars/main/*.aar; do
  unpack "$aar" "$out/classes"
  d=${aar%.aar}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in "$out"/aars/test/*.aar; do
  unpack "$aar" "$out/test-classes"
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
