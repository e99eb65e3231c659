package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableList;

/**
 * Data Transport Object of the underlying Git PatchList.
 */
public class PatchListDTO {
	private final int linesInserted;
	private final int linesDeleted;
	protected ImmutableList<String> files;
	
	public int getLinesInserted() {
		return linesInserted;
	}

	public int getLinesDeleted() {
		return linesDeleted;
	}

	/**
	 * Needs files to have been set on the builder; if it was not, files is null and this throws
	 * NullPointerException.
	 */
	public int getFilesModified() {
		return files.size();
	}

	/**
	 * Also needs files to be set, since ImmutableList.copyOf rejects null.
	 */
	public ImmutableList<String> getFiles() {
		return ImmutableList.copyOf(files);
	}

	/**
	 * Instantiation of {@link PatchListDTO} must be done via {@link Builder}.
	 * @param builder - fully initialized {@link Builder}
	 */
	protected PatchListDTO(Builder builder) {
		this.linesInserted = builder.linesInserted;
		this.linesDeleted = builder.linesDeleted;
		this.files = builder.files;
	}
	
	/**
	 * The {@link PatchListDTO.Builder} builder.
	 */
	public static class Builder {
		/**
		 * Line counts left unset default to zero, while files stays null.
		 */
		private int linesInserted;
		private int linesDeleted;
		private ImmutableList<String> files;
		
		public Builder linesInserted(int linesInserted) {
			this.linesInserted = linesInserted;
			return this;
		}

		public Builder linesDeleted(int linesDeleted) {
			this.linesDeleted = linesDeleted;
			return this;
		}

		public Builder files(ImmutableList<String> files) {
			this.files = files;
			return this;
		}
		
		public PatchListDTO build() {
			return new PatchListDTO(this);
		}
	}

}
