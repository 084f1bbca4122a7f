#!/usr/bin/env bash
# Makes the key stores of a build (once per output folder) from one key pair:
#   server.jks  the stand-in backup server's key store (password 421xyf5)
#   keystore    the client's trust store holding the server's certificate
#   remotekeys  the XML-RPC key store of the service, the same pair, its key under KEYSTORE_PASSWORD
# keystore and remotekeys are PKCS12 stores with no integrity MAC and unencrypted certificates, so
# that they open under every password the code gives them (and as JKS stores too)
set -euo pipefail
out=$1
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
open="-J-Dkeystore.pkcs12.macAlgorithm=NONE -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE"
[ -f "$out/remotekeys" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.jks" "$out/server.cer" "$out/keystore"
"$keytool" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost, O=Backup5 stand-in, L=Loopback" -ext SAN=dns:localhost,ip:127.0.0.1 \
  -storetype JKS -keystore "$out/server.jks" -storepass 421xyf5 -keypass 421xyf5 >/dev/null 2>&1
"$keytool" -exportcert -noprompt -alias server -keystore "$out/server.jks" -storepass 421xyf5 -file "$out/server.cer" >/dev/null 2>&1
"$keytool" $open -importcert -noprompt -alias server -file "$out/server.cer" \
  -storetype PKCS12 -keystore "$out/keystore" -storepass 421xyf5 >/dev/null 2>&1
"$keytool" $open -importkeystore -noprompt -srckeystore "$out/server.jks" -srcstorepass 421xyf5 \
  -destkeystore "$out/remotekeys" -deststoretype PKCS12 -deststorepass KEYSTORE_PASSWORD -destkeypass KEYSTORE_PASSWORD >/dev/null 2>&1
