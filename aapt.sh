#!/bin/bash
# Builds the Android resources with Debian's aapt, for Maven's generate-sources phase: unpacks the
# AARs that Maven copied to target/aar, puts their classes where javac and the tests look, and
# writes target/resources.ap_ with the libraries' R classes. The app's own R.java is committed.
set -e
cd target
for aar in aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d" classes
  (cd "$d" && jar xf "../$(basename "$aar")")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
done
# Debian's aapt reads <id name=".."/> only as <item type="id" name=".."/>
sed -i -E 's#<id name=("[^"]*")#<item type="id" name=\1#g' aar/*/res/values*/*.xml
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $(for r in aar/*/res; do echo "-S $r"; done) \
  -J generated-sources/aapt -F resources.ap_ --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
