#!/bin/bash
# Build step that the pom runs in generate-sources: unpacks the support library AARs (classes into
# target/classes, androidx.test ones into target/test-classes), makes cynenor.com.cynenor.R and the
# libraries' R classes with Debian's aapt, writes the resource apk and the test_config.properties
# through which Robolectric finds them, and makes the key pair of the service stand-in.
set -e
base="$1"; pass="$2"; target="$base/target"
mkdir -p "$target/classes/com/android/tools" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
res=(); pkgs=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar); dir="$target/aar-x/$name"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    out="$target/classes"
    case "$name" in androidx.*) out="$target/test-classes";; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    fi
    case "$name" in androidx.*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=cynenor.com.cynenor
PROPS
if [ ! -f "$target/service.p12" ]; then
    keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.service.example \
        -ext SAN=dns:www.service.example,dns:upload.example -keystore "$target/service.p12" -storetype PKCS12 \
        -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
fi
