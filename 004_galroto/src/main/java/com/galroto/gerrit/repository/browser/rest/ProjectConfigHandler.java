/*
 * Serves a REST layer with read and write views of a Gerrit project's configuration: its labels,
 * submit type and the caller's access rights. Reads take label types from the ProjectControl's
 * cached ProjectState and map them into browser model objects, keyed by the injected toUniqueIndex
 * function. Submit type writes are delegated to Gerrit's PutConfig, run in the caller's request
 * scope through RestRequestManager. Label score copy policy writes pass a Configurator to
 * ProjectConfigurationChanger, then evict the project from the cache so later reads see the new
 * label sections.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.galroto.gerrit.providers.LabelTypeCopyBuilder;
import com.galroto.gerrit.repository.browser.model.Label;
import com.galroto.gerrit.repository.browser.model.LabelScoresCopyPolicy;
import com.galroto.gerrit.repository.browser.model.ProjectAccess;
import com.galroto.gerrit.repository.browser.model.ProjectConfig;
import com.galroto.gerrit.repository.browser.model.ProjectGroup;
import com.galroto.gerrit.repository.browser.model.SubmitType;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.common.data.Capable;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.extensions.api.projects.ConfigInfo;
import com.google.gerrit.extensions.api.projects.ConfigInput;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.server.project.PutConfig;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectConfigHandler {

	/**
	 * Copies each permission flag from the ProjectControl into a ProjectAccess; push access
	 * becomes true only when canPushToAtLeastOneRef returns Capable.OK. TO_PROJECT_GROUP is
	 * declared below, but it is only read when apply runs, and class initialization has set it by
	 * then.
	 */
	private static final Function<ProjectControl, ProjectAccess> TO_PROJECT_ACCESS = new Function<ProjectControl, ProjectAccess>() {
		@Override
		public ProjectAccess apply(ProjectControl input) {
			final ProjectAccess projectAccess = new ProjectAccess();
			projectAccess.setAllRefsAreVisible(input.allRefsAreVisible());
			projectAccess.setCanAddRefs(input.canAddRefs());
			projectAccess.setCanRunReceivePack(input.canRunReceivePack());
			projectAccess.setCanRunUploadPack(input.canRunUploadPack());
			projectAccess.setCanUpload(input.canUpload());
			projectAccess.setOwner(input.isOwner());
			projectAccess.setOwnerAnyRef(input.isOwnerAnyRef());
			projectAccess.setVisible(input.isVisible());
			projectAccess
					.setCanPushToAtLeastOneRef(Capable.OK == input.canPushToAtLeastOneRef());
			projectAccess.setAllGroups(FluentIterable.from(input.getAllGroups())
					.transform(TO_PROJECT_GROUP).toList());
			projectAccess.setLocalGroups(FluentIterable.from(
					input.getLocalGroups()).transform(TO_PROJECT_GROUP).toList());
			return projectAccess;
		}
	};

	private static final Function<GroupReference, ProjectGroup> TO_PROJECT_GROUP = new Function<GroupReference, ProjectGroup>() {
		@Override
		public ProjectGroup apply(GroupReference input) {
			ProjectGroup projectGroup = new ProjectGroup();
			// The group UUID is stored as its plain string value.
			projectGroup.setUuid(input.getUUID().get());
			projectGroup.setName(input.getName());
			return projectGroup;
		}
	};

	/**
	 * Matches labels by name, ignoring case, so "code-review" matches a label named "Code-Review";
	 * a null label or a null name never matches.
	 */
	static class LabelTypeWithName implements Predicate<LabelType> {
		private final String name;
		
		private LabelTypeWithName(final String name) {
			this.name = name;
		}
		@Override
		public boolean apply(LabelType input) {
			return input != null && name != null
					&& name.equalsIgnoreCase(input.getName());
		}
	}

	/**
	 * Applies the policy to a copy built by LabelTypeCopyBuilder, so the LabelType held in the
	 * cached project state is not the object that gets changed.
	 */
	static class LabelPolicySetter implements Function<LabelType, LabelType> {
		private final LabelPolicyMapper.PolicySetter setter;
		private final boolean value;
		
		LabelPolicySetter(final LabelPolicyMapper.PolicySetter setter, final boolean value) {
			this.setter = setter;
			this.value = value;
		}
		@Override
		public LabelType apply(LabelType input) {
			LabelType copy = new LabelTypeCopyBuilder().withLabelType(input).build();
			setter.setPolicy(copy, value);
			return copy;
		}
	}
	
	/**
	 * Supplies the committer identity, the commit message and the label edits that
	 * ProjectConfigurationChanger applies to the project configuration.
	 */
	static class LabelScoresCopyPolicyConfigurator implements ProjectConfigurationChanger.Configurator {
		private final TimeZone serverTimeZone;
		private final IdentifiedUser user;
		private final LabelPolicyMapper mapper;
		private final List<LabelType> labels;
		private final Optional<LabelType> type;
		private final boolean enabled;
		
		LabelScoresCopyPolicyConfigurator(
				final TimeZone serverTimeZone, 
				final IdentifiedUser user,
				final LabelPolicyMapper mapper, 
				final List<LabelType> labels, 
				final Optional<LabelType> type, 
				final boolean enabled) {
			super();
			this.serverTimeZone = serverTimeZone;
			this.user = user;
			this.mapper = mapper;
			this.labels = labels;
			this.type = type;
			this.enabled = enabled;
		}

		@Override
		public PersonIdent getIdent() {
			// Commits as the requesting user, stamped with the current time in the server's time
			// zone.
			return user.newCommitterIdent(TimeUtil.nowTs(), serverTimeZone);
		}

		@Override
		public String getCommitMessage() {
			// With a type named "Verified" and enabled true, the message reads "Set label scores
			// copy policy [<policy>] to true for [Verified] label"; without a type it ends in "for
			// all labels".
			final String modified = type.isPresent() 
					? String.format("[%s] label", type.get().getName())
					: "all labels";
			return String.format("Set label scores copy policy [%s] to %b for %s",
					mapper.policy, enabled, modified);
		}

		@Override
		public void configure(com.google.gerrit.server.git.ProjectConfig projectConfig) throws IOException {
			final LabelPolicySetter setter = new LabelPolicySetter(mapper.setter, enabled);
			FluentIterable<LabelType> iterable = FluentIterable.from(labels);
			// When a type is given, only labels with the same name, ignoring case, are changed;
			// all others keep their existing sections.
			if (type.isPresent()) {
				iterable = iterable.filter(new LabelTypeWithName(type.get().getName()));
			}
			// toList forces the lazy transform once, so each selected label is copied and changed
			// exactly one time.
			final List<LabelType> modified = iterable.transform(setter).toList();
			final Map<String, LabelType> labelSections = projectConfig.getLabelSections();
			for (LabelType labelType : modified) {
				// Putting by label name replaces the existing section with the modified copy; if
				// no label matched, the map is left untouched.
				labelSections.put(labelType.getName(), labelType);
			}
			LOG.debug("Label scores copy policy {} was modified for {} out of {} labels", 
					mapper.policy, modified.size(), labels.size());
		}
		
	}
	
	private static final Logger LOG = LoggerFactory
			.getLogger(ProjectConfigHandler.class);

	private final ProjectCache projects;
	private final LabelTypeToLabel toLabel;
	private final LabelToUniqueIndex toUniqueIndex;
	private final ProjectConfigurationChanger.Factory projectConfigFactory;
	private final TimeZone serverTimeZone;
	/**
	 * A Provider is used so that a PutConfig instance is obtained on each call, inside the user's
	 * request scope.
	 */
	private final Provider<PutConfig> dbConfigSaver;

	private final RestRequestManager manager;

	@Inject
	ProjectConfigHandler(final ProjectCache projects,
			final LabelTypeToLabel toLabel,
			final LabelToUniqueIndex toUniqueIndex,
			final ProjectConfigurationChanger.Factory projectConfigFactory,
			final Provider<PutConfig> dbConfigSaver,
			final RestRequestManager manager,
			@GerritPersonIdent final PersonIdent serverIdent) {
		super();
		this.projects = projects;
		this.toLabel = toLabel;
		this.toUniqueIndex = toUniqueIndex;
		this.projectConfigFactory = projectConfigFactory;
		this.dbConfigSaver = dbConfigSaver;
		this.manager = manager;
		// Only the server identity's time zone is kept; commit timestamps use it.
		this.serverTimeZone = serverIdent.getTimeZone();
	}

	/**
	 * Return project configuration
	 */
	public ProjectConfig getProjectConfig(final ProjectControl control) {
		// Combines labels, submit type and access rights; getProjectConfig and
		// getLabelsConfiguration share the same label mapping.
		final ProjectConfig.Builder builder = new ProjectConfig.Builder()
				.withLabels(getLabelsDefinedForProject(control))
				.withSubmitType(getSubmitType(control))
				.withProjectAccess(getProjectAccess(control));
		return builder.build();
	}

	public ProjectConfig getLabelsConfiguration(final ProjectControl control) {
		Map<String, Label> mappedLabels = getLabelsDefinedForProject(control);
		return new ProjectConfig.Builder().withLabels(mappedLabels).build();
	}

	public SubmitType getSubmitType(ProjectControl projectControl) {
		final ProjectState state = projectControl.getProjectState();
		// A project control without state yields a null submit type instead of an exception.
		if (state == null) {
			return null;
		}
		return new SubmitType(state.getProject().getSubmitType());
	}
	
	public SubmitType setSubmitType(final ProjectControl projectControl,
			final com.google.gerrit.extensions.client.SubmitType submitType) throws Exception {
		final ConfigInput input = new ConfigInput();
		input.submitType = submitType;
		// The current description is sent along with the new submit type, so the update carries it
		// unchanged.
		input.description = projectControl.getProject().getDescription();
		
		final ConfigInfo info =
			manager.callInScope(projectControl.getUser(), new Callable<ConfigInfo>() {
			@Override
			public ConfigInfo call() throws Exception {
				return dbConfigSaver.get().apply(projectControl, input);
				}
			});
		return new SubmitType(info.submitType);
		
	}

	public LabelType getLabelType(ProjectControl control, String label) {
		List<LabelType> types = getLabelTypesFromProject(control);
		if (types == null) {
			return null;
		}
		// Returns the first label whose name matches ignoring case, or null when none does.
		final Optional<LabelType> found = Iterables.tryFind(types, new LabelTypeWithName(label));
		return found.orNull();
	}

	public LabelScoresCopyPolicy isLabelScoresCopyPolicyEnabled(ProjectControl control,
			final Optional<LabelType> type, final LabelPolicyMapper mapper) {
		final List<LabelType> types = getLabelTypesFromProject(control);
		if (types == null) {
			return null;
		}
		FluentIterable<LabelType> fluentTypes = FluentIterable.from(types);
		if (type.isPresent()) {
			fluentTypes = fluentTypes.filter(new LabelTypeWithName(type.get().getName()));
		}
		// The policy is reported enabled only when no considered label matches mapper.predicate.
		// For example, with no type and three labels of which one matches, the result is false; if
		// the named type is absent from the project, the filtered set is empty and the result is
		// true.
		final Optional<LabelType> foundNotEnabled = Iterables.tryFind(fluentTypes, mapper.predicate);
		return new LabelScoresCopyPolicy(mapper.policy, !foundNotEnabled.isPresent());
	}

	public LabelScoresCopyPolicy setLabelScoresCopyPolicy(final IdentifiedUser user,
			ProjectControl control, final LabelPolicyMapper mapper,
			final Optional<LabelType> type, final boolean enabled)
			throws IOException, ConfigInvalidException {
		// These labels come from the cached state before the change; the configurator copies and
		// edits them, then writes them back into the configuration.
		final List<LabelType> labels = getLabelTypesFromProject(control);
		final Project.NameKey project = control.getProject().getNameKey();
		ProjectConfigurationChanger changer = projectConfigFactory.create(project);
		ProjectConfigurationChanger.Configurator configurator = new LabelScoresCopyPolicyConfigurator(
				this.serverTimeZone, user, mapper, labels, type, enabled);
		changer.configure(configurator);
		// Eviction makes the next ProjectState lookup reload the configuration, so reads after
		// this call see the new label sections.
		this.projects.evict(project);
		// Echoes the requested flag rather than re-reading the stored configuration.
		return new LabelScoresCopyPolicy(mapper.policy, enabled);
	}

	public ProjectAccess getProjectAccess(final ProjectControl control) {
		return TO_PROJECT_ACCESS.apply(control);
	}

	private Map<String, Label> getLabelsDefinedForProject(ProjectControl control) {
		List<LabelType> types = getLabelTypesFromProject(control);
		if (types == null) {
			return null;
		}
		final List<Label> labels = FluentIterable.from(types)
				.transform(this.toLabel).toList();
		// Maps.uniqueIndex throws IllegalArgumentException if two labels produce the same key.
		final Map<String, Label> mappedLabels = Maps.uniqueIndex(labels,
				this.toUniqueIndex);
		return mappedLabels;
	}

	private List<LabelType> getLabelTypesFromProject(ProjectControl control) {
		final ProjectState state = control.getProjectState();
		// Reads label types from the control's cached ProjectState.
		return state.getLabelTypes().getLabelTypes();
	}
}
