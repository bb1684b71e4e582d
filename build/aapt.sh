#!/usr/bin/env bash
# Unzips the AARs that Maven copied, puts their classes where javac and surefire see them,
# and runs aapt over the app's res and theirs: R.java for every package, and the resource apk.
# Usage: aapt.sh BASEDIR BUILD_DIR
set -e
base=$1; out=$2
aars=$out/aars; classes=$out/classes; rtmp=$out/aapt-r; rdir=$out/generated-sources/r
mkdir -p "$classes" "$rtmp" "$rdir"
res=(-S "$base/src/main/res"); pkgs="com.facebook:android.support.design"
for a in "$aars"/*.aar "$out"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  case "$a" in
    */test-aars/*) continue ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$rtmp" -F "$out/resources.ap_"
# copy only the R.java files whose content changed, so an unchanged build does not recompile
(cd "$rtmp" && find . -name R.java) | while read -r f; do
  cmp -s "$rtmp/$f" "$rdir/$f" || { mkdir -p "$(dirname "$rdir/$f")"; cp "$rtmp/$f" "$rdir/$f"; }
done
mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralnevel.android.eventedge.mic2015\n' \
  "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
