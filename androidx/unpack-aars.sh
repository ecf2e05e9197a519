#!/usr/bin/env bash
# Unpacks each AAR in $1/aar-files: its classes.jar into $1/classes (this module's jar),
# its res/ and AndroidManifest.xml into $1/aar/<name>/ for the SDK's aapt step.
set -euo pipefail
target=$1
rm -rf "$target/aar"
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/classes"
done
# Debian's aapt reads an id only in its <item type="id"> form
grep -rl '<id name=' "$target/aar" --include='*.xml' | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
