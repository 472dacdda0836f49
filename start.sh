#!/usr/bin/env bash
# Builds the project and starts the host stand-in with this project's plug-ins; commands are read from standard input.
# Settings are passed as -D options before the class name, e.g. JAVA_OPTS="-Dcom.renretec.linkserver.plugin.context.netflow.config=[port=2056]".
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime >&2
exec java --add-exports java.base/sun.net.dns=ALL-UNNAMED \
  --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED \
  $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" com.renretec.linkserver.LinkServer "$@"
