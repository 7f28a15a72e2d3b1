#!/bin/bash
# Run by Maven at generate-sources: installs Debian's aapt when missing, unpacks the library aars (copied to
# target/aars), puts their classes into target/classes, rewrites their res for Debian's aapt v1, compiles all resources with aapt into R sources and a
# resources apk, and writes Robolectric's test config.
set -e
cd "$(dirname "$0")"
[ -x /usr/bin/aapt ] && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
    { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
T=$PWD/target; L=$T/aar; GEN=$T/generated-sources/r; APK=$T/resources.ap_
if [ ! -d $L ]; then
    rm -rf $L.tmp && mkdir -p $L.tmp $T/classes
    for f in $T/aars/*.aar; do
        d=$L.tmp/$(basename $f .aar); unzip -q -o $f -d $d
        for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $T/classes; done
        [ -d $d/res ] || continue
        find $d/res -path '*/values*/*.xml' | xargs -r sed -i -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
        find $d/res -path '*/layout*/*.xml' | xargs -r sed -i 's#"@id/#"@+id/#g'
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
        unzip -p $d/classes.jar | grep -aq "${pkg//.//}/R\\$" && echo $pkg >> $L.tmp/packages
    done
    mv $L.tmp $L
fi
rm -rf $GEN && mkdir -p $GEN $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
    $(for r in $L/*/res; do echo -S $r; done) -I /usr/share/android-framework-res/framework-res.apk \
    -J $GEN -F $APK --extra-packages $(paste -sd: $L/packages)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    $PWD/src/main/AndroidManifest.xml $APK md.msoft.orasulprotejat > $T/test-classes/com/android/tools/test_config.properties
