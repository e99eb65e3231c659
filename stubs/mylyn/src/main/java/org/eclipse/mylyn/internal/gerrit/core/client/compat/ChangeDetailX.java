/*
 * Stand-in for Mylyn's Gerrit connector (org.eclipse.mylyn.gerrit.core): Gerrit's ChangeDetail
 * with the votes on the current patch set.
 */
package org.eclipse.mylyn.internal.gerrit.core.client.compat;

import com.google.gerrit.common.data.ChangeDetail;
import com.google.gerrit.reviewdb.client.PatchSetApproval;

import java.util.ArrayList;
import java.util.List;

public class ChangeDetailX extends ChangeDetail {

	private List<PatchSetApproval> approvals = new ArrayList<PatchSetApproval>();

	public List<PatchSetApproval> getApprovals() {
		return approvals;
	}

	public void setApprovals(List<PatchSetApproval> approvals) {
		this.approvals = approvals;
	}

}
