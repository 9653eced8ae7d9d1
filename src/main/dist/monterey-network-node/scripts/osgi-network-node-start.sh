#!/usr/bin/env bash
# Starts a network node from this home in the background, in an OSGi framework with the bundles of
# bundles/ (FrameworkLauncher); the application's bundles are installed from the management node.
#
#   osgi-network-node-start.sh -key <id> '<properties>'
#
# -key names the process for network-node-kill.sh; <properties> is one argument of
# newline-separated key=value node properties. JAVA_OPTS come from conf/env.sh if there, logging
# from conf/logging.properties if there. The node logs to logs/network-node-<key>.log. Fails,
# showing the log's end, if the node stops within its first seconds.
set -eu

HOME_DIR="$(cd "$(dirname "$0")/.." && pwd)"
KEY=
PROPS=
while [ $# -gt 0 ]; do
    case "$1" in
        -key) KEY="$2"; shift 2;;
        -*) echo "Unknown argument: $1" >&2; exit 2;;
        *) PROPS="$1"; shift;;
    esac
done
if [ -z "$KEY" ]; then
    echo "Usage: $0 -key <id> '<properties>'" >&2
    exit 2
fi

JAVA_OPTS=
if [ -f "$HOME_DIR/conf/env.sh" ]; then . "$HOME_DIR/conf/env.sh"; fi
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
SYSPROPS=()
if [ -f "$HOME_DIR/conf/logging.properties" ]; then
    SYSPROPS+=("-Djava.util.logging.config.file=$HOME_DIR/conf/logging.properties")
fi

mkdir -p "$HOME_DIR/logs" "$HOME_DIR/run"
PIDFILE="$HOME_DIR/run/network-node-$KEY.pid"
LOG="$HOME_DIR/logs/network-node-$KEY.log"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "Network node $KEY already running (pid $(cat "$PIDFILE"))" >&2
    exit 1
fi

cd "$HOME_DIR"
nohup "$JAVA" $JAVA_OPTS ${SYSPROPS[@]+"${SYSPROPS[@]}"} -cp "$HOME_DIR/monterey.jar" \
    -Dcom.soltator.monterey.osgi.bundles="$HOME_DIR/bundles" -Dcom.soltator.monterey.osgi.storage="$HOME_DIR/run/osgi-network-node-$KEY" \
    com.soltator.monterey.osgi.FrameworkLauncher com.soltator.monterey.node.runtime.NetworkNodeStarter "$PROPS" \
    > "$LOG" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$PIDFILE"

sleep 2
if ! kill -0 "$PID" 2>/dev/null; then
    rm -f "$PIDFILE"
    echo "Network node $KEY stopped as it started; end of $LOG:" >&2
    tail -n 30 "$LOG" >&2
    exit 1
fi
echo "Started network node $KEY (pid $PID)"
