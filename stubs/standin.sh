#!/bin/bash
# Starts (or stops) the stand-in server for Moneybird, TimeChimp and Twinfield (StandInServer.java)
# on 127.0.0.1:443. "start" makes a new self-signed certificate for the host names in the hosts
# file and a trust store holding it, starts the server in the background and waits until it
# answers. A JVM is pointed at it with:
#   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -e
cd "$(dirname "$0")"

if [ "$1" = "stop" ]; then
    [ -f standin.pid ] && kill "$(cat standin.pid)" 2>/dev/null || true
    rm -f standin.pid
    exit 0
fi

SAN=$(awk '/^#/ {next} $2 != "localhost" {printf "%sdns:%s", (n++ ? "," : ""), $2}' hosts)
rm -f keystore.p12 truststore.p12 standin.crt
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 -dname CN=stand-in \
    -ext "SAN=$SAN" -keystore keystore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias standin -keystore keystore.p12 -storepass changeit -file standin.crt >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file standin.crt -keystore truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1

java StandInServer.java keystore.p12 changeit data https://c3.twinfield.com > standin.log 2>&1 &
echo $! > standin.pid

for i in $(seq 1 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
        echo "Stand-in server started (pid $(cat standin.pid))"
        exit 0
    fi
    if ! kill -0 "$(cat standin.pid)" 2>/dev/null; then break; fi
    sleep 0.3
done
cat standin.log
echo "Stand-in server did not start" >&2
exit 1
