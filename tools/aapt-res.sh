#!/bin/sh
# usage: aapt-res.sh <dir with *.aar> <work dir> <AndroidManifest.xml> <own res dir>
#                    <R.java dir for own package> <R.java dir for library packages> <resources .ap_ out>
#                    <own assets dir>
# env:   AAPT (default aapt), FRAMEWORK_RES (apk for aapt -I), JAR (default jar)
# Links the project's res and the res of every AAR into ONE resource table (the binary
# resources apk Robolectric loads) and writes R.java for the own package and for each library
# package, all with the same ids (as an app build does).
set -eu
AARS=$1; WORK=$2; MANIFEST=$3; RES=$4; GEN=$5; GEN_LIBS=$6; APK=$7; ASSETS=$8
AAPT=${AAPT:-aapt}; JAR=${JAR:-jar}
rm -rf "$WORK" "$GEN" "$GEN_LIBS"; mkdir -p "$WORK/gen" "$GEN" "$GEN_LIBS" "$(dirname "$APK")"
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
set --
PKGS=""
for aar in "$AARS"/*.aar; do
  d=$WORK/$(basename "$aar" .aar); mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$aar" AndroidManifest.xml R.txt res)
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know AAPT2's <id name="x"/> shorthand: rewrite to <item type="id" .../>
    grep -rlZ '<id ' "$d/res" | xargs -0 -r sed -i -e 's#<id #<item type="id" #g' -e 's#</id>#</item>#g'
    set -- "$@" -S "$d/res"
  fi
  p=$(pkg_of "$d/AndroidManifest.xml")
  if [ -n "$p" ] && { [ -s "$d/R.txt" ] || [ -d "$d/res" ]; }; then PKGS="$PKGS:$p"; fi
done
"$AAPT" package -f -m --non-constant-id --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" -S "$RES" -A "$ASSETS" "$@" \
  -J "$WORK/gen" --extra-packages "${PKGS#:}" -F "$APK"
# own R -> main sources; library R classes -> test sources only (they must not ship in our jar)
own=$(pkg_of "$MANIFEST" | tr . /)
mkdir -p "$GEN/$own"; mv "$WORK/gen/$own/R.java" "$GEN/$own/"
cp -R "$WORK/gen/." "$GEN_LIBS/"
