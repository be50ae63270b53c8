#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and the tests
# find them, and has aapt link the app's resources with theirs: R classes for the app and for every
# AAR package, a resource apk and the config that tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
res=()
packages=()
for aar in $T/aar/all/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar/x/$name
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	# Main AARs join the app's classes, test-only ones the test classes.
	if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
	if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' >/dev/null; fi
	if [ -f "$T/aar/main/$name.aar" ]; then
		if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
		if [ -s "$dir/R.txt" ]; then
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.privinor.ostsamuraix
END
