#!/usr/bin/env bash
# Build step (generate-test-resources): the server stand-in's certificate, made once per build, and a
# trust store holding it, which the tests' host (the JVM) trusts as a device would trust its server.
set -euo pipefail
dir=$1/standin
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool=$JAVA_HOME_BIN/keytool
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/server.p12" -storepass standin -keypass standin
"$keytool" -exportcert -alias standin -keystore "$dir/server.p12" -storepass standin -file "$dir/server.cer"
"$keytool" -importcert -noprompt -alias standin -file "$dir/server.cer" -storetype PKCS12 -keystore "$dir/trust.p12" -storepass standin
