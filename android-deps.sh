#!/usr/bin/env bash
# Run by Maven in generate-sources. Google's POMs name AARs as jars and pin clashing ranges, so the
# AndroidX world is listed in android-deps.txt (group:artifact[,artifact...]:version[:type[:test]])
# and resolved here with no transitive dependencies. Each jar, and each AAR's classes.jar and
# libs/*.jar, is unzipped into target/classes (test entries into target/test-classes); aapt makes
# the R classes and the resource APK that Robolectric loads. Arguments: local repository, offline.
set -euo pipefail
repo=$1 t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
deps=""
while IFS=: read -r g as v type scope; do
  for a in ${as//,/ }; do
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type>"
    deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
done < android-deps.txt
echo "<project><modelVersion>4.0.0</modelVersion><groupId>deps</groupId><artifactId>deps</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>" > $t/deps-pom.xml
mvn -q -B $([ "$2" = true ] && echo -o) -Dmaven.repo.local="$repo" -f $t/deps-pom.xml \
  org.apache.maven.plugins:maven-dependency-plugin:3.9.0:resolve
res="" pkgs=""
while IFS=: read -r g as v type scope; do
  out=$t/${scope:+test-}classes
  for a in ${as//,/ }; do
    file=$repo/${g//.//}/$a/$v/$a-$v.${type:-jar}
    if [ "${type:-jar}" = jar ]; then unzip -qo "$file" -d $out; continue; fi
    d=$t/aar/$g.$a
    unzip -qo "$file" -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ -d $d/res ] && res+=" -S $d/res"
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  done
done < android-deps.txt
# This aapt knows neither <id name=.../> nor API 31's android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' $t/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
