#!/usr/bin/env bash
# Installs (when missing) and starts the servers the tests and the example web app use, all on 127.0.0.1:
# MariaDB :3306 (database/user/password "platform"), redis-server :6379 and :6380, memcached :11211 and :11212.
set -eu
missing=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || missing="$missing mariadb-server"
command -v redis-server >/dev/null 2>&1 || missing="$missing redis-server"
command -v memcached >/dev/null 2>&1 || missing="$missing memcached"
if [ -n "$missing" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

if ! mysqladmin --protocol=socket -uroot status >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin --protocol=socket -uroot status >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS platform;
CREATE USER IF NOT EXISTS 'platform'@'127.0.0.1' IDENTIFIED BY 'platform';
CREATE USER IF NOT EXISTS 'platform'@'localhost' IDENTIFIED BY 'platform';
GRANT ALL ON platform.* TO 'platform'@'127.0.0.1';
GRANT ALL ON platform.* TO 'platform'@'localhost';
SQL

for port in 6379 6380; do
  redis-cli -h 127.0.0.1 -p $port ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port $port --save '' --appendonly no --daemonize yes >/dev/null
done
# no_modern: one LRU per slab, so that "stats cachedump" (the cache's key listing) also lists new keys
for port in 11211 11212; do
  (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null || memcached -d -u nobody -l 127.0.0.1 -p $port -U 0 -o no_modern
done
for i in $(seq 1 20); do
  redis-cli -h 127.0.0.1 -p 6380 ping >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/11212) 2>/dev/null && break; sleep 0.5
done
echo "servers: mariadb 127.0.0.1:3306, redis 127.0.0.1:6379 and :6380, memcached 127.0.0.1:11211 and :11212"
