#!/usr/bin/env bash
# Android resources without the Android SDK, for a Maven build.
#   aapt-res.sh <basedir> <builddir>   extract <builddir>/aar/main/*.aar, then run Debian's aapt (v1) on
#                                      src/main/res + stubs/res + every AAR's res/: writes R.java for the app and for
#                                      each library package that has resources, and the binary resource
#                                      APK <builddir>/resources.ap_ that Robolectric loads.
#   aapt-res.sh --extract-only <dir>   only extract <dir>/*.aar into <dir>/<name>/
set -euo pipefail

extract() { # each x.aar -> x/ (skipped while x/ is newer than x.aar)
  local aar dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    if command -v unzip >/dev/null; then unzip -q -o "$aar" -d "$dir"; else (cd "$dir" && jar xf "$aar"); fi
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31);
      # android_lStar keeps the R.styleable field name ColorStateListItem_android_lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    touch "$dir"
  done
}

if [ "$1" = --extract-only ]; then mkdir -p "$2"; extract "$2"; exit 0; fi

BASE=$1
OUT=$2
AARS=$OUT/aar/main
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$AARS"
extract "$AARS"

args=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && args+=(-S "$BASE/stubs/res")   # the stand-ins' own layouts
pkgs=()
for dir in "$AARS"/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then   # the library's code uses its own R class
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")

extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$OUT/generated-sources/r"
echo "aapt: ${#pkgs[@]} library R packages: $extra"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
