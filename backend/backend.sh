#!/bin/bash
# Starts and stops the app's Parse back end for local runs and tests: the npm package parse-server
# on a throwaway PostgreSQL 15 cluster, both on this machine only.
#   backend.sh start | stop | test (start, run the Maven tests, stop also when they fail)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${BACKEND_DIR:-/tmp/video-wallpapers-backend}
pgbin=/usr/lib/postgresql/15/bin
pgport=54329

start() {
    [ -d "$here/node_modules/parse-server" ] || npm ci --prefix "$here" --no-audit --no-fund
    rm -rf "$dir" && mkdir -p "$dir" && chown postgres "$dir"
    runuser -u postgres -- "$pgbin/initdb" -D "$dir/pg" -U postgres --auth=trust >/dev/null
    runuser -u postgres -- "$pgbin/pg_ctl" -D "$dir/pg" -l "$dir/pg.log" -w \
        -o "-c listen_addresses=127.0.0.1 -p $pgport -k $dir" start >/dev/null
    runuser -u postgres -- "$pgbin/createdb" -h 127.0.0.1 -p $pgport wallpapers
    # Run in $dir: parse-server writes its logs to ./logs.
    (cd "$dir" && exec "$here/node_modules/.bin/parse-server" --appId videowallpapers --masterKey localMasterKey \
        --databaseURI "postgres://postgres@127.0.0.1:$pgport/wallpapers" --host 127.0.0.1 \
        --port 1337 --mountPath /parse --serverURL http://localhost:1337/parse) \
        > "$dir/parse.log" 2>&1 &
    echo $! > "$dir/parse.pid"
    for _ in $(seq 120); do
        curl -sf http://localhost:1337/parse/health >/dev/null && return
        sleep 1
    done
    echo "parse-server did not start; see $dir/parse.log" >&2
    return 1
}

stop() {
    [ -f "$dir/parse.pid" ] && kill "$(cat "$dir/parse.pid")" 2>/dev/null || true
    [ -d "$dir/pg" ] && runuser -u postgres -- "$pgbin/pg_ctl" -D "$dir/pg" -m fast stop >/dev/null || true
    rm -rf "$dir"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    test) trap stop EXIT; start; mvn -B -f "$here/../pom.xml" test ;;
    *) echo "usage: $0 start|stop|test" >&2; exit 2 ;;
esac
