#!/bin/bash
# Builds target/installer.jar from installer/install.xml with the IzPack 4.3.5 compiler.
# Run after `mvn package` (it needs target/alrovel-jpos-1.0.0-SNAPSHOT.jar).
set -e
cd "$(dirname "$0")/.."

# The compiler jar from the local Maven repository.
mvn -B -q dependency:build-classpath -DincludeArtifactIds=izpack-standalone-compiler -Dmdep.outputFile=target/izpack/compiler.path
mkdir -p target/izpack target/pack200
# The compiler takes the current folder as its IzPack home only when its jar is named
# standalone-compiler.jar; the listener jar named in install.xml is then found from here.
cp "$(cat target/izpack/compiler.path)" target/izpack/standalone-compiler.jar

# JDK 17 has no java.util.jar.Pack200: the stand-in is patched into java.base for this run only.
javac --patch-module java.base=stubs/pack200 -d target/pack200 stubs/pack200/java/util/jar/Pack200.java
java --patch-module java.base=target/pack200 -jar target/izpack/standalone-compiler.jar \
	installer/install.xml -b . -o target/installer.jar -k standard
