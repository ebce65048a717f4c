#!/bin/bash
# Makes R for the app and for every unpacked AAR, the compiled resources Robolectric loads
# (target/resources.ap_), and puts each AAR's classes where javac and surefire see them.
set -e
cd "$(dirname "$0")/.."
T=target; GEN=$T/generated-sources/r
mkdir -p $GEN $T/classes
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  d=${a%.aar}/
  [ "$a" -nt "$d" ] && rm -rf "$d" && unzip -qo "$a" -d "$d"
  touch "$d"

  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null
  done
  [ -d "$d"res ] && RES+=(-S "$d"res)
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -A src/main/assets -F $T/resources.ap_
