#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources (cwd = project dir).
# In:  target/aar/*.aar (copied there by maven-dependency-plugin), src/main/res, src/main/AndroidManifest.xml,
#      the hand-written src/main/java/<package>/R.java (fixed ids, pinned for aapt2 by res/values/public.xml)
# Out: target/classes           <- classes of every AAR + the R class of every AAR package
#      target/resources.ap_     <- app + library resources linked by aapt2 \  read by Robolectric through
#      target/AndroidManifest.xml <- the manifest used for linking         /  com/android/tools/test_config.properties
set -euo pipefail
FW=$1                      # framework-res.apk (API 29, Debian package android-framework-res)
JAVAC=$2/bin/javac         # ${java.home}/bin/javac
PKG=$3                     # the app's package
APP_R=src/main/java/${PKG//.//}/R.java
T=target
rm -rf $T/aar-x $T/res-flat $T/r-gen
mkdir -p $T/aar-x $T/res-flat $T/r-gen $T/classes

# aapt2 needs <manifest package=...> (AGP 8 manifests leave it out); createComposeRule() needs the activity that
# androidx.compose.ui:ui-test-manifest adds in a Gradle build. Library manifests are not merged otherwise.
if grep -q 'package="' src/main/AndroidManifest.xml; then inject=""; else inject="package=\"$PKG\" "; fi
sed -e "s|<manifest |<manifest $inject|" \
    -e 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    src/main/AndroidManifest.xml > $T/AndroidManifest.xml

overlays=() pkgs=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -qo "$aar" -d "$d"
  # Classes go straight to target/classes (keep META-INF/*.kotlin_module: kotlinc needs them for top-level functions).
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n1)")
  if [ -d "$d"/res ]; then
    # framework-res.apk is API 29 and lacks android:lStar (API 31), which androidx.core's ColorStateListItem
    # styleable names. Declare a local attr instead: R.styleable.ColorStateListItem_android_lStar keeps existing.
    { grep -rl 'name="android:lStar"' "$d"/res || true; } | xargs -r sed -i 's|name="android:lStar"|name="android_lStar" format="float"|'
    aapt2 compile --dir "$d"/res -o $T/res-flat/"$n".zip
    overlays+=(-R $T/res-flat/"$n".zip)
  fi
done

aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
# Every input is an overlay (later wins); the app's own resources come last.
aapt2 link -o $T/resources.ap_ -I "$FW" --manifest $T/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R $T/res-flat/app.zip \
  --java $T/r-gen --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  --output-text-symbols $T/R.txt

# The hand-written R.java must agree with the ids aapt2 assigned (pinned by res/values/public.xml).
awk '/ class /{for(i=1;i<=NF;i++) if($i=="class") t=$(i+1)}
     /static (final )?int [A-Za-z0-9_]+ *= *[0-9]+/{s=$0; sub(/.*int[ \t]+/,"",s); split(s,a,/[ \t]*[=;][ \t]*/); print t, a[1], a[2]}' $APP_R |
while read -r type name id; do
  got=$(awk -v t="$type" -v n="$name" '$1=="int" && $2==t && $3==n {print $4}' $T/R.txt)
  # R.java names a few resources that nothing in the app uses (launcher art, backup rules): not linked.
  if [ -z "$got" ]; then echo "android-res.sh: R.$type.$name ($id) has no resource; nothing uses it" >&2; continue; fi
  if [ "$(printf '%d' "$got")" != "$(printf '%d' "$id")" ]; then
    echo "android-res.sh: R.$type.$name is $id in $APP_R but aapt2 assigned $got" >&2; exit 1
  fi
done

# Library R classes (same ids as the linked table); the app's own R is the hand-written one.
rm $T/r-gen/${PKG//.//}/R.java
find $T/r-gen -name R.java > $T/r-gen/sources.txt
"$JAVAC" -nowarn -d $T/classes @$T/r-gen/sources.txt
