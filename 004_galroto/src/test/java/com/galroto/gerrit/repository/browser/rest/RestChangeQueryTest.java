/*
 * Pins the search string that RestChangeQuery.getChangesQuery builds from its filter arguments.
 * With no filter, the query lists open changes only. A free query is wrapped in parentheses and
 * followed by the project, visibility, status and branch terms in that order. A pull-request flag
 * adds a message search for the footer, narrowed to a branch ref when one is given.
 */
package com.galroto.gerrit.repository.browser.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestChangeQueryTest {

    @Test
    public void noFilterListsOpenChanges() {
        // An empty free query adds nothing, and status defaults to open.
        assertEquals("status:open",
                RestChangeQuery.getChangesQuery(null, "", null, null, null, null, null, null));
    }

    @Test
    public void filtersAreJoinedToTheFreeQuery() {
        // The id proj1001 is prefixed into a visibleto group name, and "merged" takes the place of
        // the default open status.
        assertEquals("(owner:self) project:\"demo\" visibleto:\"TF-Projects/proj1001\" status:merged"
                + " branch:\"master\"",
                RestChangeQuery.getChangesQuery(null, "owner:self", "demo", "proj1001", "merged",
                        null, "master", null));
    }

    @Test
    public void pullRequestsAreFoundByTheirFooter() {
        assertEquals("status:open message:\"Pull-Request-For\"",
                RestChangeQuery.getChangesQuery(null, null, null, null, null, null, null, "1"));
        // The source branch name "feature" is expanded to refs/heads/feature inside the footer
        // search.
        assertEquals("status:open message:\"Pull-Request-For: refs/heads/feature\"",
                RestChangeQuery.getChangesQuery(null, null, null, null, null, "feature", null, "1"));
        // The flag "false" adds no footer term.
        assertEquals("status:open",
                RestChangeQuery.getChangesQuery(null, null, null, null, null, null, null, "false"));
    }
}
