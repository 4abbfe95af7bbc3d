#!/usr/bin/env bash
# README start command: builds, then starts the app under Robolectric (stubs/launcher) against the
# stand-in server (stubs/server) with the data folder in STUB_DATA (default stubs/data).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
D=target/android
CP=target/test-classes:target/classes:$D/main-aars.jar:$D/test-aars.jar:$(cat $D/test-classpath.txt)
exec java $(cat $D/jvm-args.txt) -Dstub.data="${STUB_DATA:-stubs/data}" -cp "$CP" no.brareren.tv.launcher.Launcher
