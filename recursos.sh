#!/usr/bin/env bash
# Abre os AARs (target/aar), põe as classes deles em target/classes, monta a tabela de recursos
# com o aapt do Debian (ids fixados em res/values/public.xml) e compila as classes R das bibliotecas.
set -euo pipefail
T=target; mkdir -p $T/classes $T/test-classes/com/android/tools
res=(); pacotes=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      # o aapt v1 não aceita android:lStar nem a forma curta <id name=".."/>
      { grep -rl 'lStar\|<id name=' "$d/res" || true; } | xargs -r sed -i -e 's/ *android:lStar="[^"]*"//g' \
        -e '/<attr name="android:lStar"/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    fi
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf $T/r; mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")"
# o R do app é o R.java do código; só os das bibliotecas são compilados aqui
find $T/r -name R.java ! -path '*/org/dralano/ondacut/*' | xargs javac -nowarn -d $T/classes
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.dralano.ondacut
P
