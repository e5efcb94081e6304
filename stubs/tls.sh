#!/usr/bin/env bash
# Stand-in certificate: a self-signed key for the server replacement's https names, and a trust store holding it
# for the app's JVM. Made under target/ at build time, never committed. Usage: tls.sh <dir>
set -euo pipefail
d=$1; [ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"; rm -f "$d"/*.p12 "$d/mw.pem"
keytool -genkeypair -alias mw -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mwcloud-stub \
  -ext SAN=dns:api-host.example,dns:api.example,dns:cloud-server.example,dns:cloud-service.example,dns:license.example,dns:mw-cloud.example,dns:reports.example,dns:service.example,dns:warehouse-api.example,dns:warehouse.example,dns:localhost,ip:127.0.0.1 \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias mw -keystore "$d/server.p12" -storepass changeit -rfc -file "$d/mw.pem"
keytool -importcert -noprompt -alias mw -file "$d/mw.pem" -keystore "$d/trust.p12" -storetype PKCS12 -storepass changeit
