#!/bin/bash
# Build step (run by Maven): unpacks the support AARs, puts their classes on the compile (or, for test AARs,
# the test) class path, and makes R and the resource apk with Debian's aapt, which Robolectric loads.
set -e
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x
res=
pkgs=
for a in $t/aar/*/*.aar; do
    d=$t/aar-x/$(basename $a .aar)
    unzip -qo $a -d $d
    case $a in
        */test/*) c=$t/test-classes ;;
        *) c=$t/classes
           [ -d $d/res ] && res="$res -S $d/res"
           pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml) ;;
    esac
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $c -x 'META-INF/*'
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages ${pkgs#:} -J $t/generated-sources/r -F $t/bina.apk
echo "android_resource_apk=$PWD/$t/bina.apk" > $t/test-classes/com/android/tools/test_config.properties
