#!/bin/sh
# Builds the example app with this checkout's plugin: prepares the Android SDK stand-in (stubs/),
# installs the plugin in the local Maven repository, then runs gradle assembleDebug in example/.
set -e
cd "$(dirname "$0")/.."
stubs/android-sdk.sh
mvn -B -q install -DskipTests
cd example
ANDROID_HOME="$PWD/../stubs/sdk" gradle --no-daemon assembleDebug
