#!/bin/bash
# Run by Maven before compiling. Puts the classes of the Android libraries (.aar) on the class path,
# runs Debian's aapt once over the app's and the libraries' resources (R for every package, one
# resource apk) and tells Robolectric where that apk is. Also makes the certificate and hosts file
# that let the tests serve the catalog host locally.
set -e
t=target
rm -rf $t/aar-res
mkdir -p $t/classes $t/aar-res $t/generated-sources/r $t/test-classes/com/android/tools
res=()
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar-res/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null
    done
    if [ -d "$d/res" ]; then
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=engine4k.bha.com\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
echo "127.0.0.1 localhost catalog.example" > $t/hosts
[ -f $t/catalog.p12 ] || keytool -genkeypair -keystore $t/catalog.p12 -storetype PKCS12 -storepass changeit \
    -alias catalog -keyalg RSA -dname CN=catalog.example -ext SAN=dns:catalog.example -validity 30
