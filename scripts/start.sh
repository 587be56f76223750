#!/usr/bin/env bash
# Starts the program: the servers (MariaDB, redis, memcached on 127.0.0.1), the build, then the example
# web app in Jetty 9.4 on http://127.0.0.1:${JETTY_PORT:-8080}/example (Ctrl-C stops it and the framework).
set -eu
cd "$(dirname "$0")/.."
scripts/servers.sh
mvn -B install -DskipTests
exec mvn -B -pl example jetty:run-exploded -DskipTests -Djetty.port="${JETTY_PORT:-8080}"
