#!/usr/bin/env bash
# Starts the hub here, on the stand-ins: the central server stand-in (stub.CentralServer) with the sample
# data folder stubs/server-data on 127.0.0.1:${SERVER_PORT}, then com.dormerex.nga.App on the nga_jni
# replacement (target/native) and the hub chip stand-in (stub.ChipSim), in the folder run/.
# Build first with `mvn -B package`. Keypad texts and the chip stand-in's notes appear on this terminal;
# drive the chip from a second shell by appending commands to run/chip-control.
set -e
cd "$(dirname "$0")/.."
RUN=${RUN_DIR:-run}
SERVER_PORT=${SERVER_PORT:-18080}
PUSH_PORT=${PUSH_PORT:-18081}
mkdir -p "$RUN/server-out"
RUN=$(cd "$RUN" && pwd)
BUILD=$(cd "${BUILD_DIR:-target}" && pwd)
CP="$BUILD/classes:$BUILD/lib/*"
[ -f "$RUN/config.properties" ] || printf '%s\n' "server.host=127.0.0.1" "server.port=$SERVER_PORT" \
    "push_notif_port=$PUSH_PORT" "jdbc_url=jdbc:sqlite:$RUN/client.db" > "$RUN/config.properties"
[ -f "$RUN/env-version" ] || echo "1.0.0" > "$RUN/env-version"
java -cp "$CP" stub.CentralServer "$SERVER_PORT" stubs/server-data "$RUN/server-out" > "$RUN/server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
cd "$RUN"
set +e
java -Djava.library.path="$BUILD/native" -Dchipsim.control="$RUN/chip-control" -cp "$CP" com.dormerex.nga.App
code=$?
echo "hub exited with code $code"
exit $code
