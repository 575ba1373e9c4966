#!/bin/bash
# Several devices (NOTES.md): runs one JUnit test class on COUNT devices at once. Each device is one JVM, the app
# under Robolectric, in its own network namespace with loopback up and one interface named wlan0 on a link that only
# these devices share (a bridge in a hub namespace); device i has the address 10.213.47.<i+1>/24, which exists only
# there. Needs root and iproute2. Run it from the project folder (Robolectric reads its paths from there).
#
# Usage: CLASSPATH=<test class path> scripts/devices.sh COUNT TEST_CLASS [SECONDS [DIR]]
#   Each JVM gets -Ddevice.index=<0..COUNT-1> -Ddevice.count=COUNT -Ddevices.dir=DIR (a scratch folder they share)
#   and -Ddevices.addresses=<every device's address, comma-separated>. DIR/device-<i>.log holds the output of device
#   i and DIR/device-<i>.rc its exit code (124: stopped at the time limit of SECONDS, default 120). The script exits
#   with 0 when every device passed; the namespaces are removed at the end.
N=$1; CLASS=$2; LIMIT=${3:-120}; DIR=${4:-$(mktemp -d)}
NET=10.213.47
ID=dev$$
mkdir -p "$DIR"

cleanup() {
  for ((i = 0; i < N; i++)); do
    pids=$(ip netns pids $ID-$i 2>/dev/null); [ -n "$pids" ] && kill -9 $pids
    ip netns del $ID-$i 2>/dev/null
  done
  ip netns del $ID-hub 2>/dev/null
}
trap cleanup EXIT
trap 'exit 143' TERM INT

set -e
ip netns add $ID-hub
ip -n $ID-hub link add br0 type bridge
ip -n $ID-hub link set br0 up
ADDRESSES=
for ((i = 0; i < N; i++)); do
  ip netns add $ID-$i
  ip -n $ID-hub link add port$i type veth peer name wlan0 netns $ID-$i
  ip -n $ID-hub link set port$i master br0 up
  ip -n $ID-$i addr add $NET.$((i + 1))/24 dev wlan0
  ip -n $ID-$i link set wlan0 up
  ip -n $ID-$i link set lo up
  ADDRESSES=$ADDRESSES${ADDRESSES:+,}$NET.$((i + 1))
done
set +e

for ((i = 0; i < N; i++)); do
  ( timeout -k 5 $LIMIT ip netns exec $ID-$i ${JAVA:-java} -Drobolectric.usePreinstrumentedJars=false \
      -Djdk.net.hosts.file=src/test/resources/hosts --add-opens java.base/java.io=ALL-UNNAMED $DEVICE_JAVA_OPTS \
      -Ddevice.index=$i -Ddevice.count=$N -Ddevices.dir="$DIR" -Ddevices.addresses=$ADDRESSES \
      org.junit.runner.JUnitCore $CLASS > "$DIR/device-$i.log" 2>&1
    echo $? > "$DIR/device-$i.rc" ) &
done
wait

rc=0
for ((i = 0; i < N; i++)); do
  r=$(cat "$DIR/device-$i.rc")
  echo "device $i: exit $r, output in $DIR/device-$i.log"
  [ "$r" = 0 ] || rc=1
done
exit $rc
