/*
 * Carries permission flags for one change, so they can be serialized. There is one flag each for
 * submitting, submitting as another user, rebasing, abandoning, restoring, adding patch sets,
 * editing the topic or hashtags, and deleting the source branch, plus ownership and ref
 * visibility. All flags are primitive booleans, so they default to false and NON_NULL never drops
 * them.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@XmlType(propOrder = {
    "canSubmit",
    "canSubmitAs",
    "canRebase",
    "canAbandon",
    "canRestore",
    "canAddPatchSet",
    "canEditTopicName",
    "canEditHashTags",
    "canDeleteSourceBranch",
    "owner",
    "refVisible"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeAccess {
        // These fields are named isRefVisible and isOwner, but their accessors are
        // isRefVisible/setRefVisible and isOwner/setOwner. Bean introspection therefore exposes
        // the properties refVisible and owner, which are the names listed in propOrder.
        private boolean isRefVisible;
        private boolean isOwner;
        private boolean canSubmit;
        private boolean canSubmitAs;
        private boolean canRebase;
        private boolean canAbandon;
        private boolean canRestore;
	private boolean canAddPatchSet;
	private boolean canEditTopicName;
	private boolean canEditHashTags;
	private boolean canDeleteSourceBranch;
	
	public boolean isRefVisible() {
		return isRefVisible;
	}
	public void setRefVisible(boolean isRefVisible) {
		this.isRefVisible = isRefVisible;
	}
	public boolean isOwner() {
		return isOwner;
	}
	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}
	// Boolean getters with the is prefix yield property names such as canSubmit. Renaming an
	// accessor changes the serialized name and must be kept in step with propOrder.
	public boolean isCanSubmit() {
		return canSubmit;
	}
	public void setCanSubmit(boolean canSubmit) {
		this.canSubmit = canSubmit;
	}
	public boolean isCanSubmitAs () {
		return canSubmitAs;
	}
	public void setCanSubmitAs (boolean canSubmitAs) {
		this.canSubmitAs = canSubmitAs;
	}
	public boolean isCanRebase() {
		return canRebase;
	}
	public void setCanRebase(boolean canRebase) {
		this.canRebase = canRebase;
	}
	public boolean isCanAbandon() {
		return canAbandon;
	}
	public void setCanAbandon(boolean canAbandon) {
		this.canAbandon = canAbandon;
	}
	public boolean isCanRestore() {
		return canRestore;
	}
	public void setCanRestore(boolean canRestore) {
		this.canRestore = canRestore;
	}
	public boolean isCanAddPatchSet() {
		return canAddPatchSet;
	}
	public void setCanAddPatchSet(boolean canAddPatchSet) {
		this.canAddPatchSet = canAddPatchSet;
	}
	public boolean isCanEditTopicName() {
		return canEditTopicName;
	}
	public void setCanEditTopicName(boolean canEditTopicName) {
		this.canEditTopicName = canEditTopicName;
	}
	public boolean isCanEditHashTags() {
		return canEditHashTags;
	}
	public void setCanEditHashTags(boolean canEditHashTags) {
		this.canEditHashTags = canEditHashTags;
	}
	public boolean isCanDeleteSourceBranch() {
		return canDeleteSourceBranch;
	}
	public void setCanDeleteSourceBranch(boolean canDeleteSourceBranch) {
		this.canDeleteSourceBranch = canDeleteSourceBranch;
	}
}
