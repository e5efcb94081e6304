#!/usr/bin/env bash
# Called by exec-maven-plugin at generate-sources: android-res.sh <basedir> <build dir>
# 1. explodes the AARs that maven-dependency-plugin copied to <build>/aar/{main,test}
#    and puts their classes.jar (and libs/*.jar) into target/classes or target/test-classes,
# 2. links app + AAR resources with aapt (v1) against framework-res.apk (API 29) into
#    <build>/android/resources.ap_ (read by Robolectric via test_config.properties) and
#    writes R.java for the app package and for every AAR package whose classes use its R
#    (unless src/main/java already holds that R.java).
set -euo pipefail
base=$1; out=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$out/generated-sources/aapt
rm -rf "$gen" "$out/android"; mkdir -p "$gen" "$out/android" "$out/classes" "$out/test-classes"
res=(); [ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
pkgs=()
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # AARs of the runtime scope also sit in aar/test: unpack them once, as main.
    [ "$scope" = test ] && [ -e "$out/aar/main/${aar##*/}" ] && continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d/classes"
    (cd "$d" && jar xf "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$d/classes" && jar xf "$j")
    done
    rm -f "$d/classes/META-INF/MANIFEST.MF"
    cp -R "$d/classes/." "$dest/"
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows <item type="id" name="x"/> but not the short form <id name="x"/>.
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    p=${pkg//.//}
    if [ -s "$d/R.txt" ] && [ ! -f "$base/src/main/java/$p/R.java" ] \
       && grep -rqa --include='*.class' "$p/R\\$" "$d/classes"; then
      pkgs+=("$pkg")
    fi
  done
done
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$gen" "${extra[@]}" \
  -F "$out/android/resources.ap_"
