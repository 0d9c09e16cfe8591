#!/usr/bin/env bash
# Prepara las AAR para Maven: sus clases en target/classes (las de test en target/test-classes),
# los recursos compilados con aapt, las R de sus paquetes en target/generated-sources/r
# y la configuración con la que Robolectric encuentra la aplicación.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        $T/test-aars/*) unzip -qo "$dir/classes.jar" -d $T/test-classes; continue ;;
    esac
    unzip -qo "$dir/classes.jar" -d $T/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --non-constant-id
# La R de la aplicación es src/main/java/beltavel/apps/supersan/R.java
rm -f $T/generated-sources/r/beltavel/apps/supersan/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=beltavel.apps.supersan
PROPS
