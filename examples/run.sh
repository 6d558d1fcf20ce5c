#!/usr/bin/env bash
# Starts the stand-ins from stubs/, runs the example app under Robolectric, prints what it got, stops the stand-ins.
set -u
cd "$(dirname "$0")/.."
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
work=$(mktemp -d)
echo '{}' > "$work/config.json"
api_port=$(free_port); dash_port=$(free_port)
java stubs/ApiServer.java "$api_port" "$work/config.json" > "$work/api.log" 2>&1 &
api=$!
tail -f /dev/null | java stubs/DashboardServer.java "$dash_port" > "$work/dashboard.log" 2>&1 &
dash=$!
trap 'kill $api $dash 2>/dev/null; pkill -P $$ tail 2>/dev/null; rm -rf "$work"' EXIT
mvn -B -q -DskipTests install > "$work/build.log" 2>&1 || { cat "$work/build.log"; exit 1; }
mvn -B -q -f examples/pom.xml test -Dexample.dashboard="ws://127.0.0.1:$dash_port/" > "$work/run.log" 2>&1
status=$?
grep '^EXAMPLE: ' "$work/run.log" | sed 's/^EXAMPLE: //'
[ $status -eq 0 ] || tail -40 "$work/run.log"
exit $status
