/*
 * Describes a TeamForge group to Gerrit from a UUID and name given at creation through the
 * assisted-inject Factory. The injected URL provider resolves the group's link on each getUrl
 * call. The email address is always null.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.TeamForgeGroupReferenceUrlProvider;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.common.data.GroupDescription;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class TeamForgeGroupDescriptionBasic implements GroupDescription.Basic {

	private final String groupName;
	private final AccountGroup.UUID uuid;
	private final TeamForgeGroupReferenceUrlProvider urlProvider;

	/**
	 * Assisted inject takes uuid and name from create's arguments, while the URL provider comes
	 * from the injector.
	 */
	public interface Factory {
		TeamForgeGroupDescriptionBasic create(AccountGroup.UUID uuid,
				String name);
	}

	@Inject
	TeamForgeGroupDescriptionBasic(TeamForgeGroupReferenceUrlProvider urlProvider,
			@Assisted AccountGroup.UUID uuid, @Assisted String name) {
		this.urlProvider = urlProvider;
		this.uuid = uuid;
		this.groupName = name;
	}

	@Override
	public AccountGroup.UUID getGroupUUID() {
		return uuid;
	}

	@Override
	public String getName() {
		return groupName;
	}

	@Override
	@Nullable
	public String getEmailAddress() {
		return null;
	}

	@Override
	@Nullable
	public String getUrl() {
		return urlProvider.getUrlTo(this.uuid);
	}

}
