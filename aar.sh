#!/usr/bin/env bash
# Appelé par Maven (generate-sources) : Maven ne met aucun AAR sur le class path. Chaque AAR copié
# dans target/aar donne ses classes à target/classes et ses ressources à aapt, qui fait les R.
set -e
t=target; paquets=(); res=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qqo "$a" -d "$d"
  unzip -qqo "$d/classes.jar" -d $t/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # L'aapt de Debian (Android 10) ne lit ni <id name=…/> ni android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res"); paquets+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${paquets[*]}")" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/servo.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tools.servo.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/servo.apk" > $t/test-classes/com/android/tools/test_config.properties
