#!/bin/sh
# Ends the LibreOffice that start-oo.sh started for the port given (default 8100), by its process
# id, and waits until it is gone.
port=${1:-8100}
pid=$(cat "oo-$port.pid" 2>/dev/null) || exit 0
rm -f "oo-$port.pid"
# the launcher's child is soffice.bin, the office itself
pids="$pid $(pgrep -P "$pid")"
alive() {
	for p in $pids; do kill -0 "$p" 2>/dev/null && return 0; done
	return 1
}
kill -TERM $pids 2>/dev/null
for i in $(seq 50); do
	alive || exit 0
	sleep 0.2
done
kill -KILL $pids 2>/dev/null
exit 0
