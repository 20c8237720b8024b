#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes)
# and makes R.java and target/resources.ap_ from src/main/res and their res with Debian's aapt.
set -euo pipefail
target=target
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # The old aapt takes no <id> tag in values.
  find "$dir/res" -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  resources+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
