#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (one folder each) onto the class path and runs Debian's aapt
# over the app's res and theirs: R.java for every library package and the resources apk that
# Robolectric loads. Usage: build-res.sh <target dir>
set -euo pipefail
target=$1
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # $1 = folder holding one .aar, $2 = classes folder
  local d=$1 aar
  aar=$(ls "$d"/*.aar)
  [ -f "$d/.unpacked" ] || { unzip -qo "$aar" -d "$d"; touch "$d/.unpacked"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
  done
  return 0
}
res=() packages=()
for d in $(ls -d "$aars"/main/*/ | sort); do
  unpack "$d" "$target/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for d in $(ls -d "$aars"/test/*/ | sort); do
  [ -d "$aars/main/$(basename "$d")" ] || unpack "$d" "$target/test-classes"
done
extra=$(printf '%s:' "${packages[@]}")com.veltavo
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
