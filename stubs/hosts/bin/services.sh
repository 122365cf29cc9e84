#!/usr/bin/env bash
# Starts, on 127.0.0.1, the real servers the local start and the tests use when they are not
# already running: MariaDB (the metadata database and the MySQL/MariaDB sources), Redis, PostgreSQL 15 (the
# PostgreSQL sources), HiveServer2 (hive-server.sh) and the Doris stand-in (doris-front.sh).
# Idempotent: a server that answers is left alone.
set -euo pipefail

DB_USER=${DATAGOV_DB_USER:-datagov}
DB_PASSWORD=${DATAGOV_DB_PASSWORD:-datagov}

if ! mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; then
  if [ ! -d /var/lib/mysql/mysql ]; then
    mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  fi
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  # UTC on both sides: the code mixes NOW() with JVM timestamps in the same columns.
  nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 --default-time-zone=+00:00 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_bin --max-connections=500 \
    >/var/log/datagov-mariadb.log 2>&1 &
  for _ in $(seq 1 60); do
    mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb --protocol=socket -uroot <<SQL
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON *.* TO '${DB_USER}'@'127.0.0.1' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO '${DB_USER}'@'localhost' WITH GRANT OPTION;
SQL

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no \
    --logfile /var/log/datagov-redis.log
  for _ in $(seq 1 30); do
    redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
# PostgreSQL serves TLS with a self-signed certificate for 127.0.0.1. The code connects with sslmode=verify-full;
# the JDBC driver trusts this certificate as its root (sslrootcert in stubs/hosts' org/postgresql/driverconfig.properties).
PG_BIN=/usr/lib/postgresql/15/bin
PG_TLS=/var/lib/postgresql/datagov-tls
if [ -x "$PG_BIN/postgres" ]; then
  [ -d /etc/postgresql/15/main ] || pg_createcluster 15 main >/dev/null
  if [ ! -f "$PG_TLS/root.crt" ]; then
    mkdir -p "$PG_TLS"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
      -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
      -keyout "$PG_TLS/server.key" -out "$PG_TLS/server.crt" 2>/dev/null
    cp "$PG_TLS/server.crt" "$PG_TLS/root.crt"
    chown -R postgres:postgres "$PG_TLS"
    chmod 755 "$PG_TLS"; chmod 600 "$PG_TLS/server.key"; chmod 644 "$PG_TLS/server.crt" "$PG_TLS/root.crt"
  fi
  cat > /etc/postgresql/15/main/conf.d/datagov.conf <<CONF
listen_addresses = '127.0.0.1'
port = 5432
ssl = on
ssl_cert_file = '$PG_TLS/server.crt'
ssl_key_file = '$PG_TLS/server.key'
CONF
  if "$PG_BIN/pg_isready" -h 127.0.0.1 -p 5432 -q; then
    pg_ctlcluster 15 main reload
  else
    pg_ctlcluster 15 main start
    for _ in $(seq 1 30); do
      "$PG_BIN/pg_isready" -h 127.0.0.1 -p 5432 -q && break
      sleep 1
    done
  fi
  runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<SQL
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '${DB_USER}') THEN
    CREATE ROLE ${DB_USER} LOGIN CREATEDB PASSWORD '${DB_PASSWORD}';
  END IF;
END \$\$;
SQL
fi
# The alert receivers of stubs/hosts listen on ports 443 and 465, the only ports the delivery code connects to:
# let a process that is not root bind them, where this machine allows the change.
if [ "$(cat /proc/sys/net/ipv4/ip_unprivileged_port_start 2>/dev/null || echo 0)" -gt 443 ]; then
  sysctl -qw net.ipv4.ip_unprivileged_port_start=443 2>/dev/null || true
fi
"$(dirname "$0")/hive-server.sh" start
# The Doris stand-in: a MySQL-protocol front before this MariaDB.
"$(dirname "$0")/doris-front.sh" start
echo "services: MariaDB 127.0.0.1:3306, Redis 127.0.0.1:6379, PostgreSQL 127.0.0.1:5432, Hive 127.0.0.1:${DATAGOV_HIVE_PORT:-10000}, Doris stand-in 127.0.0.1:${DATAGOV_DORIS_PORT:-9030}"
