#!/usr/bin/env bash
# Unzips the AARs (and the ViewPagerIndicator apklib) that Maven copied, puts their classes where javac and
# surefire see them, and runs aapt over the app's res and theirs: R.java for every package, and the resource apk.
# Usage: aapt.sh BASEDIR BUILD_DIR
set -e
base=$1; out=$2
aars=$out/aars; classes=$out/classes; rtmp=$out/aapt-r; rdir=$out/generated-sources/r
mkdir -p "$classes" "$rtmp" "$rdir"
# stubs/res: resources of the stand-ins in stubs/ (their packages get an R like a library's)
res=(-S "$base/src/main/res" -S "$base/stubs/res")
pkgs="com.facebook:android.support.design:com.avast.android.dialogs"
# packages whose R.java the first commit holds (with pinned ids): aapt must not write another
keep=" me.dm7.barcodescanner.core me.dm7.barcodescanner.zxing "
for a in "$aars"/*.aar "$aars"/*.apklib "$out"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.*}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # apklib sources are compiled with the app; IcsLinearLayout's private method would hide a protected one of API 35
    f=$d/src/com/viewpagerindicator/IcsLinearLayout.java
    [ -f "$f" ] && sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$f"
  fi
  case "$a" in
    */test-aars/*) continue ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [[ "$keep" != *" $p "* ]] && pkgs="$pkgs:$p"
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
