#!/usr/bin/env bash
# Starts/stops the XMPP server for the app's chat: Debian's Prosody (apt-get install prosody
# lua-unbound), configured from stubs/prosody/prosody.cfg.lua with the modules beside it.
#
#   stubs/prosody/run.sh [PORT] [BACKEND_PORT]  start in the background on 127.0.0.1:PORT (default
#                                               5222, the server list's XMPP port), asking the
#                                               backend stand-in on BACKEND_PORT (default 18080)
#   stubs/prosody/run.sh stop                   stop the server this script started (pid file)
#
# Everything goes to target/prosody/ under the repo root: prosody.cfg.lua, data/, prosody.log,
# prosody.pid. Its HTTP port for the backend is PROSODY_HTTP_PORT (default 5280).
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT="$ROOT/target/prosody"
PIDFILE="$OUT/run.pid"

ours() {   # is $1 a live prosody process started with our configuration?
    [ -n "${1:-}" ] && kill -0 "$1" 2>/dev/null && tr '\0' ' ' <"/proc/$1/cmdline" 2>/dev/null | grep -q "$OUT/prosody.cfg.lua"
}

stop() {
    local pid
    pid=$(cat "$PIDFILE" 2>/dev/null || true)
    if ours "$pid"; then
        kill "$pid"
        for _ in $(seq 50); do ours "$pid" || break; sleep 0.1; done
        echo "prosody stopped (pid $pid)"
    else
        echo "prosody not running"
    fi
    rm -f "$PIDFILE"
}

case "${1:-}" in
    stop)
        stop
        ;;
    *)
        PORT="${1:-5222}"
        BACKEND_PORT="${2:-18080}"
        HTTP_PORT="${PROSODY_HTTP_PORT:-5280}"
        [[ "$PORT$BACKEND_PORT$HTTP_PORT" =~ ^[0-9]+$ ]] || { echo "usage: $0 [PORT] [BACKEND_PORT] | stop" >&2; exit 2; }
        command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }
        ours "$(cat "$PIDFILE" 2>/dev/null || true)" && stop
        rm -rf "$OUT/data"
        mkdir -p "$OUT/data"
        sed -e "s|@DIR@|$OUT|g" -e "s|@STUBS@|$HERE|g" -e "s|@PORT@|$PORT|g" -e "s|@HTTP_PORT@|$HTTP_PORT|g" \
            -e "s|@BACKEND_PORT@|$BACKEND_PORT|g" -e "s|@LOGLEVEL@|${PROSODY_LOG_LEVEL:-info}|g" \
            "$HERE/prosody.cfg.lua" >"$OUT/prosody.cfg.lua"
        : >"$OUT/prosody.log"
        setsid nohup prosody --config "$OUT/prosody.cfg.lua" -F >"$OUT/console.log" 2>&1 </dev/null &
        echo $! >"$PIDFILE"
        for _ in $(seq 600); do
            if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && (exec 3<>"/dev/tcp/127.0.0.1/$HTTP_PORT") 2>/dev/null; then
                echo "prosody running on 127.0.0.1:$PORT, HTTP $HTTP_PORT (pid $(cat "$PIDFILE"), log $OUT/prosody.log)"
                exit 0
            fi
            kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break   # (not ours: the fork has not yet exec'd the server)
            sleep 0.1
        done
        echo "prosody failed to start; log:" >&2
        cat "$OUT/console.log" "$OUT/prosody.log" >&2
        rm -f "$PIDFILE"
        exit 1
        ;;
esac
