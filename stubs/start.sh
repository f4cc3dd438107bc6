#!/bin/bash
# Runs JBoss AS 7.1.1.Final here, on Java 17, with the subsystem installed (unpacked under target/
# once). "stubs/start.sh cli ARGS" runs its CLI instead.
set -e
cd "$(dirname "$0")/.."
H=target/jboss-as-7.1.1.Final
F="--patch-module java.base=target/patch"
for p in java.lang java.io java.util java.lang.reflect java.lang.invoke java.net java.nio sun.nio.ch java.security java.util.concurrent; do
  F="$F --add-opens java.base/$p=ALL-UNNAMED"
done
[ "$1" = cli ] && shift && exec java $F -jar $H/jboss-modules.jar -mp $H/modules org.jboss.as.cli --connect "$@"
[ -f target/analytics-1.0.jar ] || mvn -q package -DskipTests
if [ ! -d $H ]; then
  mvn -q dependency:copy -Dartifact=org.jboss.as:jboss-as-dist:7.1.1.Final:zip -DoutputDirectory=target
  unzip -q target/jboss-as-dist-7.1.1.Final.zip -d target
  mvn -q dependency:copy -Dartifact=org.jboss.modules:jboss-modules:1.12.0.Final -DoutputDirectory=target
  mv target/jboss-modules-1.12.0.Final.jar $H/jboss-modules.jar
  sed -i 's|<extensions>|&\n        <extension module="org.braridor.analytics"/>|;s|<profile>|&\n        <subsystem xmlns="urn:braridor:analytics:1.0"/>|' \
    $H/standalone/configuration/standalone.xml
fi
M=$H/modules/org/braridor/analytics/main
mkdir -p $M
cp target/analytics-1.0.jar src/main/module/module.xml $M
javac -d target/patch --patch-module java.base=stubs stubs/java/security/acl/Group.java
exec java $F -Djboss.home.dir=$H -jar $H/jboss-modules.jar -mp $H/modules -jaxpmodule javax.xml.jaxp-provider org.jboss.as.standalone
