#!/bin/sh
# Android build steps plain Maven lacks (needs Debian's aapt and android-framework-res, a JDK, unzip).
#   sh android.sh [mvn options]   before mvn, again when dependencies change: every AAR in the graph gets a jar
#   sh android.sh res PKG CLASSPATH VERSION   run by Maven (generate-sources): resources, R classes, Robolectric config
set -eu
cd "$(dirname "$0")"
if [ "${1:-}" != res ]; then
  MVN="mvn -B -q -Dstyle.color=never $*"; DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1; O=target/aar
  REPO=$($MVN org.apache.maven.plugins:maven-help-plugin:3.5.1:evaluate -Dexpression=settings.localRepository \
    -DforceStdout | sed 's/\x1b\[[0-9;]*m//g'); [ -d "$REPO" ]; mkdir -p $O
  # Google's POMs name some AAR dependencies <type>aar</type>, others not; Maven keeps type aar off class paths
  # and out of BOM management. Drop that type from cached POMs until the graph is collected without it.
  while ok=1; $MVN $DEP:collect -DoutputFile=$PWD/$O/deps.txt > $O/log 2>&1 || ok=0
    P=$(grep -rl --include='*.pom' '<type>aar</type>' "$REPO" || true); [ -n "$P" ]; do
    echo "$P" | xargs sed -i 's#<type>aar</type>##'
  done
  [ $ok = 1 ] || { cat $O/log; exit 1; }
  # Every AAR (POM packaging aar) in the graph not done yet: fetch the .aar (one mvn run for all), put its
  # classes.jar (+ libs/*.jar) beside it as the jar, and mark that jar as locally installed.
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
    sed -n 's/^ *\([^: ]*\):\([^: ]*\):jar:\([^: ]*\):.*/\1 \2 \3/p' $O/deps.txt | while read g a v; do
      d=$REPO/$(echo $g | tr . /)/$a/$v
      if grep -q '<packaging>aar</packaging>' $d/$a-$v.pom && ! grep -qx "$a-$v.jar>=" $d/_remote.repositories; then
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      fi
    done; echo '</dependencies></project>'; } > $O/pom.xml
  : > $O/aars.txt
  if grep -q '<dependency>' $O/pom.xml; then
    $MVN -f $O/pom.xml $DEP:build-classpath -Dmdep.outputFile=$PWD/$O/aars.txt > $O/log 2>&1 || { cat $O/log; exit 1; }
  fi
  for f in $(tr : ' ' < $O/aars.txt); do
    j=${f%.aar}.jar; t=$O/x; rm -rf $t; mkdir -p $t/c
    unzip -qo "$f" classes.jar 'libs/*.jar' -d $t 2>/dev/null || true
    if [ -d $t/libs ]; then (cd $t/c && for z in ../classes.jar ../libs/*.jar; do unzip -qo $z; done && jar cf "$j" .)
    elif [ -f $t/classes.jar ]; then cp $t/classes.jar "$j"; else cp "$f" "$j"; fi
    echo "$(basename "$j")>=" >> "$(dirname "$f")/_remote.repositories"
  done
  echo "android.sh: $(tr : '\n' < $O/aars.txt | grep -c .) AAR(s) made usable"; exit 0
fi
# res: aapt (aapt1) merges app and AAR resources into one resource apk, with R.java for every package.
O=target/android; rm -rf $O; mkdir -p $O/lib $O/r target/classes target/test-classes/com/android/tools
PKG=$2; VERSION=$4; S=; X=; M=
for j in $(echo "$3" | tr : ' '); do
  f=${j%.jar}.aar; [ -f "$f" ] || continue
  d=$O/lib/$(basename "${j%.jar}"); unzip -qo "$f" AndroidManifest.xml 'res/*' -d $d 2>/dev/null || true
  M="$M$(tr '\n' ' ' < $d/AndroidManifest.xml | grep -o '<meta-data[^>]*"androidx.startup"[^>]*>' || true)"
  [ -d $d/res ] || continue
  S="$S -S $d/res"; X="$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# framework-res.apk is API 29: drop library resource dirs for API 30+ (they may name newer framework
# resources; base values stay), make androidx.core's <attr name="android:lStar"/> (API 31) a local attr so the
# field R.styleable.ColorStateListItem_android_lStar remains, drop android:lStar values; aapt1 lacks aapt2's <id>.
rm -rf $O/lib/*/res/*-v[3-9][0-9]
find $O/lib -name '*.xml' | xargs sed -i -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#' \
  -e 's#android:lStar="[^"]*"##' -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g'
# Manifest: package set to the namespace, plus the androidx.startup provider that merging would add (all initializers).
P="<provider android:name=\"androidx.startup.InitializationProvider\" android:authorities=\"$PKG.androidx-startup\" android:exported=\"false\">$M</provider>"
sed -e 's# package="[^"]*"##' -e "s#<manifest#<manifest package=\"$PKG\"#" -e "s#\${applicationId}#$PKG#g" \
  -e "s#</application>#$P</application>#" src/main/AndroidManifest.xml > $O/AndroidManifest.xml
A=; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M $O/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $O/r --extra-packages "${X#:}" -F $O/resources.apk
# BuildConfig, as Android's build makes it: VERSION_NAME from the pom, LAMP_API_URL the backend's default host.
mkdir -p $O/r/$(echo $PKG | tr . /)
printf 'package %s;\npublic final class BuildConfig {\n  public static final String VERSION_NAME = "%s";\n  public static final String LAMP_API_URL = "https://www.api-host.example";\n}\n' \
  "$PKG" "$VERSION" > $O/r/$(echo $PKG | tr . /)/BuildConfig.java
javac -nowarn -d target/classes $(find $O/r -name '*.java')
printf "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" \
  "$PWD/$O/AndroidManifest.xml" "$PWD/$O/resources.apk" "$PKG" > target/test-classes/com/android/tools/test_config.properties
