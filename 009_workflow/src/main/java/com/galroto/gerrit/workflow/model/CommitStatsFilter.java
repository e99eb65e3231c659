/*
 * Holds numeric bounds for a commit's inserted lines, deleted lines and modified files, each as a
 * minimum and a maximum. Setters store any int as given, with no check between a minimum and its
 * maximum. clone copies all six values into a new filter; being primitives, nothing is shared.
 */
package com.galroto.gerrit.workflow.model;

public class CommitStatsFilter {

	/**
	 * Every bound starts at -1 until a setter replaces it.
	 */
	private int minLinesInserted = -1;
	private int maxLinesInserted = -1;
	private int minLinesDeleted = -1;
	private int maxLinesDeleted = -1;
	private int minFilesModified = -1;
	private int maxFilesModified = -1;
	
	public int getMinLinesInserted() {
		return minLinesInserted;
	}
	public void setMinLinesInserted(int minLinesInserted) {
		this.minLinesInserted = minLinesInserted;
	}
	public int getMaxLinesInserted() {
		return maxLinesInserted;
	}
	public void setMaxLinesInserted(int maxLinesInserted) {
		this.maxLinesInserted = maxLinesInserted;
	}
	public int getMinLinesDeleted() {
		return minLinesDeleted;
	}
	public void setMinLinesDeleted(int minLinesDeleted) {
		this.minLinesDeleted = minLinesDeleted;
	}
	public int getMaxLinesDeleted() {
		return maxLinesDeleted;
	}
	public void setMaxLinesDeleted(int maxLinesDeleted) {
		this.maxLinesDeleted = maxLinesDeleted;
	}
	public int getMinFilesModified() {
		return minFilesModified;
	}
	public void setMinFilesModified(int minFilesModified) {
		this.minFilesModified = minFilesModified;
	}
	public int getMaxFilesModified() {
		return maxFilesModified;
	}
	public void setMaxFilesModified(int maxFilesModified) {
		this.maxFilesModified = maxFilesModified;
	}
	
	/**
	 * Made by hand through the constructor, so it never throws the declared
	 * CloneNotSupportedException.
	 */
	protected Object clone() throws CloneNotSupportedException {
		CommitStatsFilter commitStatsFilter = new CommitStatsFilter();
		commitStatsFilter.setMaxFilesModified(maxFilesModified);
		commitStatsFilter.setMaxLinesDeleted(maxLinesDeleted);
		commitStatsFilter.setMaxLinesInserted(maxLinesInserted);
		commitStatsFilter.setMinFilesModified(minFilesModified);
		commitStatsFilter.setMinLinesDeleted(minLinesDeleted);
		commitStatsFilter.setMinLinesInserted(minLinesInserted);
		return commitStatsFilter;	
	}
}
