package com.galroto.gerrit.workflow.data.dto;

/**
 * Data Transport Object of Gerrit PatchSetInfo.
 */
public class PatchSetInfoDTO {
	/**
	 * Protected, non-final fields, so subclasses and same-package classes can reassign them after
	 * construction.
	 */
	protected String message;
	protected UserDTO author;
	protected UserDTO committer;
	
	/**
	 * Instantiation of {@link PatchSetInfoDTO} must be done via {@link Builder}.
	 * @param builder - fully initialized {@link Builder}
	 */
	protected PatchSetInfoDTO(Builder builder) {
		this.message = builder.message;
		this.author = builder.author;
		this.committer = builder.committer;
	}
	
	public String getMessage() {
		return message;
	}

	public UserDTO getAuthor() {
		return author;
	}

	public UserDTO getCommitter() {
		return committer;
	}

	/**
	 * The {@link PatchSetInfoDTO.Builder} builder.
	 */
	public static class Builder {
		private String message;
		private UserDTO author;
		private UserDTO committer;

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public Builder author(UserDTO author) {
			this.author = author;
			return this;
		}

		public Builder committer(UserDTO committer) {
			this.committer = committer;
			return this;
		}
		
		/**
		 * No validation; message, author or committer left unset are null in the built object.
		 */
		public PatchSetInfoDTO build() {
			return new PatchSetInfoDTO(this);
		}
	}
}
