#!/usr/bin/env bash
# Makes the RSA-1024 key pair that encrypted transfers use (crypt.key.file in the settings):
#   /tmp/aims/keys/aims.p12  PKCS12 key store holding the private key (alias aims, password aimsaims), to decrypt
#   /tmp/aims/keys/aims.cer  its X.509 certificate (PEM), given to egacrypt with -r
# Leaves an existing pair alone.
set -eu
KEYS=/tmp/aims/keys
mkdir -p "$KEYS"
if [ ! -f "$KEYS/aims.p12" ]; then
  keytool -genkeypair -alias aims -keyalg RSA -keysize 1024 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=aims, O=AIMS" -keystore "$KEYS/aims.p12" -storetype PKCS12 \
    -storepass aimsaims -keypass aimsaims 2>/dev/null
fi
if [ ! -f "$KEYS/aims.cer" ]; then
  keytool -exportcert -rfc -alias aims -keystore "$KEYS/aims.p12" -storepass aimsaims -file "$KEYS/aims.cer" 2>/dev/null
fi
echo "$KEYS/aims.cer"
