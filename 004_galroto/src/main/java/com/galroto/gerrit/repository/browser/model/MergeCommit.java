/*
 * Carries the outcome of a JGit merge: either the resulting RevCommit, or a map from file path to
 * ResolveMerger failure reason when the merge could not complete. Each constructor fills only one
 * of the two and leaves the other null, so callers can tell the outcomes apart by which one is
 * set. Conflicted file names and their text are attached later through setters.
 */
package com.galroto.gerrit.repository.browser.model;

import java.util.List;
import java.util.Map;

import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;

public class MergeCommit {
	
	private RevCommit commit;
	private List<String> conflictedFiles;
	private Map<String, String> conflictContent;
	private Map<String, ResolveMerger.MergeFailureReason> failingPaths;
	
	public MergeCommit(RevCommit commit_) {
		this.commit = commit_;
	}
	
	public MergeCommit(Map<String, ResolveMerger.MergeFailureReason> failingPaths_) {
		this.failingPaths = failingPaths_;
	}
	
	public RevCommit getCommit() {
		return commit;
	}
	
	public void setCommit(RevCommit commit) {
		this.commit = commit;
	}
	
	public List<String> getConflictedFiles() {
		return conflictedFiles;
	}
	
	public void setConflictedFiles(List<String> conflictedFiles) {
		this.conflictedFiles = conflictedFiles;
	}
	
	/**
	 * Returns false when no conflict list has been set, instead of throwing. Matching is exact
	 * string equality on the path.
	 */
	public boolean isConflicted(String filePath) {
		return conflictedFiles != null && conflictedFiles.contains(filePath);
	}
	
	public Map<String, String> getConflictContent() {
		return conflictContent;
	}
	
	public void setConflictContent(Map<String, String> conflictContent_) {
		this.conflictContent = conflictContent_;
	}
	
	public Map<String, ResolveMerger.MergeFailureReason> getFailingPaths() {
		return failingPaths;
	}
	
	public void setFailingPaths(Map<String, ResolveMerger.MergeFailureReason> failingPaths) {
		this.failingPaths = failingPaths;
	}
	
    /**
     * With failing paths, the result is "Merge failed:\n" followed by one "\npath (REASON)" line
     * per entry in map order, e.g. "Merge failed:\n\nsrc/A.java (DIRTY_WORKTREE)". An empty map
     * yields just "Merge failed:\n".
     */
    public String getFailureMessage(){
    	StringBuilder sb = new StringBuilder("Merge failed");
    	if (failingPaths != null) {
    		sb.append(":\n");
    		for (Map.Entry<String, ResolveMerger.MergeFailureReason> failureReason : failingPaths.entrySet()){
    			sb.append("\n" + failureReason.getKey() + " (" + failureReason.getValue() + ")");
			}
    	}
		return sb.toString();
    }
	
}
