#!/usr/bin/env bash
# Usage: bash tools/aapt.sh <basedir> <builddir> <java.home>   (run by maven-antrun in generate-sources)
# Unpacks the AARs copied by maven-dependency-plugin, compiles app + AAR resources with Debian's aapt
# (R.java -> <builddir>/generated-sources/r, apk -> <builddir>/res/resources.ap_) and writes
# Robolectric's com/android/tools/test_config.properties into test-classes.
set -euo pipefail
base="$1"; build="$2"; jhome="$3"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "need Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unpack() { # <aar-files dir> <dest dir> [skip-if-present-in dir]
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/$(basename "$f")" ] && continue
    mkdir -p "$2/$(basename "$f" .aar)"
    (cd "$2/$(basename "$f" .aar)" && "$jhome/bin/jar" xf "$f")   # JDK's jar: no unzip needed
  done
}
unpack "$build/aar-files" "$build/aar"                                  # app AARs (compile scope)
unpack "$build/aar-test-files" "$build/aar-test" "$build/aar-files"     # test-only AARs (androidx.test)

args=(-S "$base/src/main/res"); pkgs=()          # app res first: leftmost -S wins
for d in "$build"/aar/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then                     # library has/uses resources -> needs its own R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [[ -n "$p" && " ${pkgs[*]-} " != *" $p "* ]] && pkgs+=("$p")
  fi
done
gen="$build/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen" "$build/res"
set -x
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" -A "$base/src/main/assets" \
  -I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$build/res/resources.ap_"
set +x
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$build/test-classes/com/android/tools"
printf '%s\n' "android_resource_apk=$build/res/resources.ap_" \
  "android_merged_manifest=$base/src/main/AndroidManifest.xml" "android_custom_package=$pkg" \
  > "$build/test-classes/com/android/tools/test_config.properties"
