#!/bin/bash
# Run by the build (generate-sources): puts each AAR's classes on the class path and builds the
# resources of the app, Capacitor and the AARs with Debian's aapt, for Robolectric's binary mode.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/gen $t/assets
mkdir -p $t/aars $t/gen $t/assets $t/classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. $t/assets/
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar '*.class' -d $t/classes; done
  [ -d $d/res/values ] || continue
  # aapt 10 knows neither <id name=".."/> in values files nor android:lStar (API 31).
  sed -i 's/<id name=/<item type="id" name=/g; /"android:lStar"/d' $d/res/values*/*.xml
  res="$res -S $d/res" pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $t/gen -F $t/resources.ap_
# The committed R.java is the app's R class.
rm $t/gen/sr/shalom/app/R.java
sed -i 's/public static int ColorStateListItem_lStar = \([0-9]*\);/& public static int ColorStateListItem_android_lStar = \1;/' $t/gen/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=sr.shalom.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
