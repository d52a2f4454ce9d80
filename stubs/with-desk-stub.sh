#!/usr/bin/env bash
# Runs a command with the stub enterprise desk API (stubs/DeskApiStub.java) listening on this
# machine, and stops the stub after it. Makes the stub's self-signed localhost certificate first,
# at target/stub/desk.p12, which the tests' JVM takes as its trust store (see pom.xml).
#     bash stubs/with-desk-stub.sh mvn -B test
set -euo pipefail
cd "$(dirname "$0")/.."
port=${DESK_PORT:-18443}
store=target/stub/desk.p12
mkdir -p target/stub
if [ ! -f "$store" ]; then
  keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass changeit -alias desk \
    -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
fi
java stubs/DeskApiStub.java "$port" "$store" stubs/desk-data.json >target/stub/desk.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  grep -q listening target/stub/desk.log && break
  kill -0 $stub 2>/dev/null || { cat target/stub/desk.log; exit 1; }
  sleep 0.2
done
"$@"
