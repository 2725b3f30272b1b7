#!/usr/bin/env bash
# Builds the program and opens it in MicroEmulator's window (needs a display; under Xvfb without one).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main LocalizedMidlet "$@"
