#!/bin/bash
# Makes the stand-in servers' TLS key (stub-server.p12) and the trust store with its certificate (stub-trust.p12).
set -e
t="$1"; mkdir -p "$t"
[ -f "$t/stub-server.p12" ] && [ -f "$t/stub-trust.p12" ] && exit 0
rm -f "$t/stub-server.p12" "$t/stub-trust.p12"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext SAN=dns:recorder-server.example,dns:server.example,dns:mailproxy.example \
  -keystore "$t/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$t/stub-server.p12" -storepass changeit -file "$t/stub-server.cer"
keytool -importcert -noprompt -alias stub -file "$t/stub-server.cer" -keystore "$t/stub-trust.p12" \
  -storetype PKCS12 -storepass changeit
