/*
 * Stand-in for Mylyn's Gerrit connector (org.eclipse.mylyn.gerrit.core): a change as the client
 * fetched it (Gerrit's REST ChangeInfo JSON with the current revision), and its detail in
 * Gerrit's data classes.
 */
package org.eclipse.mylyn.internal.gerrit.core.client;

import com.google.gerrit.common.data.AccountInfo;
import com.google.gerrit.common.data.AccountInfoCache;
import com.google.gerrit.common.data.PatchSetDetail;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Branch;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.reviewdb.client.Patch;
import com.google.gerrit.reviewdb.client.PatchSet;
import com.google.gerrit.reviewdb.client.PatchSetApproval;
import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RevId;
import com.google.gerrit.reviewdb.client.UserIdentity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.internal.gerrit.core.client.compat.ChangeDetailX;

/**
 * Turns one change's REST JSON into Gerrit data objects, building a new detail on each
 * getChangeDetail call. Owner and voters go once each, by account id, into an insertion-ordered
 * map that becomes the account cache; the first sighting sets name and email. Only the current
 * revision is read, so the detail holds one patch set. Files without line counts count zero, and
 * labels without an "all" array or votes without a value are skipped. A missing or JSON-null
 * string member reads as null, and so does its timestamp.
 */
public class GerritChange {

	private final JsonObject json;

	GerritChange(JsonObject json) {
		this.json = json;
	}

	/**
	 * The change, its owner and voters, its current patch set (commit and files) and the votes on
	 * it.
	 */
	public ChangeDetailX getChangeDetail() {
		Map<Account.Id, AccountInfo> accounts = new LinkedHashMap<Account.Id, AccountInfo>();
		Change.Id changeId = new Change.Id(json.get("_number").getAsInt());
		Change change = new Change(new Change.Key(string(json, "change_id")), changeId,
				account(json.getAsJsonObject("owner"), accounts),
				new Branch.NameKey(new Project.NameKey(string(json, "project")), "refs/heads/" + string(json, "branch")),
				GerritClient.parseTimestamp(string(json, "created")));
		change.setTopic(string(json, "topic"));
		change.setStatus(Change.Status.valueOf(string(json, "status")));
		change.setLastUpdatedOn(GerritClient.parseTimestamp(string(json, "updated")));

		JsonObject revision = json.getAsJsonObject("revisions").getAsJsonObject(string(json, "current_revision"));
		PatchSet.Id patchSetId = new PatchSet.Id(changeId, revision.get("_number").getAsInt());
		PatchSet patchSet = new PatchSet(patchSetId);
		patchSet.setRevision(new RevId(string(json, "current_revision")));
		patchSet.setCreatedOn(GerritClient.parseTimestamp(string(revision, "created")));

		JsonObject commit = revision.getAsJsonObject("commit");
		PatchSetInfo info = new PatchSetInfo(patchSetId);
		info.setSubject(string(commit, "subject"));
		info.setMessage(string(commit, "message"));
		info.setAuthor(identity(commit.getAsJsonObject("author")));
		info.setCommitter(identity(commit.getAsJsonObject("committer")));
		info.setRevId(string(json, "current_revision"));

		List<Patch> patches = new ArrayList<Patch>();
		if (revision.has("files")) {
			for (Map.Entry<String, JsonElement> file : revision.getAsJsonObject("files").entrySet()) {
				JsonObject counts = file.getValue().getAsJsonObject();
				Patch patch = new Patch(new Patch.Key(patchSetId, file.getKey()));
				patch.setInsertions(counts.has("lines_inserted") ? counts.get("lines_inserted").getAsInt() : 0);
				patch.setDeletions(counts.has("lines_deleted") ? counts.get("lines_deleted").getAsInt() : 0);
				patches.add(patch);
			}
		}
		PatchSetDetail patchSetDetail = new PatchSetDetail();
		patchSetDetail.setPatchSet(patchSet);
		patchSetDetail.setInfo(info);
		patchSetDetail.setPatches(patches);
		patchSetDetail.setProject(change.getProject());

		List<PatchSetApproval> approvals = new ArrayList<PatchSetApproval>();
		if (json.has("labels")) {
			for (Map.Entry<String, JsonElement> label : json.getAsJsonObject("labels").entrySet()) {
				JsonObject labelInfo = label.getValue().getAsJsonObject();
				if (!labelInfo.has("all")) {
					continue;
				}
				for (JsonElement vote : labelInfo.getAsJsonArray("all")) {
					JsonObject voter = vote.getAsJsonObject();
					if (voter.has("value")) {
						approvals.add(new PatchSetApproval(new PatchSetApproval.Key(patchSetId, account(voter, accounts),
								new PatchSetApproval.LabelId(label.getKey())), voter.get("value").getAsShort(),
								GerritClient.parseTimestamp(string(voter, "date"))));
					}
				}
			}
		}

		ChangeDetailX detail = new ChangeDetailX();
		detail.setChange(change);
		detail.setAccounts(new AccountInfoCache(accounts.values()));
		detail.setPatchSets(Collections.singletonList(patchSet));
		detail.setCurrentPatchSetId(patchSetId);
		detail.setCurrentPatchSetDetail(patchSetDetail);
		detail.setApprovals(approvals);
		return detail;
	}

	private static Account.Id account(JsonObject account, Map<Account.Id, AccountInfo> accounts) {
		Account.Id id = new Account.Id(account.get("_account_id").getAsInt());
		if (!accounts.containsKey(id)) {
			AccountInfo info = new AccountInfo(id);
			info.setFullName(string(account, "name"));
			info.setPreferredEmail(string(account, "email"));
			accounts.put(id, info);
		}
		return id;
	}

	private static UserIdentity identity(JsonObject person) {
		UserIdentity identity = new UserIdentity();
		identity.setName(string(person, "name"));
		identity.setEmail(string(person, "email"));
		identity.setDate(GerritClient.parseTimestamp(string(person, "date")));
		if (person.has("tz")) {
			identity.setTimeZone(person.get("tz").getAsInt());
		}
		return identity;
	}

	private static String string(JsonObject object, String member) {
		JsonElement value = object == null ? null : object.get(member);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

}
