/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): Gerrit's REST ChangeInfo entity, the fields
 * read from its JSON.
 */
package org.eclipse.egerrit.core.rest;

public class ChangeInfo {

	private String id;

	private String project;

	private String branch;

	private String change_id;

	private String subject;

	private String status;

	private String created;

	private String updated;

	private int _number;

	public String getId() {
		return id;
	}

	public String getProject() {
		return project;
	}

	public String getBranch() {
		return branch;
	}

	public String getChange_id() {
		return change_id;
	}

	public String getSubject() {
		return subject;
	}

	public String getStatus() {
		return status;
	}

	public String getCreated() {
		return created;
	}

	/**
	 * As Gerrit writes it: "yyyy-MM-dd HH:mm:ss.fffffffff", UTC.
	 */
	public String getUpdated() {
		return updated;
	}

	public int get_number() {
		return _number;
	}

}
