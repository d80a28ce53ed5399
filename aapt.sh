#!/usr/bin/env bash
set -e
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r
res=() pkgs=()
for f in $T/aar/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [[ ! -f $T/classes/.aar-$(basename "$d") ]]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$f")")
    [[ -f $d/classes.jar ]] && (cd $T/classes && jar xf "../aar/$(basename "$d")/classes.jar")
    touch "$T/classes/.aar-$(basename "$d")"
  fi
  if [[ -d $d/res ]]; then
    # aapt reads ids declared as <item type="id">, not the <id> tags some libraries ship
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); pkgs+=("$p")
done
pkgs+=(com.galvanix.openitemsdk)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$extra"
