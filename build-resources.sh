#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies left in
# target/aars, puts their classes on the class path (target/classes) and links the app's and their
# resources with aapt into R.java and target/resources.ap_ (for Robolectric).
# Usage: build-resources.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes
res=() packages=()
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
    if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
    [ -d "$d/res" ] || continue
    # aapt 1 knows only the long form of an id item.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$1" \
    -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
