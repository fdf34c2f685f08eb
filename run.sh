#!/usr/bin/env bash
# Starts the built game (target/sudoku.jad) in MicroEmulator's window. The stand-in server
# (stubs/StandInServer.java) is started first and the emulator sends its HTTP through it.
# Without a display: Xvfb :99 & DISPLAY=:99 ./run.sh      Port: PORT=8081 ./run.sh
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8080}
EMU=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
if [ ! -f target/sudoku.jad ] || [ ! -f "$EMU" ]; then
  mvn -B -q package -DskipTests
fi
java stubs/StandInServer.java "$PORT" &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 100); do
  (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break
  sleep 0.1
done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$EMU" org.microemu.app.Main target/sudoku.jad
