#!/bin/sh
# Stand-in for the Android SDK, which no registry serves: assembles one in stubs/sdk from served
# parts, for the example app's Gradle build. Platform android-16 is android.jar from
# com.google.android:android:4.1.1.4 (android.* stubs) plus this JDK's java and javax classes, with
# small hand-made package files; build-tools 29.0.3 are Debian's (android-sdk-build-tools).
set -e
cd "$(dirname "$0")"
SDK=$PWD/sdk
PLATFORM=$SDK/platforms/android-16
[ -f "$PLATFORM/android.jar" ] && exit 0
DEBIAN_SDK=/usr/lib/android-sdk
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
rm -rf "$SDK" && mkdir -p "$PLATFORM" "$SDK/build-tools"
cp -rL "$DEBIAN_SDK/build-tools/debian" "$SDK/build-tools/29.0.3"
cp -r "$DEBIAN_SDK/licenses" "$DEBIAN_SDK/tools" "$SDK/"
mvn -B -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$PLATFORM"
mv "$PLATFORM/android-4.1.1.4.jar" "$PLATFORM/android.jar"
JAVA_BASE=$(mktemp -d)
jmod extract --dir "$JAVA_BASE" "$JDK/jmods/java.base.jmod"
(cd "$JAVA_BASE/classes" && jar uf "$PLATFORM/android.jar" java javax)
rm -rf "$JAVA_BASE"
cat > "$PLATFORM/source.properties" <<PROPS
Pkg.Desc=Android SDK Platform 16 (stand-in)
Pkg.Revision=5
AndroidVersion.ApiLevel=16
Platform.Version=4.1.2
PROPS
echo "ro.build.version.sdk=16" > "$PLATFORM/build.prop"
cat > "$PLATFORM/package.xml" <<XML
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
<localPackage path="platforms;android-16" obsolete="false">
<type-details xsi:type="ns5:platformDetailsType"><api-level>16</api-level><layoutlib api="15"/></type-details>
<revision><major>5</major></revision>
<display-name>Android SDK Platform 16 (stand-in)</display-name>
</localPackage>
</ns2:repository>
XML
