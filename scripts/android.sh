#!/usr/bin/env bash
# Build step for Maven (initialize phase): unpacks the AARs that maven-dependency-plugin copied,
# merges their classes into one jar each for main and test, and runs Debian's aapt over the app's
# res and every library's res to make R.java for each package and the resource apk for Robolectric.
# Usage: android.sh <work dir> <project dir>
set -euo pipefail
D=$1; P=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FRAMEWORK ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

unpack() { # $1 = main|test: unpack the AARs and merge their jars, unless the AAR set is unchanged
  local kind=$1 stamp="$D/$1.stamp" list
  list=$(ls "$D/aars/$kind")
  [ -f "$stamp" ] && [ "$(cat "$stamp")" == "$list" ] && [ -f "$D/$kind-aars.jar" ] && return 0
  rm -rf "$D/unpacked/$kind" "$D/classes/$kind"; mkdir -p "$D/unpacked/$kind" "$D/classes/$kind"
  for aar in "$D/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$kind" == test ] && [ -f "$D/aars/main/$name.aar" ] && continue
    mkdir -p "$D/unpacked/$kind/$name"
    (cd "$D/unpacked/$kind/$name" && unzip -qo "$aar")
    for jar in "$D/unpacked/$kind/$name"/classes.jar "$D/unpacked/$kind/$name"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$D/classes/$kind" && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' || [ $? -eq 11 ])
    done
  done
  rm -f "$D/$kind-aars.jar"; (cd "$D/classes/$kind" && jar cf "$D/$kind-aars.jar" .)
  echo "$list" > "$stamp"
}
unpack main
unpack test

# Library res, with what aapt v1 can't read rewritten: API 31's android:lStar, and <id name=".."/>.
rm -rf "$D/res" "$D/gen"; mkdir -p "$D/res" "$D/gen"
args=(); packages=()
for dir in "$D/unpacked/main"/*; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$D/res/$name"
    find "$D/res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
    args+=(-S "$D/res/$name")
  fi
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -I $FRAMEWORK \
  -S "$P/src/main/res" "${args[@]}" --extra-packages "$extra" -J "$D/gen" -F "$D/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, which aapt left out with the attribute.
find "$D/gen" -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([^;]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' {} +
