#!/usr/bin/env bash
# Starts a throwaway OpenSSH server for the tests that deploy over ssh: Debian's openssh-server,
# listening on 127.0.0.1 only, at a free port, with key login for root and no passwords.
#
# Everything lives in $MONTEREY_SSHD_DIR (default /tmp/monterey-sshd):
#   port          the port it listens on
#   id_ed25519    the client key made for the run (its .pub is the only authorized key)
#   sshd.pid      the server's process id; stop it with: kill "$(cat /tmp/monterey-sshd/sshd.pid)"
#   sshd.log      the server's log
# The tests read that folder and skip when there is no server. The server's host key goes into
# ~/.ssh/known_hosts. Running it again while the server runs changes nothing else.
set -euo pipefail

dir="${MONTEREY_SSHD_DIR:-/tmp/monterey-sshd}"

if [ ! -x /usr/sbin/sshd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends openssh-server
fi

mkdir -p "$dir" /run/sshd
chmod 700 "$dir"

# The SSH deployment checks host keys: put this server's key in the known_hosts that ssh reads.
trust_host_key() {
    mkdir -p ~/.ssh
    chmod 700 ~/.ssh
    ssh-keygen -q -R "[127.0.0.1]:$1" >/dev/null 2>&1 || true
    echo "[127.0.0.1]:$1 $(cat "$dir/ssh_host_ed25519_key.pub")" >> ~/.ssh/known_hosts
}

if [ -f "$dir/sshd.pid" ] && kill -0 "$(cat "$dir/sshd.pid")" 2>/dev/null; then
    trust_host_key "$(cat "$dir/port")"
    echo "sshd already running on 127.0.0.1:$(cat "$dir/port") (pid $(cat "$dir/sshd.pid"))"
    exit 0
fi

[ -f "$dir/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -C monterey-test-host -f "$dir/ssh_host_ed25519_key"
[ -f "$dir/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -C monterey-test-client -f "$dir/id_ed25519"
cp "$dir/id_ed25519.pub" "$dir/authorized_keys"
chmod 600 "$dir/authorized_keys" "$dir/id_ed25519" "$dir/ssh_host_ed25519_key"

# the first port from 2222 on that nothing answers on
port=
for p in $(seq 2222 2422); do
    if ! (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then
        port=$p
        break
    fi
done
[ -n "$port" ] || { echo "no free port for sshd" >&2; exit 1; }

cat > "$dir/sshd_config" <<EOF
Port $port
ListenAddress 127.0.0.1
HostKey $dir/ssh_host_ed25519_key
PidFile $dir/sshd.pid
AuthorizedKeysFile $dir/authorized_keys
PermitRootLogin prohibit-password
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
Subsystem sftp internal-sftp
EOF

/usr/sbin/sshd -t -f "$dir/sshd_config"
/usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
echo "$port" > "$dir/port"
trust_host_key "$port"

# wait until it takes a login
for i in $(seq 1 50); do
    if ssh -i "$dir/id_ed25519" -p "$port" -o BatchMode=yes -o StrictHostKeyChecking=no \
            -o UserKnownHostsFile=/dev/null -o LogLevel=ERROR root@127.0.0.1 true 2>/dev/null; then
        echo "sshd running on 127.0.0.1:$port (pid $(cat "$dir/sshd.pid")), key $dir/id_ed25519"
        exit 0
    fi
    sleep 0.2
done
echo "sshd on 127.0.0.1:$port does not take a login; see $dir/sshd.log" >&2
exit 1
