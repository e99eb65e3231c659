/*
 * Immutable value describing one RabbitMQ endpoint: project, credentials, server, sak, source id
 * and queue type. Instances come only from Builder, since the constructor is private. equals and
 * hashCode cover all seven fields, so the value serves as a cache key; configs differing only in
 * pass, for instance, map to separate transports.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class OrcRabbitMqConfig {

	/**
	 * Fields the caller never sets stay null, build does not validate, and calling a with method
	 * twice keeps the last value.
	 */
	public static class Builder {
		
		private String projectName;
		private String user;
		private String pass;
		private String server;
		private String sak;
		private String sourceId;
		private OrcEvent.QueueType type;

		public OrcRabbitMqConfig build() {
			// Arguments must follow the private constructor's order, type first and sourceId last;
			// swapping two String arguments still compiles.
			return new OrcRabbitMqConfig(type, projectName, user, pass, server, sak, sourceId);
		}

		public Builder withProjectName(String projectName) {
			this.projectName = projectName;
			return this;
		}

		public Builder withUser(String user) {
			this.user = user;
			return this;
		}

		public Builder withPass(String pass) {
			this.pass = pass;
			return this;
		}

		public Builder withServer(String server) {
			this.server = server;
			return this;
		}

		public Builder withSak(String sak) {
			this.sak = sak;
			return this;
		}
		
		public Builder withSourceId(String sourceId) {
			this.sourceId = sourceId;
			return this;
		}

		public Builder withQueueType(OrcEvent.QueueType type) {
			this.type = type;
			return this;
		}

	}

	public final OrcEvent.QueueType type;
	public final String projectName;
	public final String user;
	public final String pass;
	public final String server;
	public final String sak;
	public final String sourceId;

	private OrcRabbitMqConfig(OrcEvent.QueueType type, String projectName, String user,
			String pass, String server, String sak, String sourceId) {
		this.type = type;
		this.projectName = projectName;
		this.user = user;
		this.pass = pass;
		this.server = server;
		this.sak = sak;
		this.sourceId = sourceId;
	}

	@Override
	public String toString() {
		// Leaves out user, pass, server and sak; type.getQueueName() throws NullPointerException
		// if the builder never set a queue type.
		return MoreObjects.toStringHelper(this)
				.add("type", type.getQueueName())
				.add("projectName", projectName)
				.add("sourceId", sourceId)
				.toString();
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, keeping equal configs in the same
		// hash bucket.
		return Objects.hash(type, projectName, user, pass, server, sak,
				sourceId);
	}

	@Override
	public boolean equals(Object obj) {
		// Objects.equals treats two null fields as equal, so configs built with the same unset
		// fields still match.
		if(obj instanceof OrcRabbitMqConfig) {
			OrcRabbitMqConfig o = (OrcRabbitMqConfig) obj;
			return Objects.equals(type, o.type) &&
					Objects.equals(projectName, o.projectName) &&
					Objects.equals(user, o.user) &&
					Objects.equals(pass, o.pass) &&
					Objects.equals(server, o.server) &&
					Objects.equals(sak, o.sak) &&
					Objects.equals(sourceId, o.sourceId);
		}
		return false;
	}
}
