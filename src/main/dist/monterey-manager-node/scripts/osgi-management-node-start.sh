#!/usr/bin/env bash
# Starts a management node from this home in the background, in an OSGi framework with the bundles
# of bundles/ (FrameworkLauncher), and waits until its web API is up.
#
#   osgi-management-node-start.sh [-key <id>] [-address <host>] [-port <port>] [-networkId <id>] [-webConfig <file>]
#
# -key names the process for management-node-kill.sh (default: "default"); -address is the host
# the node advertises and serves its web API on, -port its node socket port (0: any free one).
# Configuration comes from conf/ (web.conf, web-users.conf, management.conf; logging.properties
# if there; JAVA_OPTS from env.sh if there). The node logs to logs/management-node-<key>.log.
# Prints the line "started web server, on <url>" once the web API is up; fails, showing the
# log's end, if the node stops or is not up within START_TIMEOUT seconds (default 120).
set -eu

HOME_DIR="$(cd "$(dirname "$0")/.." && pwd)"
KEY=default
ADDRESS=
PORT=0
NETWORK_ID=
WEB_CONFIG=
while [ $# -gt 0 ]; do
    case "$1" in
        -key) KEY="$2"; shift 2;;
        -address) ADDRESS="$2"; shift 2;;
        -port) PORT="$2"; shift 2;;
        -networkId) NETWORK_ID="$2"; shift 2;;
        -webConfig) WEB_CONFIG="$2"; shift 2;;
        *) echo "Unknown argument: $1" >&2; exit 2;;
    esac
done

JAVA_OPTS=
if [ -f "$HOME_DIR/conf/env.sh" ]; then . "$HOME_DIR/conf/env.sh"; fi
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
START_TIMEOUT="${START_TIMEOUT:-120}"

SYSPROPS=()
ARGS=("confdir=$HOME_DIR/conf")
if [ -n "$WEB_CONFIG" ]; then ARGS+=("webConfig=$WEB_CONFIG"); fi
if [ -n "$NETWORK_ID" ]; then ARGS+=("networkId=$NETWORK_ID"); fi
if [ -n "$ADDRESS" ]; then
    ARGS+=("preferredSocketAddress=$ADDRESS:$PORT")
    SYSPROPS+=("-Dcom.soltator.monterey.hostname=$ADDRESS")
fi
if [ -f "$HOME_DIR/conf/logging.properties" ]; then
    SYSPROPS+=("-Djava.util.logging.config.file=$HOME_DIR/conf/logging.properties")
fi

mkdir -p "$HOME_DIR/logs" "$HOME_DIR/run"
PIDFILE="$HOME_DIR/run/management-node-$KEY.pid"
LOG="$HOME_DIR/logs/management-node-$KEY.log"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "Management node $KEY already running (pid $(cat "$PIDFILE"))" >&2
    exit 1
fi

cd "$HOME_DIR"
# ${SYSPROPS[@]+...} because bash before 4.4 calls an empty array unbound under set -u
nohup "$JAVA" $JAVA_OPTS ${SYSPROPS[@]+"${SYSPROPS[@]}"} -cp "$HOME_DIR/monterey.jar" \
    -Dcom.soltator.monterey.osgi.bundles="$HOME_DIR/bundles" -Dcom.soltator.monterey.osgi.storage="$HOME_DIR/run/osgi-management-node-$KEY" \
    com.soltator.monterey.osgi.FrameworkLauncher com.soltator.monterey.network.control.main.ManagementNodeStarter "${ARGS[@]}" \
    > "$LOG" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$PIDFILE"

for i in $(seq 1 $((START_TIMEOUT * 5))); do
    LINE="$(grep -m1 -o "started web server, on .*" "$LOG" || true)"
    if [ -n "$LINE" ]; then
        echo "$LINE"
        exit 0
    fi
    if ! kill -0 "$PID" 2>/dev/null; then
        rm -f "$PIDFILE"
        echo "Management node $KEY stopped before its web server started; end of $LOG:" >&2
        tail -n 30 "$LOG" >&2
        exit 1
    fi
    sleep 0.2
done
echo "Management node $KEY (pid $PID) has not started its web server within ${START_TIMEOUT}s; end of $LOG:" >&2
tail -n 30 "$LOG" >&2
exit 1
