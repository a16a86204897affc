#!/bin/bash
# The start: builds the app and runs it on the stand-in phone (stubs/device/stubs/phone/Phone.java)
# with the stand-in API server; phone commands come from standard input, e.g.
#   printf 'tap Touren\nback\nquit\n' | stubs/start.sh
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile
if [ ! -s target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.phone.Phone
