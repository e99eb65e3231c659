/*
 * Stand-in for Mylyn's Gerrit connector (org.eclipse.mylyn.gerrit.core): one change a query
 * returns, read from Gerrit's REST ChangeInfo JSON.
 */
package org.eclipse.mylyn.internal.gerrit.core.client;

import java.sql.Timestamp;

public class GerritQueryResult {

	private String project;

	private String branch;

	private String change_id;

	private String subject;

	private String status;

	private String updated;

	private int _number;

	/**
	 * The Change-Id ("I" and 40 hex digits).
	 */
	public String getId() {
		return change_id;
	}

	public String getProject() {
		return project;
	}

	public String getBranch() {
		return branch;
	}

	public String getSubject() {
		return subject;
	}

	public String getStatus() {
		return status;
	}

	public Integer getNumber() {
		return _number;
	}

	public Timestamp getUpdated() {
		return GerritClient.parseTimestamp(updated);
	}

}
