#!/bin/bash
# Example for the review-rules plug-in (009_workflow) in the Eclipse host: fills the Gerrit host with what
# teamforge-data.json points at: the project rules with two changes (one with Code-Review +2), and the
# TF-Projects project whose refs/meta/config holds the access-right mappings (TeamForgeGerritMappings.xml,
# 003_com's default ones), both owned by the administrators. Gerrit's REST API as the administrator of stubs/gerrit (admin / secret).
#   009_workflow/example/seed-gerrit.sh [GERRIT_URL]      (default http://127.0.0.1:18080)
set -euo pipefail
gerrit="${1:-http://127.0.0.1:18080}"
rest() { # METHOD PATH [JSON]: prints the JSON answer without Gerrit's ")]}'" line
  curl -sf -u admin:secret -X "$1" -H 'Content-Type: application/json' ${3:+-d "$3"} "$gerrit/a/$2" | tail -n +2
}
change() { # PROJECT SUBJECT: prints the new change's number
  rest POST changes/ "{\"project\":\"$1\",\"branch\":\"master\",\"subject\":\"$2\"}" \
    | python3 -c 'import json,sys; print(json.load(sys.stdin)["_number"])'
}
for project in rules TF-Projects; do
  # review rules and mappings live in refs/meta/config, which only project owners may push to
  rest PUT "projects/$project" '{"create_empty_commit":true,"owners":["Administrators"]}' >/dev/null
done
# the editor commits with the machine's Git identity: let the administrators push commits of any author
admins=$(rest GET groups/Administrators | python3 -c 'import json,sys; print(json.load(sys.stdin)["id"])')
forge="{\"rules\":{\"$admins\":{\"action\":\"ALLOW\"}}}"
rest POST projects/All-Projects/access \
  "{\"add\":{\"refs/*\":{\"permissions\":{\"forgeAuthor\":$forge,\"forgeCommitter\":$forge}}}}" >/dev/null
reviewed=$(change rules "Fix 42 in the parser")
rest POST "changes/$reviewed/revisions/current/review" '{"labels":{"Code-Review":2}}' >/dev/null
change rules "Tidy up" >/dev/null
# the access-right mappings (the default ones of 003_com) in TF-Projects' refs/meta/config
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
auth="${gerrit/:\/\//://admin:secret@}/a/TF-Projects"
git -C "$work" init -q
git -C "$work" fetch -q "$auth" refs/meta/config
git -C "$work" checkout -q FETCH_HEAD
cp "$(dirname "$0")/../../003_com/src/main/resources/com/galroto/gerrit/TeamForgeGerritMappings.xml" "$work/"
git -C "$work" add TeamForgeGerritMappings.xml
git -C "$work" -c user.name=Administrator -c user.email=admin@example.com commit -q -m "Access right mappings"
git -C "$work" push -q "$auth" HEAD:refs/meta/config
echo "seeded $gerrit"
