#!/bin/bash
# The README's start: boots the app in Robolectric (the host) from the manifest's launcher, with
# the watch stand-in, the vendor server stand-in and a local MQTT broker, prints what the screen
# shows and writes PNGs of it to target/.
set -e
cd "$(dirname "$0")/.."
pgrep -x mosquitto >/dev/null || mosquitto -p 1883 -d
mvn -q --no-transfer-progress test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
	-Dsurefire.printSummary=false -DtrimStackTrace=true
