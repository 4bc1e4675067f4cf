#!/usr/bin/env bash
# The real KDC for trying and testing: MIT Kerberos from Debian, realm EXAMPLE.COM, made afresh
# in .kdc/ and listening on 127.0.0.1 only, on the port that krb5.conf names.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/krb5kdc ]
then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y krb5-kdc krb5-admin-server
fi
export PATH="$PATH:/usr/sbin"
dir="$PWD/.kdc"
if [ -f "$dir/kdc.pid" ]
then
    kill "$(cat "$dir/kdc.pid")" 2> /dev/null || true
    sleep 1
fi
rm -rf "$dir"
mkdir -p "$dir"
cat > "$dir/kdc.conf" <<CONF
[realms]
    EXAMPLE.COM = {
        database_name = $dir/principal
        key_stash_file = $dir/stash
        kdc_listen = 127.0.0.1:61088
        kdc_tcp_listen = 127.0.0.1:61088
    }
[logging]
    kdc = FILE:$dir/kdc.log
CONF
export KRB5_CONFIG="$PWD/krb5.conf" KRB5_KDC_PROFILE="$dir/kdc.conf"
kdb5_util create -r EXAMPLE.COM -s -P master-secret > /dev/null
kadmin.local -q "addprinc -pw secret1 user1" > /dev/null
kadmin.local -q "addprinc -pw secret2 user2" > /dev/null
kadmin.local -q "addprinc -randkey HTTP/localhost" > /dev/null
kadmin.local -q "addprinc -randkey HTTP/backend" > /dev/null
# -norandkey keeps user1's password working beside its keytab.
kadmin.local -q "ktadd -norandkey -k $dir/client.keytab user1" > /dev/null
kadmin.local -q "ktadd -k $dir/server.keytab HTTP/localhost" > /dev/null
kadmin.local -q "ktadd -k $dir/backend.keytab HTTP/backend" > /dev/null
krb5kdc -r EXAMPLE.COM -P "$dir/kdc.pid"
echo "KDC for EXAMPLE.COM on 127.0.0.1:61088"
