#!/usr/bin/env bash
# Runs the real HiveServer2 4.0.1 (jars from Maven Central, fetched once by ../hive/pom.xml) on 127.0.0.1 as the local
# Hive host: embedded Derby metastore, file:/// warehouse (and hdfs://datagov/warehouse, a viewfs mount of a local
# folder), local MapReduce inside the server JVM.
# Usage: hive-server.sh start|stop|status. `start` does nothing when the port already answers.
set -euo pipefail

PORT=${DATAGOV_HIVE_PORT:-10000}
DIR=${DATAGOV_LOCAL_DIR:-/tmp/aixun-datagov-local}/hive
POM=$(cd "$(dirname "$0")/../hive" && pwd)/pom.xml

up() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

case "${1:-start}" in
status)
  if up; then echo "hive: HiveServer2 on 127.0.0.1:$PORT"; else echo "hive: not running on 127.0.0.1:$PORT"; exit 1; fi ;;
stop)
  if [ -f "$DIR/hs2.pid" ]; then
    pid=$(cat "$DIR/hs2.pid")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    rm -f "$DIR/hs2.pid"
  fi ;;
start)
  if up; then echo "hive: HiveServer2 on 127.0.0.1:$PORT"; exit 0; fi
  mkdir -p "$DIR/conf" "$DIR/logs" "$DIR/tmp" "$DIR/hdfs-warehouse"
  if [ ! -f "$DIR/lib/.fetched" ]; then
    JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)} \
      mvn -B -q -f "$POM" -Dhive.dir="$DIR" generate-resources
    touch "$DIR/lib/.fetched"
  fi
  # Java 17: Hadoop 3.3 calls Subject.getSubject, which Java 24+ refuses.
  JAVA=$(compgen -G '/usr/lib/jvm/*-17*/bin/java' | head -1) || { echo "hive: no Java 17 under /usr/lib/jvm" >&2; exit 1; }
  if [ ! -d "$DIR/metastore_db" ]; then
    "$JAVA" -Dderby.system.home="$DIR" -Dij.database="jdbc:derby:;databaseName=$DIR/metastore_db;create=true" \
      -cp "$DIR/lib/*" org.apache.derby.tools.ij "$DIR/schema/hive-schema-4.0.0.derby.sql" >"$DIR/logs/schema.log"
    if grep -Eq '^(IJ )?ERROR' "$DIR/logs/schema.log"; then
      rm -rf "$DIR/metastore_db"; echo "hive: metastore schema failed, see $DIR/logs/schema.log" >&2; exit 1
    fi
  fi
  {
    echo '<configuration>'
    while IFS='=' read -r name value; do
      echo "  <property><name>$name</name><value>$value</value></property>"
    done <<EOF
javax.jdo.option.ConnectionURL=jdbc:derby:;databaseName=$DIR/metastore_db;create=true
javax.jdo.option.ConnectionDriverName=org.apache.derby.jdbc.EmbeddedDriver
hive.metastore.uris=
hive.metastore.schema.verification=true
hive.metastore.warehouse.dir=file://$DIR/warehouse
hive.metastore.warehouse.external.dir=file://$DIR/external
metastore.metadata.transformer.class=&#32;
fs.defaultFS=file:///
fs.hdfs.impl=org.apache.hadoop.fs.viewfs.ViewFileSystemOverloadScheme
fs.viewfs.overload.scheme.target.hdfs.impl=org.apache.hadoop.hdfs.DistributedFileSystem
fs.viewfs.mounttable.datagov.link./warehouse=file://$DIR/hdfs-warehouse
hadoop.tmp.dir=$DIR/tmp/hadoop
hive.exec.scratchdir=$DIR/tmp/scratch
hive.exec.local.scratchdir=$DIR/tmp/local
hive.execution.engine=mr
mapreduce.framework.name=local
hive.exec.submitviachild=false
hive.exec.submit.local.task.via.child=false
hive.server2.transport.mode=binary
hive.server2.thrift.bind.host=127.0.0.1
hive.server2.thrift.port=$PORT
hive.server2.webui.port=0
hive.server2.authentication=NONE
hive.server2.enable.doAs=false
hive.server2.metrics.enabled=false
hive.server2.tez.initialize.default.sessions=false
hive.support.concurrency=false
hive.txn.manager=org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager
hive.stats.autogather=false
hive.stats.column.autogather=false
hive.query.results.cache.enabled=false
hive.compactor.initiator.on=false
hive.compactor.worker.threads=0
EOF
    echo '</configuration>'
  } >"$DIR/conf/hive-site.xml"
  opens=(--add-opens=java.sql/java.sql=ALL-UNNAMED)
  for p in java.lang java.lang.reflect java.lang.invoke java.util java.util.concurrent java.util.concurrent.atomic \
      java.util.regex java.io java.net java.nio java.text java.time sun.nio.ch sun.nio.cs sun.security.action \
      sun.util.calendar jdk.internal.misc jdk.internal.ref; do
    opens+=(--add-opens=java.base/$p=ALL-UNNAMED)
  done
  nohup "$JAVA" -Xmx2g "${opens[@]}" -Dio.netty.tryReflectionSetAccessible=true \
    -Dhive.root.logger=DRFA -Dhive.log.level=INFO -Dhive.log.dir="$DIR/logs" -Dhive.log.file=hs2.log \
    -Dderby.system.home="$DIR" -Djava.io.tmpdir="$DIR/tmp" -Dhadoop.home.dir="$DIR" \
    -cp "$DIR/conf:$DIR/lib/hive-exec-4.0.1.jar:$DIR/lib/*" org.apache.hive.service.server.HiveServer2 \
    >"$DIR/logs/hs2.out" 2>&1 </dev/null &
  echo $! >"$DIR/hs2.pid"
  for _ in $(seq 1 90); do
    if up; then echo "hive: HiveServer2 on 127.0.0.1:$PORT (files and logs in $DIR)"; exit 0; fi
    kill -0 "$(cat "$DIR/hs2.pid")" 2>/dev/null || break
    sleep 1
  done
  echo "hive: HiveServer2 did not answer on 127.0.0.1:$PORT; see $DIR/logs/hs2.log and hs2.out" >&2
  exit 1 ;;
*)
  echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
