#!/bin/sh
# Packs the generated curation logic: jar.sh <jarName> <classDir> [<hookJar>|null]
# The classes compiled into <classDir>, with the classes of the hook jar (copied there beforehand),
# go into <classDir>/<jarName>.jar.
JAR=jar
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/jar" ]; then
	JAR="$JAVA_HOME/bin/jar"
fi
cd "$2" || exit 1
if [ -n "$3" ] && [ "$3" != "null" ] && [ -f "$3" ]; then
	"$JAR" xf "$3" || exit 1
	rm -rf META-INF "$3"
fi
rm -f "$1.jar" "../$1.jar"
"$JAR" cf "../$1.jar" . && mv "../$1.jar" "$1.jar"
