#!/usr/bin/env bash
# Makes the key stores of a build (once per output folder) from one key pair:
#   server.jks  the stand-in backup server's key store (password 421xyf5)
#   keystore    the client's trust store (JKS, password 421xyf5) holding the server's certificate
#   remotekeys  the XML-RPC key store of the service (JKS, password KEYSTORE_PASSWORD), the same pair
set -euo pipefail
out=$1
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
[ -f "$out/remotekeys" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.jks" "$out/server.cer" "$out/keystore"
"$keytool" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost, O=Backup5 stand-in, L=Loopback" -ext SAN=dns:localhost,ip:127.0.0.1 \
  -storetype JKS -keystore "$out/server.jks" -storepass 421xyf5 -keypass 421xyf5 >/dev/null 2>&1
"$keytool" -exportcert -noprompt -alias server -keystore "$out/server.jks" -storepass 421xyf5 -file "$out/server.cer" >/dev/null 2>&1
"$keytool" -importcert -noprompt -alias server -file "$out/server.cer" \
  -storetype JKS -keystore "$out/keystore" -storepass 421xyf5 >/dev/null 2>&1
"$keytool" -importkeystore -noprompt -srckeystore "$out/server.jks" -srcstorepass 421xyf5 \
  -destkeystore "$out/remotekeys" -deststoretype JKS -deststorepass KEYSTORE_PASSWORD -destkeypass KEYSTORE_PASSWORD >/dev/null 2>&1
