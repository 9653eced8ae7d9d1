#!/usr/bin/env bash
# Stops the management node that osgi-management-node-start.sh started from this home with the
# same key (TERM, then KILL after 10 seconds).
#
#   management-node-kill.sh [-key <id>]
#
# Fails with "No such process" when no management node of that key runs from this home.
set -eu

HOME_DIR="$(cd "$(dirname "$0")/.." && pwd)"
KEY=default
while [ $# -gt 0 ]; do
    case "$1" in
        -key) KEY="$2"; shift 2;;
        *) echo "Unknown argument: $1" >&2; exit 2;;
    esac
done

PIDFILE="$HOME_DIR/run/management-node-$KEY.pid"
PID="$(cat "$PIDFILE" 2>/dev/null || true)"
rm -f "$PIDFILE"
# the pid must still be a java process of this home, not a later process that got the same pid
if [ -z "$PID" ] || ! tr '\0' ' ' < "/proc/$PID/cmdline" 2>/dev/null | grep -q -F -- "$HOME_DIR/monterey.jar"; then
    echo "management-node-kill.sh: management node $KEY: No such process" >&2
    exit 1
fi

kill "$PID"
for i in $(seq 1 50); do
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "Stopped management node $KEY (pid $PID)"
        exit 0
    fi
    sleep 0.2
done
kill -9 "$PID" 2>/dev/null || true
echo "Killed management node $KEY (pid $PID)"
