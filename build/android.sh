#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the support library AARs that
# dependency:copy-dependencies put in target/aar (their classes.jar goes into target/classes),
# makes R for the app and every library package with Debian's aapt, packs the resources,
# and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -q -o "$aar" -d "$d"
  case "$(basename "$d")" in androidx.test*) continue ;; esac   # test-only: surefire puts it on the class path
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/com/s0l/netmon/Manifest.java   # the app keeps its own Manifest class
# The certificate of the online services' stand-in (stubs/lbs), trusted by the JVMs that run NetMon.
mkdir -p $T/lbs
[ -f $T/lbs/keystore.p12 ] || keytool -genkeypair -alias lbs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=lbs-stand-in -ext SAN=dns:www.google.com,dns:www.opencellid.org,dns:api.lbs.yandex.net \
  -storetype PKCS12 -keystore $T/lbs/keystore.p12 -storepass netmon-lbs -keypass netmon-lbs 2>/dev/null
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.s0l.netmon
P
