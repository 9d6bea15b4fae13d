#!/usr/bin/env bash
# Starts a local Cassandra 5.0 node on 127.0.0.1:9042 (unless one answers there already),
# runs the command it is given, stops the node it started and exits with the command's status.
# Usage: bash cassandra/run.sh COMMAND [ARGS...]
here=$(cd "$(dirname "$0")" && pwd)
up() { (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; }
pid=
if ! up; then
	mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt" || exit 1
	rm -rf "$here/target/node"
	(cd "$here" && exec java -Xmx1G \
		--add-exports java.base/sun.nio.ch=ALL-UNNAMED \
		--add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
		--add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
		--add-opens java.base/java.nio=ALL-UNNAMED \
		--add-opens java.base/sun.nio.ch=ALL-UNNAMED \
		--add-opens java.base/java.lang=ALL-UNNAMED \
		--add-opens java.base/java.io=ALL-UNNAMED \
		--add-opens java.base/java.util=ALL-UNNAMED \
		--add-opens java.base/java.util.concurrent=ALL-UNNAMED \
		--add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED \
		-Dcassandra-foreground=yes -Dcassandra.config="file:$here/cassandra.yaml" \
		-cp "$(cat target/classpath.txt)" org.apache.cassandra.service.CassandraDaemon) >"$here/target/cassandra.log" 2>&1 &
	pid=$!
	for i in $(seq 120); do
		up && break
		sleep 1
	done
	if ! up; then
		echo "Cassandra did not answer on 127.0.0.1:9042 within 120 s; the end of its log:"
		tail -n 40 "$here/target/cassandra.log"
		kill "$pid"; wait "$pid"
		exit 1
	fi
fi
"$@"
status=$?
if [ -n "$pid" ]; then
	kill "$pid"; wait "$pid"
fi
exit $status
