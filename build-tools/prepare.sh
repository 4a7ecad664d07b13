#!/usr/bin/env bash
# Build step run by the pom in generate-sources (see shared BUILD-NOTES): unpacks the AndroidX AARs
# copied to target/aar/{main,test} onto target/classes and target/test-classes, links the app's and
# the libraries' resources with Debian's aapt into target/resources.ap_ plus the R classes, and
# writes the test_config.properties Robolectric reads. Argument: the android-all jar.
set -euo pipefail
ANDROID_ALL=$1
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/generated-sources/r"
res_args=()
pkgs=()

explode() { # $1 aar, $2 class output folder
  local name d
  name=$(basename "$1" .aar)
  d=$T/aar-x/$name
  if [ ! -f "$d/.done" ]; then
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    # aapt 1 knows no aapt2-style <id name="x"/> in values
    if [ -d "$d/res" ]; then
      grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item name="\1" type="id"/>#g' || true
    fi
    touch "$d/.done"
  fi
  if [ ! -f "$2/.unpacked-$name" ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    touch "$2/.unpacked-$name"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}

for a in "$T"/aar/main/*.aar; do explode "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || explode "$a" "$T/test-classes"
done

# Framework resources newer than the API-29 framework-res.apk, declared at their real ids
FX=$T/framework-extra
if [ ! -f "$FX.apk" ]; then
  mkdir -p "$FX/res/values"
  aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' | sort -u > "$FX/have.txt"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    for type in attr dimen color string integer bool id; do
      javap -classpath "$ANDROID_ALL" -constants "android.R\$$type" |
        sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/\1 \2/p' |
        while read -r n v; do
          grep -qx "$type/$n" "$FX/have.txt" && continue
          case $type in
            attr) echo "<attr name=\"$n\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" ;;
            dimen) echo "<dimen name=\"$n\">0dp</dimen>" ;;
            color) echo "<color name=\"$n\">#000000</color>" ;;
            string) echo "<string name=\"$n\">$n</string>" ;;
            integer) echo "<integer name=\"$n\">0</integer>" ;;
            bool) echo "<bool name=\"$n\">false</bool>" ;;
            id) echo "<item type=\"id\" name=\"$n\"/>" ;;
          esac
          printf '<public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$n" "$v"
        done
    done
    echo '</resources>'
  } > "$FX/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FX/AndroidManifest.xml"
  aapt package -f -x -M "$FX/AndroidManifest.xml" -S "$FX/res" -F "$FX.apk" 2>/dev/null
fi

# The manifest Robolectric reads also lists the test libraries' activities
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\
<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$BootstrapActivity" android:exported="true"/>\
<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$EmptyActivity" android:exported="true"/>\
<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$EmptyFloatingActivity" android:exported="true"/>\
</application>#' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -I "$FW" -I "$FX.apk" \
  -S src/main/res "${res_args[@]}" --custom-package com.app.lautv --extra-packages "$extra" \
  -m -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_" 2>&1 | grep -v 'ResourceType' >&2 || true
[ -f "$T/resources.ap_" ] || { echo "aapt link failed" >&2; exit 1; }

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.app.lautv\n' \
  "$T/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
