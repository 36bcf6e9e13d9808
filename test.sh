#!/usr/bin/env bash
# Builds the app and runs its tests with the stand-ins of stubs/ running, and stops them after.
# Arguments go to Maven, for example: ./test.sh -Dtest=ChatTest
set -eu
cd "$(dirname "$0")"
(cd stubs && npm ci --no-audit --no-fund --silent)
node stubs/server.js &
stubs=$!
trap 'kill $stubs' EXIT
for port in 8090 8091; do
    for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
mvn -B test "$@"
