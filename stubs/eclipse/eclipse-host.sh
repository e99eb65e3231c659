#!/bin/bash
# Stand-in host (stubs/eclipse): starts the real Eclipse, Debian's 4.26 workbench (org.eclipse.ui.ide.workbench,
# Equinox launcher, /usr/lib/eclipse/plugins), with the project's bundles (006, 008) and the stand-ins' bundles
# (desktop, Mylyn, EGerrit), opened on the TeamForge perspective of the desktop stand-in. Without DISPLAY it
# starts Xvfb on a free display and says which. The launch configuration is written by host-config.py.
#   stubs/eclipse/eclipse-host.sh [--site NAME URL USER PASSWORD] [--bundle JAR_OR_DIR]...
# --site adds (or resets) a TeamForge site in the workspace; --bundle adds a bundle. 009's jar joins when it is built.
# ECLIPSE_HOST_DIR (default stubs/eclipse/target/host) holds configuration/ and workspace/.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if [ ! -d "$here/target/bundles" ]; then
  mvn -B -q -f "$here/pom.xml" package
fi
run="${ECLIPSE_HOST_DIR:-$here/target/host}"
extra=()
workflow="$here/../../009_workflow/target/com.galroto.gerrit.workflow-1.0-SNAPSHOT.jar"
if [ -f "$workflow" ]; then
  extra=(--bundle "$workflow")
fi
python3 "$here/host-config.py" --conf "$run/configuration" --workspace "$run/workspace" "${extra[@]}" "$@"
if [ -z "${DISPLAY:-}" ]; then
  n=90
  while [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
  Xvfb ":$n" -screen 0 1280x1024x24 -nolisten tcp >"$run/xvfb.log" 2>&1 &
  xvfb=$!
  trap 'kill $xvfb' EXIT
  export DISPLAY=":$n"
  sleep 1
  echo "Xvfb on DISPLAY=:$n (screenshot: xwd -root -display :$n | xwdtopnm | pnmtopng > shot.png)"
fi
java -Djava.library.path=/usr/lib/jni -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
  -configuration "$run/configuration" -data "$run/workspace" \
  -pluginCustomization "$run/configuration/plugin_customization.ini" -clean -consoleLog -nosplash
