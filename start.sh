#!/usr/bin/env bash
# Builds the program, starts the stand-in score server on port 8765 (game.jad points at it) and
# opens the program in MicroEmulator's window (needs a display; under Xvfb without one).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp target/classes ScoreServer 8765 "$@" &
trap 'kill $!' EXIT
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main LocalizedMidlet --propertiesjad game.jad
