#!/bin/bash
# Example for the Eclipse host (stubs/eclipse): fills the Gerrit host with what the example TeamForge data
# (teamforge-data.json) points at: projects demo and docs, and changes in each state (open, merged, abandoned,
# a pull request). Gerrit's REST API as the administrator of stubs/gerrit (admin / secret).
#   stubs/eclipse/example/seed-gerrit.sh [GERRIT_URL]      (default http://127.0.0.1:8080)
set -euo pipefail
gerrit="${1:-http://127.0.0.1:8080}"
rest() { # METHOD PATH [JSON]: prints the JSON answer without Gerrit's ")]}'" line
  curl -sf -u admin:secret -X "$1" -H 'Content-Type: application/json' ${3:+-d "$3"} "$gerrit/a/$2" | tail -n +2
}
change() { # PROJECT SUBJECT: prints the new change's number
  rest POST changes/ "{\"project\":\"$1\",\"branch\":\"master\",\"subject\":\"$2\"}" \
    | python3 -c 'import json,sys; print(json.load(sys.stdin)["_number"])'
}
for project in demo docs; do
  rest PUT "projects/$project" '{"create_empty_commit":true}' >/dev/null
done
change demo "Add the feature switch" >/dev/null
merged=$(change demo "Fix the build script")
rest POST "changes/$merged/revisions/current/review" '{"labels":{"Code-Review":2}}' >/dev/null
rest POST "changes/$merged/submit" '{}' >/dev/null
abandoned=$(change demo "Drop the old importer")
rest POST "changes/$abandoned/abandon" '{}' >/dev/null
change demo "Pull-Request-For: feature-x" >/dev/null
change docs "Document the setup" >/dev/null
echo "seeded $gerrit"
