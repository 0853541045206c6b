#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that
# dependency:copy-dependencies left in target/aar, puts their classes on the class path
# (target/classes; the test-only androidx.test AAR into target/test-classes), and runs Debian's
# aapt over the app's and the AARs' resources to make R and the resource apk that Robolectric reads.
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
  "$target/generated-test-resources/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects <id name="x"/> in values files
    find "$dir/res" -path '*values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  out="$target/classes"
  case "$name" in monitor-*|core-1.*-test*) out="$target/test-classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# android:lStar (API 31) is used by androidx.core but unknown to Debian's API-29 framework-res.
stub="$target/framework-stub"
if [ ! -f "$stub.apk" ]; then
  mkdir -p "$stub/res/values"
  cat > "$stub/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
  cat > "$stub/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"
fi

rm -f "$target/resources.ap_"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -I "$framework" -I "$stub.apk" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 | grep -v 'entry count inconsistent' || true
test -f "$target/resources.ap_"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
  "$root/src/main/AndroidManifest.xml" > "$target/generated-test-resources/com/android/tools/test_config.properties"
