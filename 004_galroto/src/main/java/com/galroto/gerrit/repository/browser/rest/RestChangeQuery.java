package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Change;
import com.google.common.base.Strings;
import com.google.gerrit.extensions.client.ListChangesOption;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.restapi.TopLevelResource;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.query.change.QueryChanges;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Change queries of the REST API, run through Gerrit's change query as the current user, so only
 * changes that user may see come back.
 */
public class RestChangeQuery {

    /** Relations asked for by {@link #queryRelated}. */
    public static final int CONFLICTS_WITH = 0;
    public static final int CHERRY_PICKS = 1;
    public static final int SAME_TOPIC = 2;

    /** A TeamForge project stands in Gerrit as the group "TF-Projects/<project>"; its changes are those visible to it. */
    static final String TEAMFORGE_PROJECT_GROUP = "TF-Projects/";

    private static final EnumSet<ListChangesOption> LIST_OPTIONS = EnumSet.of(
            ListChangesOption.DETAILED_ACCOUNTS, ListChangesOption.CURRENT_REVISION,
            ListChangesOption.CURRENT_COMMIT, ListChangesOption.SUBMITTABLE);

    private final Provider<QueryChanges> queryChanges;

    @Inject
    RestChangeQuery(final Provider<QueryChanges> queryChanges) {
        this.queryChanges = queryChanges;
    }

    /**
     * The query string for the list filters; empty filters add nothing. The free query, when
     * given, is kept as is and the filters are added to it. The status defaults to open unless a
     * query or a change id is given; "all" adds no status term.
     */
    public static String getChangesQuery(final String changeId, final String query,
            final String gerritProject, final String teamForgeProject, final String status,
            final String sourceBranch, final String targetBranch, final String pullRequestsOnly) {
        List<String> terms = new ArrayList<>();
        if (!Strings.isNullOrEmpty(query)) {
            terms.add("(" + query + ")");
        }
        if (!Strings.isNullOrEmpty(changeId)) {
            terms.add("change:" + changeId);
        }
        if (!Strings.isNullOrEmpty(gerritProject)) {
            terms.add("project:" + quote(gerritProject));
        }
        if (!Strings.isNullOrEmpty(teamForgeProject)) {
            terms.add("visibleto:" + quote(TEAMFORGE_PROJECT_GROUP + teamForgeProject));
        }
        if (Strings.isNullOrEmpty(status) && Strings.isNullOrEmpty(query)
                && Strings.isNullOrEmpty(changeId)) {
            terms.add("status:open");
        } else if (!Strings.isNullOrEmpty(status) && !"all".equals(status)) {
            terms.add("status:" + status);
        }
        if (!Strings.isNullOrEmpty(targetBranch)) {
            terms.add("branch:" + quote(targetBranch));
        }
        if (!Strings.isNullOrEmpty(sourceBranch)) {
            terms.add("message:" + quote(ChangeUtilities.PULL_REQUEST_FOR + ": "
                    + RefNames.fullName(sourceBranch)));
        } else if ("1".equals(pullRequestsOnly)) {
            terms.add("message:" + quote(ChangeUtilities.PULL_REQUEST_FOR));
        }
        StringBuilder sb = new StringBuilder();
        for (String term : terms) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(term);
        }
        return sb.toString();
    }

    /**
     * Runs the query. start and limit may be empty, for the first page and the server's limit.
     */
    public List<ChangeInfo> query(final String query, final boolean includeMessages,
            final boolean includeAllRevisions, final boolean includeFiles, final String start,
            final String limit) throws Exception {
        EnumSet<ListChangesOption> options = EnumSet.copyOf(LIST_OPTIONS);
        if (includeMessages) {
            options.add(ListChangesOption.MESSAGES);
        }
        if (includeAllRevisions) {
            options.add(ListChangesOption.ALL_REVISIONS);
            options.add(ListChangesOption.ALL_COMMITS);
        }
        if (includeFiles) {
            options.add(ListChangesOption.CURRENT_FILES);
        }
        QueryChanges queryChanges = this.queryChanges.get();
        queryChanges.addQuery(query);
        for (ListChangesOption option : options) {
            queryChanges.addOption(option);
        }
        if (!Strings.isNullOrEmpty(start)) {
            queryChanges.setStart(Integer.parseInt(start));
        }
        if (!Strings.isNullOrEmpty(limit)) {
            queryChanges.setLimit(Integer.parseInt(limit));
        }
        @SuppressWarnings("unchecked")
        List<ChangeInfo> result = (List<ChangeInfo>) queryChanges.apply(TopLevelResource.INSTANCE);
        return result;
    }

    /**
     * The change with all its patch sets. The id is a change number, a Change-Id, or a
     * "project~branch~Change-Id" triplet.
     */
    public List<ChangeInfo> queryChangeById(final String changeId) throws Exception {
        String[] triplet = changeId.split("~");
        String query;
        if (triplet.length == 3) {
            query = "project:" + quote(triplet[0]) + " branch:" + quote(triplet[1]) + " change:"
                    + triplet[2];
        } else {
            query = "change:" + changeId;
        }
        return query(query, false, true, false, null, null);
    }

    /**
     * Open changes related to the change: those its merge would conflict with, cherry-picks of it
     * to other branches (same Change-Id), or those on the same topic.
     */
    public List<ChangeInfo> queryRelated(final Change change, final int relation) throws Exception {
        String self = " -change:" + change.getNumber() + " status:open";
        String query;
        switch (relation) {
            case CONFLICTS_WITH:
                query = "conflicts:" + change.getNumber() + self;
                break;
            case CHERRY_PICKS:
                query = "change:" + change.getChangeId() + " project:" + quote(change.getProject())
                        + self;
                break;
            case SAME_TOPIC:
                if (Strings.isNullOrEmpty(change.getTopic())) {
                    return new ArrayList<>();
                }
                query = "topic:" + quote(change.getTopic()) + self;
                break;
            default:
                throw new IllegalArgumentException("Unknown relation " + relation);
        }
        return query(query, false, false, false, null, null);
    }

    private static String quote(final String value) {
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }
}
