#!/usr/bin/env bash
# The Doris stand-in (stubs/hosts/src/main/java/stubs/hosts/doris/DorisFront.java): a MySQL-protocol front on
# 127.0.0.1:${DATAGOV_DORIS_PORT:-9030} before the MariaDB of services.sh, run with the JDK's source launcher.
# Usage: doris-front.sh start|stop|status. Idempotent: start leaves a front that answers alone. The log and the
# pid file are in ${DATAGOV_LOCAL_DIR:-/tmp/aixun-datagov-local}.
set -euo pipefail
cd "$(dirname "$0")/../../.."

PORT=${DATAGOV_DORIS_PORT:-9030}
DIR=${DATAGOV_LOCAL_DIR:-/tmp/aixun-datagov-local}
PID_FILE=$DIR/doris-front-$PORT.pid
LOG=$DIR/doris-front-$PORT.log
SOURCE=stubs/hosts/src/main/java/stubs/hosts/doris/DorisFront.java

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

java_bin() {
  if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ]; then echo "$JAVA_HOME/bin/java"; return; fi
  local temurin
  temurin=$(ls -d /usr/lib/jvm/temurin-25* 2>/dev/null | head -1 || true)
  if [ -n "$temurin" ]; then echo "$temurin/bin/java"; else echo java; fi
}

case "${1:-start}" in
  start)
    if listening; then
      echo "doris-front: 127.0.0.1:$PORT already answers"
      exit 0
    fi
    mkdir -p "$DIR"
    DATAGOV_DORIS_PORT=$PORT nohup "$(java_bin)" "$SOURCE" >>"$LOG" 2>&1 </dev/null &
    echo $! >"$PID_FILE"
    for _ in $(seq 1 120); do
      if listening; then
        echo "doris-front: started on 127.0.0.1:$PORT (log $LOG)"
        exit 0
      fi
      if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then break; fi
      sleep 0.5
    done
    echo "doris-front: did not start, see $LOG" >&2
    tail -n 20 "$LOG" >&2 || true
    exit 1
    ;;
  stop)
    if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
      kill "$(cat "$PID_FILE")"
      for _ in $(seq 1 20); do kill -0 "$(cat "$PID_FILE")" 2>/dev/null || break; sleep 0.25; done
      echo "doris-front: stopped"
    else
      echo "doris-front: not started from $PID_FILE"
    fi
    rm -f "$PID_FILE"
    ;;
  status)
    if listening; then echo "doris-front: running on 127.0.0.1:$PORT"; else echo "doris-front: not running"; exit 3; fi
    ;;
  *)
    echo "usage: $0 start|stop|status" >&2
    exit 2
    ;;
esac
