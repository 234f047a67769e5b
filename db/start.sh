#!/usr/bin/env bash
# Starts the local PostgreSQL cluster and creates the AIMS databases (aims, sims) and their owner aims/aims.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main >/dev/null
pg_ctlcluster "$ver" main start 2>/dev/null || true
cd /tmp
su postgres -c "psql -tAc \"select 1 from pg_roles where rolname='aims'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"create role aims login password 'aims'\""
for db in aims sims; do
  su postgres -c "psql -tAc \"select 1 from pg_database where datname='$db'\"" | grep -q 1 \
    || su postgres -c "createdb -O aims $db"
done
# what the web application's mappings do not create (processed_exports and two pending_exports columns)
PGPASSWORD=aims PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U aims -d aims -v ON_ERROR_STOP=1 -f "$here/schema.sql"
