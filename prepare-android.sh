#!/usr/bin/env bash
# Run by Maven before compiling: Maven cannot resolve the androidx AARs transitively, so this
# fetches a flat list of exact artifacts, unpacks their classes into target/classes, and builds the
# resource APK and every R class with Debian's aapt (its -I is Debian's framework-res.apk).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target L=$PWD/target/libs C=$PWD/target/classes
mkdir -p "$L" "$C" "$T/test-classes/com/android/tools"
if [ ! -f "$L/done" ]; then
  items=
  while read -r g v as; do
    for a in $as; do
      t=aar; [[ $a == *.jar ]] && t=jar
      items+="<artifactItem><groupId>$g</groupId><artifactId>${a%.jar}</artifactId><version>$v</version><type>$t</type></artifactItem>"
    done
  done <<'EOF'
androidx.activity 1.9.3 activity-compose activity-ktx activity
androidx.annotation 1.4.1 annotation-experimental
androidx.annotation 1.8.1 annotation-jvm.jar
androidx.arch.core 2.2.0 core-common.jar core-runtime
androidx.autofill 1.0.0 autofill
androidx.collection 1.4.4 collection-jvm.jar
androidx.collection 1.4.2 collection-ktx.jar
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.material3 1.3.1 material3-android
androidx.compose.material 1.7.6 material-icons-core-android material-icons-extended-android material-ripple-android
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-test-android ui-test-junit4-android ui-text-android ui-unit-android ui-util-android
androidx.concurrent 1.1.0 concurrent-futures.jar
androidx.core 1.13.1 core-ktx core
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.graphics 1.0.1 graphics-path
androidx.interpolator 1.0.0 interpolator
androidx.lifecycle 2.8.7 lifecycle-common-java8.jar lifecycle-common-jvm.jar lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
androidx.navigation 2.8.5 navigation-common-ktx navigation-common navigation-compose navigation-runtime-ktx navigation-runtime
androidx.profileinstaller 1.3.1 profileinstaller
androidx.savedstate 1.2.1 savedstate-ktx savedstate
androidx.startup 1.1.1 startup-runtime
androidx.test.espresso 3.5.0 espresso-core
androidx.test.espresso 3.7.0 espresso-idling-resource
androidx.test.ext 1.1.5 junit
androidx.test.services 1.4.2 storage
androidx.test 1.0.1 annotation
androidx.test 1.5.0 core runner
androidx.test 1.8.0 monitor
androidx.tracing 1.1.0 tracing
androidx.versionedparcelable 1.1.1 versionedparcelable
com.google.guava 1.0 listenablefuture.jar
org.hamcrest 1.3 hamcrest-integration.jar hamcrest-library.jar
org.jetbrains.kotlinx 0.17.0 atomicfu-jvm.jar
org.jetbrains.kotlinx 1.6.3 kotlinx-serialization-core-jvm.jar
EOF
  cat > "$L/pom.xml" <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>$L</outputDirectory><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
EOF
  mvn -B -q -f "$L/pom.xml" dependency:copy
  touch "$L/done"
fi
res=() pkgs=()
for f in "$L"/*.jar; do unzip -q -o "$f" -d "$C"; done
for f in "$L"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -q "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$C"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
rm -rf "$C/META-INF/versions" "$C/module-info.class" "$T/gen" && mkdir -p "$T/gen"
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/app.apk"
rm "$T/gen/eu/obvelia/callfromhome/R.java"
javac -nowarn -d "$C" $(find "$T/gen" -name R.java)
echo "android_resource_apk=$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
