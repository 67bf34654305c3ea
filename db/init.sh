#!/bin/bash
# Starts the local services the tests use: CUPS with a cups-pdf queue "PDF" (the receipt printer) and
# MariaDB, then (re)creates the database galrirex (db/schema.sql) and the user galrirex/galrirex. Run as root; safe to run again.
set -e
cd "$(dirname "$0")/.."
lpstat -r | grep -q "is running" || service cups start >/dev/null
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd 2>/dev/null
cnf=/etc/mysql/mariadb.conf.d/90-galrirex.cnf
# the code writes zero dates and loose GROUP BYs: no strict sql_mode
[ -f $cnf ] || printf '[mysqld]\nsql_mode=\n' > $cnf
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "SET GLOBAL sql_mode=''"
mysql <<'SQL'
DROP DATABASE IF EXISTS galrirex;
CREATE DATABASE galrirex CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS galrirex@localhost IDENTIFIED BY 'galrirex';
GRANT ALL ON galrirex.* TO galrirex@localhost;
SQL
mysql galrirex < db/schema.sql
