#!/usr/bin/env bash
# Builds part 001 or 002's plugin jar, then runs it in a one-node KRaft broker and a standalone
# Connect worker, both on localhost. Usage: connect/start.sh 001|002 CONNECTOR.properties
set -e
props=$(realpath "$2")
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests -pl "$1_restconnector" -am
mvn -q -B -f connect/pom.xml dependency:build-classpath -Dmdep.outputFile=target/host.classpath
cp=$(cat connect/target/host.classpath)
rm -rf /tmp/restconnector
java -cp "$cp" kafka.tools.StorageTool format -t JqDkrv3pQO6CsOGDELNwrg -c connect/broker.properties
java -cp "$cp" kafka.Kafka connect/broker.properties > /tmp/restconnector/broker.log 2>&1 &
pids=$!
trap 'kill $pids 2>/dev/null' EXIT INT TERM
until (: > /dev/tcp/localhost/9092) 2>/dev/null; do sleep 1; done
java -cp "$cp:$1_restconnector/target/$1_restconnector-1.0.jar" \
  org.apache.kafka.connect.cli.ConnectStandalone connect/worker.properties "$props" &
pids="$pids $!"
wait -n
