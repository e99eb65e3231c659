/*
 * Identifies a branch divergence cache entry by repository name and the SHAs of the base and
 * compare-to heads, and the nested provider builds it from two Branch objects. Because SHAs rather
 * than branch names are stored, a new commit on either branch yields a different key, and the old
 * entry is simply no longer looked up.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.repository.browser.model.Branch;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable, as the cache holding these keys is declared persistent.
 */
public class BranchDivergenceKey implements Serializable{

	private static final long serialVersionUID = -8769940815977978541L;

	private String repository;
	
	private String baseId;
	
	private String compareToId;
	
	@Singleton
	static class BranchDivergenceKeyProvider {
		public BranchDivergenceKey getDivergenceKey(String repository,
				Branch baseBranch, Branch compareToBranch){
			BranchDivergenceKey branchDivergenceKey = new BranchDivergenceKey();
			branchDivergenceKey.setRepository(repository);
			branchDivergenceKey.setBaseId(baseBranch.getSha());
			branchDivergenceKey.setCompareToId(compareToBranch.getSha());
			return branchDivergenceKey;
		}
	}

	/**
	 * @return the repository
	 */
	public String getRepository() {
		return repository;
	}

	/**
	 * @param repository
	 *            the repository to set
	 */
	public void setRepository(String repository) {
		this.repository = repository;
	}

	/**
	 * @return the baseId
	 */
	public String getBaseId() {
		return baseId;
	}

	/**
	 * @param baseId
	 *            the baseId to set
	 */
	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}

	/**
	 * @return the compareToId
	 */
	public String getCompareToId() {
		return compareToId;
	}

	/**
	 * @param compareToId
	 *            the compareToId to set
	 */
	public void setCompareToId(String compareToId) {
		this.compareToId = compareToId;
	}
	
	@Override
	public int hashCode() {
		// Hashing and equality use the same three fields and tolerate nulls through Objects, so
		// keys from the same repository and SHAs reach the same entry. A key already stored in the
		// cache must not be changed through its setters, or its hash no longer matches.
		return Objects.hash(getRepository(), getBaseId(), getCompareToId());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BranchDivergenceKey) {
			BranchDivergenceKey thatBranchDivergenceKey = (BranchDivergenceKey) obj;
			return Objects.equals(getRepository(),
					thatBranchDivergenceKey.getRepository())
					&& Objects.equals(getBaseId(),
							thatBranchDivergenceKey.getBaseId())
					&& Objects.equals(getCompareToId(),
							thatBranchDivergenceKey.getCompareToId());
		}
		return false;
	}

}
