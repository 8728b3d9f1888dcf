# Unpacks the AndroidX AARs into target/classes and makes R and target/res.apk with Debian's aapt.
set -e
echo -Xmulti-platform -Xexpect-actual-classes -Xcommon-sources=$(find $PWD/src/commonMain -name '*.kt'|paste -sd,) >target/k
cd target; rm -rf classes r; mkdir r
for f in dependency/*.aar; do d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes; done
sed -i 's/<id /<item type="id" /;/android:lStar/d' dependency/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk \
 --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' dependency/*/AndroidManifest.xml|paste -sd:) $(printf ' -S %s' dependency/*/res)
javac -nowarn -d classes $(find r -name R.java)
