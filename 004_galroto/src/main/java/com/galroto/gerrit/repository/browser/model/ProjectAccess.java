/*
 * Serializable set of project permission flags plus two ProjectGroup lists, one for all groups and
 * one for local groups. Every flag is a primitive boolean, so it defaults to false and is written
 * even under NON_NULL, while the lists are omitted when null. Accessors store and return values
 * without checks, so callers fill each flag they have computed and leave the rest false.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType (propOrder={"isVisible", "allRefsAreVisible", "isOwner", "isOwnerAnyRef", "canAddRefs", 
					 "canUpload", "canPushToAtLeastOneRef", "canRunUploadPack", "canRunReceivePack", 
					 "allGroups", "localGroups"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectAccess {
	
	// Three fields carry an "is" prefix, but their setters do not (setVisible, setOwner,
	// setOwnerAnyRef). JavaBean-based tools therefore derive the property names visible, owner and
	// ownerAnyRef from the accessors. Keep this in mind when renaming a field or an accessor,
	// because the serialized name follows the accessor pair.
	private boolean isVisible;
	private boolean allRefsAreVisible;
	private boolean isOwner;
	private boolean isOwnerAnyRef;
	private boolean canAddRefs;
	private boolean canUpload;
	private boolean canPushToAtLeastOneRef;
	private boolean canRunUploadPack;
	private boolean canRunReceivePack;
	// Both group lists are kept as the caller passed them, with no copy or null check. Changes a
	// caller makes to the list after setting it show through this object.
	private List<ProjectGroup> allGroups;
	private List<ProjectGroup> localGroups;
	
	
	public boolean isVisible() {
		return isVisible;
	}
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	public boolean isCanAddRefs() {
		return canAddRefs;
	}
	public void setCanAddRefs(boolean canAddRefs) {
		this.canAddRefs = canAddRefs;
	}
	public boolean isCanUpload() {
		return canUpload;
	}
	public void setCanUpload(boolean canUpload) {
		this.canUpload = canUpload;
	}
	public boolean isAllRefsAreVisible() {
		return allRefsAreVisible;
	}
	public void setAllRefsAreVisible(boolean allRefsAreVisible) {
		this.allRefsAreVisible = allRefsAreVisible;
	}
	public boolean isOwner() {
		return isOwner;
	}
	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}
	public boolean isOwnerAnyRef() {
		return isOwnerAnyRef;
	}
	public void setOwnerAnyRef(boolean isOwnerAnyRef) {
		this.isOwnerAnyRef = isOwnerAnyRef;
	}
	public boolean isCanPushToAtLeastOneRef() {
		return canPushToAtLeastOneRef;
	}
	public void setCanPushToAtLeastOneRef(boolean canPushToAtLeastOneRef) {
		this.canPushToAtLeastOneRef = canPushToAtLeastOneRef;
	}
	public boolean isCanRunUploadPack() {
		return canRunUploadPack;
	}
	public void setCanRunUploadPack(boolean canRunUploadPack) {
		this.canRunUploadPack = canRunUploadPack;
	}
	public boolean isCanRunReceivePack() {
		return canRunReceivePack;
	}
	public void setCanRunReceivePack(boolean canRunReceivePack) {
		this.canRunReceivePack = canRunReceivePack;
	}
	public List<ProjectGroup> getAllGroups() {
		return allGroups;
	}
	public void setAllGroups(List<ProjectGroup> allGroups) {
		this.allGroups = allGroups;
	}
	public List<ProjectGroup> getLocalGroups() {
		return localGroups;
	}
	public void setLocalGroups(List<ProjectGroup> localGroups) {
		this.localGroups = localGroups;
	}
	
	
	
}
