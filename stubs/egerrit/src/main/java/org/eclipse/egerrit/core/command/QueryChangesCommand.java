/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): a change search; the queries added are joined
 * (all must hold).
 */
package org.eclipse.egerrit.core.command;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.egerrit.core.GerritClient;
import org.eclipse.egerrit.core.exception.EGerritException;
import org.eclipse.egerrit.core.rest.ChangeInfo;

public class QueryChangesCommand {

	private final GerritClient client;

	private final List<String> queries = new ArrayList<String>();

	public QueryChangesCommand(GerritClient client) {
		this.client = client;
	}

	public void addQuery(String query) {
		queries.add(query);
	}

	public ChangeInfo[] call() throws EGerritException {
		String query = String.join(" ", queries);
		return client.get("/changes/?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8), ChangeInfo[].class);
	}

}
