#!/usr/bin/env bash
# Start script of the database server's stand-in (PostgreSQL 15, see README): run as root. Starts
# the server as the postgres user from its own data folder, on 127.0.0.1 and its own port; makes the
# login role and the database; loads stubs/topodb.sql; then creates each topology named on the
# command line that does not exist yet. Logins over TCP must give the role's password; the script's
# own steps use the local socket. Safe to run again.
#   bash stubs/topodb.sh [TOPOLOGY ...]
set -euo pipefail
DATA=${TOPODB_DATA:-/var/tmp/topodb}
PORT=${TOPODB_PORT:-55432}
DB=${TOPODB_SID:-topodb}
ROLE=${TOPODB_USER:-topo}
PASS=${TOPODB_PASSWORD:-topo}
BIN=/usr/lib/postgresql/15/bin
here=$(cd "$(dirname "$0")" && pwd)
cd /  # the postgres user needs no access to the checkout
as_pg() { su postgres -s /bin/bash -c "$*"; }
psql_pg() { as_pg "PGOPTIONS='-c client_min_messages=warning' psql -q -h /tmp -p $PORT -v ON_ERROR_STOP=1 $*"; }

if [ ! -f "$DATA/PG_VERSION" ]; then
  mkdir -p "$DATA" && chown postgres: "$DATA"
  as_pg "$BIN/initdb -D '$DATA' -A trust -U postgres" >/dev/null
fi
printf 'local all all trust\nhost all all 127.0.0.1/32 scram-sha-256\n' >"$DATA/pg_hba.conf"
chown postgres: "$DATA/pg_hba.conf"
if ! as_pg "$BIN/pg_ctl -D '$DATA' status" >/dev/null 2>&1; then
  as_pg "$BIN/pg_ctl -D '$DATA' -l '$DATA/server.log' -w start \
    -o \"-c listen_addresses=127.0.0.1 -p $PORT -k /tmp\""
else
  as_pg "$BIN/pg_ctl -D '$DATA' reload" >/dev/null
fi
psql_pg "-d postgres -tc \"select 1 from pg_roles where rolname='$ROLE'\"" | grep -q 1 ||
  psql_pg "-d postgres -c \"create role $ROLE login password '$PASS'\""
psql_pg "-d postgres -tc \"select 1 from pg_database where datname='$DB'\"" | grep -q 1 ||
  psql_pg "-d postgres -c \"create database $DB owner $ROLE\""
psql_pg "-d $DB" <"$here/topodb.sql"
for topology in "$@"; do
  psql_pg "-d $DB -U $ROLE -tc \"select 1 from user_sdo_topo_metadata where topology=upper('$topology')\"" | grep -q 1 ||
    psql_pg "-d $DB -U $ROLE -tc \"select create_topology('$topology', 6, 0)\"" >/dev/null
done
echo "database $DB on 127.0.0.1:$PORT, user $ROLE password $PASS; topologies: ${*:-none created}"
