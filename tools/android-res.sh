#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), in place of the Android Gradle plugin:
#  - unpacks the classes of every AAR dependency (Maven puts no AAR on a class path),
#  - links src/main/res and the AARs' resources with Debian's aapt against framework-res.apk,
#    giving target/resources.ap_ (binary resources for Robolectric) and one R.java per package,
#  - merges the hand-written R classes of src/main/java into the R of the same package,
#  - writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES="hk.gov.solvalia.gas.ui hk.gov.solvalia.gas.core hk.gov.solvalia.ra005 hk.gov.solvalia.ogcms.rm"

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -q && $sudo apt-get install -y -q aapt android-framework-res
fi

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/aar-test-classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=($APP_PACKAGES)
unpack() {  # aar, class output folder, link its resources (0/1)
  local dir="$T/aar-x/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; rm -rf "$2/META-INF"; fi
  if [ "$3" = 1 ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt 1 does not read <id name="..."/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes" 1; done
for aar in "$T"/aar/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/aar-test-classes" 0; done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The hand-written R classes (numeric ids under their own names) join aapt's R of their package.
# The merged file goes to a folder named after the package, so that the pom's exclusion of the
# hand-written R.java (same relative path in every source root) leaves it in the build.
for src in $(grep -rl --include=R.java '^public final class R' src/main/java); do
  rel="${src#src/main/java/}"
  gen="$T/generated-sources/r/$rel"
  [ -f "$gen" ] || continue
  merged="$T/generated-sources/r/merged/$(dirname "$rel" | tr / _)/R.java"
  mkdir -p "$(dirname "$merged")"
  { sed '$d' "$gen"; sed -n '/class R/,$p' "$src" | sed 1d; } > "$merged"
  rm "$gen"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=hk.gov.solvalia.govhkapps
EOF
