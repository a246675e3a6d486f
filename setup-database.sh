#!/bin/bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it, and makes the role,
# the database and the schema (src/main/resources/schema.sql) that db.properties names.
set -e
cd "$(dirname "$0")"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -1)" main
fi
read -r VERSION CLUSTER PORT STATUS _ <<< "$(pg_lsclusters -h | head -1)"
[ "$STATUS" = online ] || pg_ctlcluster "$VERSION" "$CLUSTER" start

as_postgres() { runuser -u postgres -- psql -p "$PORT" -tAc "$1"; }
[ "$(as_postgres "select 1 from pg_roles where rolname = 'sie'")" = 1 ] ||
    as_postgres "create role sie login password 'sie'"
[ "$(as_postgres "select 1 from pg_database where datname = 'sales_invoice_exchanger'")" = 1 ] ||
    as_postgres "create database sales_invoice_exchanger owner sie"
PGPASSWORD=sie psql -h localhost -p "$PORT" -U sie -d sales_invoice_exchanger -q -v ON_ERROR_STOP=1 \
    -f src/main/resources/schema.sql
echo "PostgreSQL $VERSION is up on port $PORT with sales_invoice_exchanger"
