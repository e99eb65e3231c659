/*
 * A REST read view that suggests notification transport names for a project, matched against a
 * query. args4j sets the query from the --query or -q option before apply runs. A missing or empty
 * query returns an empty list without asking any suggester. Otherwise the suggestions from every
 * registered suggester are joined together.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestReadView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;

import java.util.Collections;

import org.kohsuke.args4j.Option;

public class GetNotificationSuggestion implements RestReadView<ProjectResource> {
    private final NotificationConfigControl control;

    private String query;

    @Option(name = "--query", aliases = "-q", metaVar = "QUERY", usage = "match reviewers query")
    public void setQuery(String q) {
        this.query = q;
    }

    @Inject
    GetNotificationSuggestion(NotificationConfigControl control) {
        this.control = control;
    }

    @Override
    public Iterable<NotificationTransportNameSuggester.Suggestion> apply(ProjectResource resource) throws AuthException,
            BadRequestException, ResourceConflictException, Exception {
        if (Strings.isNullOrEmpty(query)) {
            return Collections.emptyList();
        }

        // Copying into a list evaluates the lazy concatenation now, so each suggester is called
        // once during this request.
        return Lists.newArrayList(control.suggest(resource, query));
    }

}
