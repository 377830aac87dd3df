#!/bin/bash
# Runs in generate-sources: links the sources that are in the build into target/sources (all of
# src/main/java but the files that pom.xml's excluded.sources names), puts the AARs' classes on the
# class path, links the resources with Debian's aapt (R.java for the app and each library package,
# plus the resource APK that Robolectric reads), and builds the native stand-ins in stubs/native.
set -e
cd "$(dirname "$0")"
T=target; mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools $T/native
rm -rf $T/sources; cp -rs "$PWD/src/main/java" $T/sources
# stand-ins for outside libraries that no registry serves (stubs/lib) compile with the app
cp -rs "$PWD/stubs/lib/." $T/sources/
for f in $1; do rm "$T/sources/$f"; done
S=""; P=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  [ -d $d ] || { mkdir -p $d; unzip -q -o $a -d $d; }
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ -A src/main/assets \
  --extra-packages "${P#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galrera.motiv
P
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
# each stand-in names the pkg-config packages it links in a "// pkg-config:" line
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  L=$(sed -n 's|^// pkg-config: ||p' "$c")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" ${L:+$(pkg-config --cflags $L)} "$c" \
    -o $T/native/lib$(basename "$c" .c).so ${L:+$(pkg-config --libs $L)} -lpthread -lm
done
