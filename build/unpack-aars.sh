#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars on the class path (those of
# androidx.test on the test class path) and makes R with Debian's aapt from the app's resources
# and the libraries' ones.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
res=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  classes=$target/classes
  [[ $name == androidx.test.* ]] && classes=$target/test-classes
  mkdir -p "$classes"
  if [[ -f $dir/classes.jar ]]; then (cd "$classes" && jar xf "$OLDPWD/$dir/classes.jar"); fi
  if [[ -d $dir/res && $name != androidx.test.* ]]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
