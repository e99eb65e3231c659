package com.galroto.gerrit.workflow.data.dto;

/**
 * Data Transport Object of Gerrit Change.
 */
public class ChangeDTO {

	/**
	 * Fields are protected and not final, so subclasses and classes in this package can change
	 * them after build.
	 */
	protected String topic;
	protected String branch;
	protected UserDTO owner;

	public String getTopic() {
		return topic;
	}

	public String getBranch() {
		return branch;
	}

	public UserDTO getOwner() {
		return owner;
	}

	/**
	 * Instantiation of {@link ChangeDTO} must be done via {@link Builder}.
	 * @param builder - fully initialized {@link Builder}
	 */
	protected ChangeDTO(Builder builder) {
		this.topic = builder.topic;
		this.owner = builder.owner;
		this.branch = builder.branch;
	}

	/**
	 * The {@link ChangeDTO.Builder} builder.
	 */
	public static class Builder {
		private String topic;
		private String branch;
		private UserDTO owner;

		public Builder(){}

		public Builder topic(String topic) {
			this.topic = topic;
			return this;
		}

		public Builder branch(String branch) {
			this.branch = branch;
			return this;
		}

		public Builder owner(UserDTO owner) {
			this.owner = owner;
			return this;
		}

		/**
		 * Nothing is checked here; any field not set on the builder reaches the DTO as null.
		 */
		public ChangeDTO build() {
			return new ChangeDTO(this);
		}
	}
}
