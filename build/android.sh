#!/usr/bin/env bash
# Android build step for Maven (exec-maven-plugin, phase generate-sources):
#   1. unzips each AAR that maven-dependency-plugin copied to target/aar/{main,test}-files
#   2. puts every AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test-only)
#   3. aapt: src/main/res + all main AARs' res -> target/resources.ap_ (for Robolectric),
#      R.java for the app and each AAR package -> target/generated-sources/r (public.xml pins the app's ids)
# Needs Debian packages: aapt android-framework-res unzip
set -euo pipefail
base="$1"; out="$2"
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] || { echo "missing $fw: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "missing unzip: apt-get install unzip" >&2; exit 1; }

explode() {  # $1 = files dir, $2 = exploded dir, $3 = classes dest
  rm -rf "$2"; mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}
explode "$out/aar/main-files" "$out/aar/main" "$out/classes"
explode "$out/aar/test-files" "$out/aar/test" "$out/test-classes"

gen="$out/generated-sources/r"
rm -rf "$gen" "$out/aapt-res"; mkdir -p "$gen" "$out/assets" "$out/tmp"   # tmp: surefire's java.io.tmpdir
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$out"/aar/main/*/; do
  m="$d/AndroidManifest.xml"
  [ -f "$m" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10 framework) doesn't know android:lStar (API 31): drop lines that use it
    r="$out/aapt-res/$(basename "$d")"
    mkdir -p "$r"; cp -r "$d/res/." "$r/"
    { grep -rl 'android:lStar' "$r" || true; } | xargs -r sed -i '/android:lStar/d'
    # aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
    { grep -rl '<id ' "$r" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$r")
  fi
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$fw" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$out/resources.ap_"
set +x

echo "android.sh: $(ls "$out/aapt-res" | wc -l) AAR res dirs, $(echo "$extra" | tr ':' '\n' | wc -l) library R packages"
