#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs onto the class paths, make R
# and the resource APK with aapt, compile the whisper JNI stand-in, and write Robolectric's config.
# Args: <project dir> <build dir> <framework-res.apk> <java.home>
set -euo pipefail
P=$1 T=$2 FW=$3 JH=$4
U=$T/aar-unpacked
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native" "$T/test-manifest"

unpack() { # <aar> <classes dir>
    local aar=$1 out=$U/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
        if [ -d "$out/res/values" ]; then
            sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$out"/res/values/*.xml
        fi
    fi
    for j in "$out/classes.jar" "$out"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    return 0
}

resdirs=() pkgs=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    d=$U/$(basename "$aar" .aar)
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for aar in "$T"/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res predates android:foregroundServiceType; aapt gets the manifest without it
# (Robolectric reads the full one below).
mkdir -p "$T/aapt-manifest"
sed 's# android:foregroundServiceType="[^"]*"##' "$P/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" -S "$P/src/main/res" "${resdirs[@]}" \
    --extra-packages "$extra" -I "$FW" -J "$T/generated-sources/r" -F "$T/app-res.apk" > "$T/aapt.log" 2>&1 \
    || { cat "$T/aapt.log"; exit 1; }
"$JH/bin/javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java')

gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libwhisper_jni.so" "$P/stubs/whisper_jni.c"

# Robolectric reads this manifest: the app's, plus the empty activity that createComposeRule() starts.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
    "$P/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"
mkdir -p "$T/assets"
