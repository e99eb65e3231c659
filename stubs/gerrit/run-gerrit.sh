#!/bin/bash
# Starts the real Gerrit 2.14 (held in com.google.gerrit:gerrit-acceptance-framework:2.14) through the launcher
# com.galroto.gerrit.host.GerritHost: a site under stubs/gerrit/target/gerrit-site (GERRIT_SITE), listening on
# 127.0.0.1 only, HTTP on GERRIT_HTTP_PORT (8080) and SSH on GERRIT_SSH_PORT (29418; -1 turns sshd off).
# Arguments go on to the launcher:
#   --plugin JAR          copy a plug-in jar into plugins/ (repeatable)
#   --set KEY=VALUE       a gerrit.config setting, KEY is section.name or section.subsection.name (repeatable)
#   --secure-store JAR CLASS  copy a secure store jar into lib/ and name its class in gerrit.secureStoreClass
#   --fresh               delete the site first
#   --http-port N, --ssh-port N
# A new site gets the administrator admin (HTTP password secret; SSH key in SITE/host/admin-home/.ssh/id_rsa).
# Runs in the foreground until Ctrl-C; Gerrit's log is SITE/logs/error_log, its console output SITE/host/daemon.out.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
jar="$here/target/gerrit-host-1.0-SNAPSHOT.jar"
if [ ! -f "$jar" ]; then
  mvn -B -q -f "$here/pom.xml" package
fi
exec java -cp "$jar" com.galroto.gerrit.host.GerritHost \
  --site "${GERRIT_SITE:-$here/target/gerrit-site}" \
  --http-port "${GERRIT_HTTP_PORT:-8080}" --ssh-port "${GERRIT_SSH_PORT:-29418}" "$@"
