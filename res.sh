#!/bin/bash
# AAR 을 풀고 aapt 로 리소스를 target/app.ap_ 에 묶어요. 앱의 id 는 R.java 의 것
set -e
T=target
rm -rf $T/aar $T/r && mkdir -p $T/aar $T/classes $T/ids/values $T/r
{ echo '<resources>'
  awk '/ class /{t=$5} /static int/{n=$4; if (t == "style") gsub("_", ".", n)
       printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, $6}' src/main/java/com/ixvatia/shop/R.java
  echo '</resources>'; } > $T/ids/values/public.xml
S= P= i=0
for a in $(tr : ' ' < $T/aars); do
  d=$T/aar/$((i++)) && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $T/ids $S -F $T/app.ap_ -m -J $T/r --extra-packages ${P#:}
rm $T/r/com/ixvatia/shop/R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
# 스토어 사이트 대역의 주소와 인증서
echo '127.0.0.1 store.example' > $T/hosts
[ -f $T/site.p12 ] || keytool -genkeypair -keystore $T/site.p12 -storepass ixvatia -alias site -keyalg RSA \
  -dname CN=store.example -ext san=dns:store.example -validity 3650
