#!/usr/bin/env bash
# Stand-in for the host's database: installs PostgreSQL and PostGIS from Debian's packages when
# absent, starts the server, creates the role and database of stubs/host.xml and loads the index
# schema and the demo source data. Safe to run again. Run as root from the project root.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgis
fi
if ! pg_isready -q; then
  # nothing answers: a server that was killed leaves its pid file and socket lock behind, naming a
  # pid that may be in use again, which would make it look running
  rm -f /var/lib/postgresql/15/main/postmaster.pid /var/run/postgresql/.s.PGSQL.5432.lock
  pg_ctlcluster 15 main start
fi
as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
as_postgres "-tc \"select 1 from pg_roles where rolname = 's4'\"" | grep -q 1 \
  || as_postgres "-c \"create role s4 login password 's4'\""
as_postgres "-tc \"select 1 from pg_database where datname = 's4'\"" | grep -q 1 \
  || as_postgres "-c \"create database s4 owner s4\""
as_postgres "-d s4 -c \"create extension if not exists postgis\""
PGPASSWORD=s4 psql -v ON_ERROR_STOP=1 -q -h localhost -U s4 -d s4 -f src/main/sql/schema.sql -f stubs/demo.sql
