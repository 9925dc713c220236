#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs (classes into target/classes), links the app's,
# Capacitor's and the AARs' resources with aapt into one resource apk, writes the R classes of the
# library packages, and tells Robolectric where the manifest and resource apk are.
# The ids of the committed R classes are pinned through a public.xml made from them.
set -eu
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci
rm -rf $T/aar $T/pinned $T/generated-sources/r
mkdir -p $T/aar $T/pinned/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

res=(-S $T/pinned -S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename $a .aar)
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
        [ ! -f $j ] || unzip -qo $j -d $T/classes
    done
    if [ -d $d/res ]; then
        # aapt 1 takes ids only as items
        grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
        res+=(-S $d/res)
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    if [ -s $d/R.txt ] && [ $p != androidx.viewpager ]; then pkgs=$pkgs:$p; fi
done

# Committed R classes -> public.xml (attr ids can't be pinned by aapt 1; styleables aren't resources)
{
    echo '<resources>'
    cat src/main/java/com/welmeren/mail/R.java src/main/java/androidx/viewpager/R.java | awk '
        / class [a-z]+ \{/ { t = $5 }
        / int [A-Za-z0-9_]+ = [0-9]+;/ && t != "attr" && t != "styleable" {
            n = $4; v = $6; sub(";", "", v)
            if (t == "style") gsub("_", ".", n)
            if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n
            printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, v
        }' | sort -u
    echo '</resources>'
} > $T/pinned/values/public.xml

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -A src/main/assets -A $CAP/assets -F $T/resources.ap_ -m \
    -J $T/generated-sources/r --custom-package ${pkgs%%:*} --extra-packages ${pkgs#*:}

cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welmeren.mail
EOP
