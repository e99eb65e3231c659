/*
 * Stand-in for EGerrit (org.eclipse.egerrit.ui): looks changes up on a Gerrit server.
 */
package org.eclipse.egerrit.ui.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egerrit.core.GerritClient;
import org.eclipse.egerrit.core.command.QueryChangesCommand;
import org.eclipse.egerrit.core.exception.EGerritException;
import org.eclipse.egerrit.core.rest.ChangeInfo;

public class QueryHelpers {

	/**
	 * The change of that Change-Id (or number, or project~branch~Change-Id), as a search lists it;
	 * null if there is none.
	 */
	public static ChangeInfo lookupPartialChangeInfoFromChangeId(GerritClient gerrit, String changeId,
			IProgressMonitor monitor) throws EGerritException {
		QueryChangesCommand command = gerrit.queryChanges();
		command.addQuery("change:" + changeId);
		ChangeInfo[] changes = command.call();
		return changes == null || changes.length == 0 ? null : changes[0];
	}

}
