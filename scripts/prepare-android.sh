#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied, compiles the app's and the
# libraries' resources with Debian's aapt (R.java for each package, target/resources.ap_ for
# Robolectric) and puts each AAR's classes where javac and surefire see them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_args=()
packages=()
for scope in main test; do
  [ -d "$T/aars/$scope" ] || continue
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  while IFS= read -r aar; do
    dir="$T/aar-x/$scope/$(basename "$aar" .aar)"
    [ "$scope" = test ] && [ -d "$T/aar-x/main/$(basename "$aar" .aar)" ] && continue
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$out/META-INF"
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done < <(find "$T/aars/$scope" -name '*.aar' | sort)
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  --min-sdk-version 21 --target-sdk-version 28 \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
