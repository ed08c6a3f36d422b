#!/bin/bash
# Runs at generate-sources: unzips the AARs' classes onto the class path, makes R with Debian's
# aapt from src/main/res and the AARs' res/, and builds the native stand-in (stubs/native) with gcc.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/aar-res
RES_ARGS=""
PKGS=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "../../../$aar")
    # androidx.test:monitor and what it brings are for Robolectric only: test class path
    case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    # unzip exits 11 where the jar has no META-INF to leave out
    [ ! -f "$dir/classes.jar" ] || (cd $out && unzip -qo "../aar-res/$name/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  fi
  case "$name" in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS="$RES_ARGS -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $RES_ARGS ${PKGS:+--extra-packages $PKGS} $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libencryption.so stubs/native/encryption.c
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libWlt.so stubs/native/wlt.c
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.solronix.business
PROPS
