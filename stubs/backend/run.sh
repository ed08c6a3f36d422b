#!/usr/bin/env bash
# Stand-in for the app's own backend (which can't be had): builds it with javac and starts/stops it.
#
#   stubs/backend/run.sh [PORT]        build, then start in the background on 127.0.0.1:PORT (default 18080)
#   stubs/backend/run.sh stop          stop the server this script started (via its pid file)
#
# Everything goes to target/backend/ under the repo root: classes/, lib/gson-2.10.1.jar,
# backend.jar, backend.pid, server.log (SMS codes are logged there too).
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT="$ROOT/target/backend"
GSON="$OUT/lib/gson-2.10.1.jar"
JAR="$OUT/backend.jar"
PIDFILE="$OUT/backend.pid"
LOG="$OUT/server.log"

ours() {   # is $1 a live process running our server class?
    [ -n "${1:-}" ] && kill -0 "$1" 2>/dev/null && tr '\0' ' ' <"/proc/$1/cmdline" 2>/dev/null | grep -q 'backend.BackendServer'
}

stop() {
    local pid
    pid=$(cat "$PIDFILE" 2>/dev/null || true)
    if ours "$pid"; then
        kill "$pid"
        for _ in $(seq 50); do ours "$pid" || break; sleep 0.1; done
        echo "backend stand-in stopped (pid $pid)"
    else
        echo "backend stand-in not running"
    fi
    rm -f "$PIDFILE"
}

build() {
    mkdir -p "$OUT/lib"
    if [ ! -f "$GSON" ]; then
        (cd "$HERE" && mvn -q -B dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory="$OUT/lib")
    fi
    rm -rf "$OUT/classes"
    javac --release 17 -encoding UTF-8 -cp "$GSON" -d "$OUT/classes" $(find "$HERE/src" -name '*.java')
    # run from a jar: an open jar survives a concurrent `mvn clean` of target/
    jar cf "$JAR" -C "$OUT/classes" .
}

case "${1:-}" in
    stop)
        stop
        ;;
    *)
        PORT="${1:-18080}"
        [[ "$PORT" =~ ^[0-9]+$ ]] || { echo "usage: $0 [PORT] | stop" >&2; exit 2; }
        ours "$(cat "$PIDFILE" 2>/dev/null || true)" && stop
        build
        cd "$ROOT"
        setsid nohup java -cp "$JAR:$GSON" backend.BackendServer "$PORT" "$HERE/seed.json" >"$LOG" 2>&1 </dev/null &
        echo $! >"$PIDFILE"
        for _ in $(seq 600); do
            if grep -q 'listening on' "$LOG" 2>/dev/null; then
                echo "backend stand-in running on http://127.0.0.1:$PORT (pid $(cat "$PIDFILE"), log $LOG)"
                exit 0
            fi
            kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break   # (not ours: the fork has not yet exec'd the server)
            sleep 0.1
        done
        echo "backend stand-in failed to start; log:" >&2
        cat "$LOG" >&2
        rm -f "$PIDFILE"
        exit 1
        ;;
esac
