#!/usr/bin/env bash
# Starts a private MariaDB for longcon's MySQL dialect (own data folder and port,
# lower_case_table_names=1, utf8mb4, database and user "longcon"), installing Debian's
# mariadb-server when it is missing.
#   scripts/mariadb.sh start | stop
#   scripts/mariadb.sh CMD ARGS...   start it, run CMD, stop what this call started
set -u
DIR=${LONGCON_DB_DIR:-/tmp/longcon-mariadb}
PORT=${LONGCON_DB_PORT:-3307}
SOCK=$DIR/mysqld.sock

install() {
    command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] && return 0
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq && apt-get install -y -qq mariadb-server >/dev/null
}

running() {
    mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1
}

start() {
    running && return 1
    install || { echo "mariadb-server could not be installed" >&2; exit 2; }
    if [ ! -d "$DIR/data/mysql" ]; then
        mkdir -p "$DIR/data"
        chown -R mysql:mysql "$DIR" 2>/dev/null
        mariadb-install-db --user=mysql --datadir="$DIR/data" --auth-root-authentication-method=socket \
            --skip-test-db --lower-case-table-names=1 >"$DIR/install.log" 2>&1 \
            || { cat "$DIR/install.log" >&2; exit 2; }
    fi
    /usr/sbin/mariadbd --no-defaults --user=mysql --datadir="$DIR/data" --socket="$SOCK" \
        --port="$PORT" --bind-address=127.0.0.1 --pid-file="$DIR/mysqld.pid" \
        --lower-case-table-names=1 --skip-log-bin --innodb-buffer-pool-size=128M \
        --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
        >"$DIR/server.log" 2>&1 &
    for _ in $(seq 60); do running && break; sleep 1; done
    running || { cat "$DIR/server.log" >&2; exit 2; }
    mariadb --socket="$SOCK" -uroot -e "CREATE DATABASE IF NOT EXISTS longcon;
        CREATE USER IF NOT EXISTS 'longcon'@'localhost' IDENTIFIED BY 'longcon';
        CREATE USER IF NOT EXISTS 'longcon'@'127.0.0.1' IDENTIFIED BY 'longcon';
        GRANT ALL ON *.* TO 'longcon'@'localhost'; GRANT ALL ON *.* TO 'longcon'@'127.0.0.1';"
    return 0
}

stop() {
    running && mariadb-admin --socket="$SOCK" -uroot shutdown
}

case "${1:-}" in
    start) start; rc=$?; [ $rc -eq 1 ] && rc=0; exit $rc ;;
    stop) stop ;;
    "") echo "usage: $0 start|stop|CMD ARGS..." >&2; exit 2 ;;
    *) start; started=$?; [ $started -gt 1 ] && exit $started
       "$@"; rc=$?
       [ $started -eq 0 ] && stop
       exit $rc ;;
esac
