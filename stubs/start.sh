#!/bin/sh
# Runs the app under Robolectric from its launcher activity, with the stand-in server
# (stubs/server/StandInServer.java, serving stubs/drive as the cloud drive and standing in for the app's
# own server) on 127.0.0.1, reached through the HTTP proxy setting (https calls through its tunnel, whose
# certificate the app trusts). The TV remote's keys come from standard
# input, one a line: up down left right ok back menu (quit or EOF ends). Screenshots: target/screens/.
# Extra Maven flags (e.g. -o) may be given in MVN_FLAGS.
set -e
cd "$(dirname "$0")/.."
mvn -B -q $MVN_FLAGS test-compile
mvn -B -q $MVN_FLAGS dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
rm -rf target/screens
# the local Maven repository the class path points into: Robolectric fetches android-all from there
REPO=$(tr ':' '\n' < target/cp.txt | sed -n 's|/junit/junit/[^/]*/junit-[^/]*\.jar$||p' | head -n 1)
java stubs/server/StandInServer.java 0 stubs/drive </dev/null >target/standin.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
trap 'exit 130' INT TERM
PORT=""
for i in $(seq 1 100); do
  PORT=$(sed -n 's/^StandInServer on 127\.0\.0\.1:\([0-9]*\) .*/\1/p' target/standin.log)
  [ -n "$PORT" ] && break
  kill -0 $SERVER 2>/dev/null || { cat target/standin.log; exit 1; }
  sleep 0.2
done
[ -n "$PORT" ] || { echo "stand-in server did not start"; exit 1; }
TUNNEL=$(sed -n 's/.*, https tunnel on 127\.0\.0\.1:\([0-9]*\)$/\1/p' target/standin.log)
# Screenshots draw with Robolectric's native graphics, whose Linux build is x86_64 only; elsewhere the
# screens are still printed as text.
GRAPHICS=LEGACY
[ "$(uname -m)" = x86_64 ] && GRAPHICS=NATIVE
echo "stand-in server on 127.0.0.1:$PORT, https tunnel on 127.0.0.1:$TUNNEL (log: target/standin.log)"
java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$TUNNEL \
  -Djavax.net.ssl.trustStore=stubs/server/standin.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -Drobolectric.usePreinstrumentedJars=false ${REPO:+-Dmaven.repo.local=$REPO} -Drobolectric.graphicsMode=$GRAPHICS \
  org.junit.runner.JUnitCore com.pelririo.tv.baiduyundownload.StartApp
