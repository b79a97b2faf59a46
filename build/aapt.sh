#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the class path
# and makes R for the app, com.gallelio and every AAR package with Debian's aapt.
# Before that it makes the catalogue database asset from its SQL script with sqlite3.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools src/main/assets/databases
rm -f src/main/assets/databases/Othaimeen.db
sqlite3 src/main/assets/databases/Othaimeen.db < src/main/db/Othaimeen.sql
S=""; P="com.gallelio"
for aar in $T/aars/*.aar; do
  d=${aar%.aar}; mkdir -p $d
  (cd $d && jar xf ../$(basename $aar) classes.jar AndroidManifest.xml res 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf ../../$d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P \
  -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$B/$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.renrinex.ibnuthaymeen
P
