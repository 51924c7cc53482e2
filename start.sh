#!/usr/bin/env bash
# Starts the site's stand-in, then runs the app under Robolectric (stubs/src/stubs/host/AndroidHost.java):
# MainActivity runs for HOST_SECONDS (default 20), its texts are printed and target/main-screen.png is saved.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.site.SiteStub "${1:-stubs/site.json}" &
site=$!
trap 'kill $site 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $site; sleep 0.5; done
mvn -q -B surefire:test -Dtest=AndroidHost -Dhost.millis=$(( ${HOST_SECONDS:-20} * 1000 ))
