#!/usr/bin/env bash
# Starts the integration service on this machine with its stand-ins: the local servers (MariaDB, Redis, ...)
# when they are not running, then the app with the `local` profile (the schema loads at start).
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25* | head -1)
export JAVA_HOME
stubs/hosts/bin/services.sh
mvn -B -q -DskipTests install
exec mvn -B -q -pl stubs/hosts spring-boot:run
