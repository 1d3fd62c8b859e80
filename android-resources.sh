#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) with the build directory as its argument.
# Puts the classes of each AAR on the class paths (test AARs on the test class path only), then
# compiles the app's resources and those of the AARs with aapt into R.java and a resource apk,
# and tells Robolectric where the manifest and that apk are.
set -euo pipefail
target=$1
res=()
packages=()
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -d "$target/aar/$name" ]; then continue; fi
    unzip -qo "$aar" -d "$target/aar/$name"
    case "$aar" in
        */test-aars/*) classes="$target/test-classes" ;;
        *) classes="$target/classes"
           if [ -d "$target/aar/$name/res" ]; then res+=(-S "$target/aar/$name/res"); fi
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -n 1)") ;;
    esac
    if [ -f "$target/aar/$name/classes.jar" ]; then unzip -qo "$target/aar/$name/classes.jar" -d "$classes"; fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.draradex.neka_adresse
EOF
