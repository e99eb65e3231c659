/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): a change status as Gerrit's search operators
 * spell it.
 */
package org.eclipse.egerrit.core.command;

public enum ChangeStatus {

	OPEN("open");

	private final String value;

	ChangeStatus(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

}
