#!/usr/bin/env bash
# Builds the MIDlet and the stand-ins, starts the portal stand-in and MicroEmulator's phone window
# with evrinor.VMSMidlet; the app's HTTP goes to the stand-in through -Dhttp.proxyHost/-Dhttp.proxyPort.
set -e
cd "$(dirname "$0")"
PORT=${PORTAL_PORT:-8088}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp target/test-classes portal.PortalStub "$PORT" &
trap 'kill $!' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main evrinor.VMSMidlet
