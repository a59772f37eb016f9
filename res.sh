#!/bin/sh
# Unpacks the AARs, makes R for the app and each library, and the resource apk Robolectric loads.
set -e
cd "$(dirname "$0")/target"
rm -rf aarx aarjars && mkdir -p aarx aarjars generated-sources/r
S=''; P=''
for a in aar/*.aar; do
  n=$(basename "$a" .aar); mkdir -p aarx/$n; unzip -o -q "$a" -d aarx/$n
  [ -f aarx/$n/classes.jar ] && cp aarx/$n/classes.jar aarjars/$n.jar
  if [ -d aarx/$n/res ]; then
    for f in aarx/$n/res/values*/*.xml; do
      [ -f "$f" ] && sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' "$f"
    done
    # support-compat 28 and androidx.core define these attrs with other formats: keep core's
    case $n in support-*) perl -0pi -e 's#<attr (?:format="[^"]*" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)"[^>]*?(?<!/)>.*?</attr>#<attr name="$1"/>#gs' aarx/$n/res/values/values.xml ;; esac
    S="$S -S aarx/$n/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aarx/$n/AndroidManifest.xml | head -1)
  [ -n "$p" ] && P="$P:$p"
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "com.minelix.library.oemview:com.quaronia.library_view:res${P}" -F resources.ap_
