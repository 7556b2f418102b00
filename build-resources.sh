#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes for the class paths, res/ for aapt),
# then has Debian's aapt build the app's resources and R, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
res_args=() packages=()
unpack() { # AAR, classes dir, whether its res/ goes to aapt
  local aar=$1 out=$2 name; name=$(basename "$aar" .aar)
  local dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  fi
  if [ "$3" = yes ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$T"/aars/main/*.aar; do
  case $(basename "$aar") in com.android.support.versionedparcelable-*) ;; # androidx' own copy stays
    com.android.support.*|android.arch.*) unpack "$aar" "$T/classes" no ;; *) unpack "$aar" "$T/classes" yes ;; esac
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" no
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zendaza.argo
EOF
