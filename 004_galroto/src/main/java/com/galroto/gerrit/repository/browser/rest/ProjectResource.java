/*
 * Serves REST endpoints under /2/projects that read and change one Gerrit project's configuration:
 * the full config, access, labels, submit type and label score copy policies. Every handler strips
 * a ".git" suffix from the path segment and parses the rest into a project name key. It then gets
 * a ProjectControl, through a visibility check for reads or an owner check for writes, and hands
 * that control to ProjectConfigHandler. Policy names are resolved through
 * LabelPolicyMapperProvider and submit type names through SubmitTypeHelper. Unknown projects map
 * to 404 AppExceptions, and unknown policies, labels or submit types map to 400 AppExceptions.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.LabelScoresCopyPolicy;
import com.galroto.gerrit.repository.browser.model.ProjectAccess;
import com.galroto.gerrit.repository.browser.model.ProjectConfig;
import com.galroto.gerrit.repository.browser.model.SetLabelPolicy;
import com.galroto.gerrit.repository.browser.model.SubmitType;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.common.errors.NotSignedInException;
import com.google.gerrit.common.errors.PermissionDeniedException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.Project.NameKey;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectControl.GenericFactory;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "Projects", produces = MediaType.APPLICATION_JSON, consumes = MediaType.APPLICATION_JSON )
@Path(ProjectResource.PATH)
public class ProjectResource {
	/**
	 * Base path; every path constant below is relative to it, so a label policy URL looks like
	 * /2/projects/{project}/labels/scoresCopyPolicies/{policy}.
	 */
	public static final String PATH =  "/2/projects";

	private static final Logger LOG = LoggerFactory
			.getLogger(ProjectResource.class);

	private static final String PARAM_PROJECT = "project";
	private static final String PARAM_POLICY = "policy";
	private static final String PARAM_LABEL = "label";

	private static final String PARAM_SUBMIT_TYPE = "submitType";

	private static final String PATH_PROJECT_CONFIG = "{project}/";
	private static final String PATH_PROJECT_ACCESS = "{project}/access";
	private static final String PATH_PROJECT_LABELS = "{project}/labels";

	private static final String PATH_PROJECT_SUBMIT_TYPE = "{project}/submitType";

	/**
	 * getLabelPolicy and setLabelPolicy share this path and differ only by HTTP method.
	 */
	private static final String PATH_LABELS_POLICY = "{project}/labels/scoresCopyPolicies/{policy}";
	/**
	 * Error codes placed in 400 responses; the label code also covers an unknown label, not only
	 * an unknown policy.
	 */
	private static final String CODE_INVALID_LABEL_POLICY = "InvalidLabelPolicy";
	private static final String CODE_INVALID_SUBMIT_TYPE = "InvalidSubmitType";
	private static final String PROJECT_PARAMETER_TEXT = "Gerrit project (TeamForge repository)";
	private static final String POLICY_PARAMETER_TEXT = "Policy";
	private static final String LABEL_PARAMETER_TEXT = "Label";
	private static final String PROJECT_NOT_FOUND = "Project not found.";

	/**
	 * Collaborators injected by Guice; the class keeps no other state, so each request only reads
	 * these.
	 */
	private final LabelPolicyMapperProvider policyMapperProvider;
	private final ProjectConfigHandler configHandler;
	private final GenericFactory controlFactory;
	private final SubmitTypeHelper submitTypehelper;

	@Inject
	ProjectResource(LabelPolicyMapperProvider policyMapperProvider,
			ProjectConfigHandler configHandler, GenericFactory controlFactory,
			SubmitTypeHelper submitTypehelper) {
		this.policyMapperProvider = policyMapperProvider;
		this.configHandler = configHandler;
		this.controlFactory = controlFactory;
		this.submitTypehelper = submitTypehelper;
	}

	@GET
	@ApiOperation(value = "Gets configuration for a project", nickname = "getProjectConfig", notes = "Can be used as single call to get project configuration including access, labels and submitType.", response = ProjectConfig.class)
	@ApiResponses(@ApiResponse(code = 404, message = PROJECT_NOT_FOUND))
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_PROJECT_CONFIG)
	public ProjectConfig getProjectConfig(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project)
			throws Exception {
		// For example, "tools/build.git" becomes the name key "tools/build", so clients may
		// address a repository with or without the suffix.
		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));
		try {
			ProjectControl control = validateProjectIsVisible(projectName, user);
			return configHandler.getProjectConfig(control);
		} catch (NoSuchProjectException | IOException e) {
			throw getMissingProjectException(projectName, e);
		}
	}

	@GET
	@ApiOperation(value = "Gets access for a project", nickname = "getProjectAccess", response = ProjectAccess.class)
	@ApiResponses(@ApiResponse(code = 404, message = PROJECT_NOT_FOUND))
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_PROJECT_ACCESS)
	public ProjectAccess getProjectAccess(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project)
			throws Exception {
		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));
		try {
			ProjectControl control = validateProjectIsVisible(projectName, user);
			return configHandler.getProjectAccess(control);
		} catch (NoSuchProjectException | IOException e) {
			throw getMissingProjectException(projectName, e);
		}
	}

	@GET
	@ApiOperation(value = "Gets labels for a project", nickname = "getLabels", response = ProjectConfig.class)
	@ApiResponses(@ApiResponse(code = 404, message = PROJECT_NOT_FOUND))
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_PROJECT_LABELS)
	public ProjectConfig getLabels(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project)
			throws Exception {
		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));
		// Unlike the two handlers above, this one has no catch around the handler call; a null
		// result is what signals a missing project here.
		ProjectControl control = validateProjectIsVisible(projectName, user);
		ProjectConfig config = configHandler.getLabelsConfiguration(control);
		if (config == null) {
			LOG.debug("Getting project config for {} failed. Project doesn't exist",
					project);
			// The 404 message uses the raw path segment, suffix included, not the parsed name key.
			throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
					"RepositoryNotFound", "Project " + project
							+ " doesn't exist", null, null);
		}
		return config;
	}

	@GET
	@ApiOperation(value = "Gets submit type for a project", nickname = "getSubmitType", response = SubmitType.class)
	@ApiResponses(@ApiResponse(code = 404, message = PROJECT_NOT_FOUND))
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_PROJECT_SUBMIT_TYPE)
	public SubmitType getSubmitType(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project)
			throws Exception {
		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));
		// A visibility check is enough for reading; only the POST variant below requires
		// ownership.
		ProjectControl control = validateProjectIsVisible(projectName, user);
		SubmitType submitType = configHandler.getSubmitType(control);
		if (submitType == null) {
			LOG.debug("Getting project config for {} failed. Project doesn't exist",
					project);
			// Same 404 shape as getLabels, built inline rather than through
			// getMissingProjectException.
			throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
					"RepositoryNotFound", "Project " + project
							+ " doesn't exist", null, null);
		}
		return submitType;
	}

	@POST
	@ApiOperation(value = "Sets submit type for a project", nickname = "setSubmitType", response = SubmitType.class)
	@ApiResponses(value = {
			@ApiResponse(code = 400, message = "Invalid submit type."),
			@ApiResponse(code = 404, message = PROJECT_NOT_FOUND)
	
	})
	@Consumes({ MediaType.APPLICATION_JSON})
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_PROJECT_SUBMIT_TYPE + "/{" + PARAM_SUBMIT_TYPE
			+ "}")
	public SubmitType setSubmitType(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project,
			@ApiParam(value = "Submit type", required = true) @PathParam(PARAM_SUBMIT_TYPE) final String type)
			throws Exception {
		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));
		// Ownership is checked before the submit type is parsed, so a non-owner gets a permission
		// error even when the type name is also invalid.
		ProjectControl projectControl = this
				.validateProjectOwner(projectName, user);
		// Turns the path segment into Gerrit's SubmitType enum, or fails with a 400 that lists the
		// accepted names.
		com.google.gerrit.extensions.client.SubmitType submitType = validateSubmitType(type);
		return configHandler.setSubmitType(projectControl, submitType);
	}

	@GET
	@ApiOperation(value = "Gets labels policy for a project", nickname = "getLabelPolicy", notes = "If 'label' is specified, checks only the given label to see if policy is enabled. If not specified, checks if policy is enabled for all labels.", response = LabelScoresCopyPolicy.class)
	@ApiResponses(value = {
			@ApiResponse(code = 400, message = "Invalid policy/label."),
			@ApiResponse(code = 404, message = PROJECT_NOT_FOUND)
	})
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_LABELS_POLICY)
	public LabelScoresCopyPolicy getLabelPolicy(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project,
			@ApiParam(value = POLICY_PARAMETER_TEXT, required = true) @PathParam(PARAM_POLICY) final String policy,
			@ApiParam(value = LABEL_PARAMETER_TEXT, required = false) @QueryParam(PARAM_LABEL) final String label)
			throws Exception {
		// The policy is checked before the project, so an unknown policy yields 400 even if the
		// project does not exist.
		LabelPolicyMapper mapper = this.validatePolicy(policy);
		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));
		ProjectControl control = this.validateProjectIsVisible(projectName,
				user);
		// A missing or empty "label" query parameter gives an absent Optional, which the handler
		// receives instead of a specific label type.
		Optional<LabelType> type = validateLabel(label, control);
		LabelScoresCopyPolicy labelPolicy = configHandler
				.isLabelScoresCopyPolicyEnabled(control, type, mapper);
		// A null result from the handler is treated as a missing project and reported as 404.
		if (labelPolicy == null) {
			throw getMissingProjectException(projectName);
		}
		return labelPolicy;
	}

	@POST
	@ApiOperation(value = "Sets labels policy for a project", nickname = "setLabelPolicy", notes = "If 'label' is specified, enables/disables the policy for only the given label. If not specified, enables/disables the policy for all labels.", response = LabelScoresCopyPolicy.class)
	@ApiResponses(value = {
			@ApiResponse(code = 400, message = "Invalid payload.  Invalid policy/label."),
			@ApiResponse(code = 404, message = PROJECT_NOT_FOUND)
	})
	@Consumes({ MediaType.APPLICATION_JSON})
	@Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
	@javax.ws.rs.Path(PATH_LABELS_POLICY)
	public LabelScoresCopyPolicy setLabelPolicy(
			@Context final CurrentUser user,
			@ApiParam(value = PROJECT_PARAMETER_TEXT, required = true) @PathParam(PARAM_PROJECT) final String project,
			@ApiParam(value = POLICY_PARAMETER_TEXT, required = true) @PathParam(PARAM_POLICY) final String policy,
			@ApiParam(value = LABEL_PARAMETER_TEXT, required = false) @QueryParam(PARAM_LABEL) final String label,
			@ApiParam(value = "Enabled/disabled", required = true)  final SetLabelPolicy value)
			throws Exception {
		// A missing request body is rejected first, before any project lookup or permission check.
		if (value == null) {
			LOG.error("Empty label scores copy policy value was provided");
			throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
					CODE_INVALID_LABEL_POLICY,
					"Label scores copy policy value was not provided", null,
					null);
		}

		Project.NameKey projectName = Project.NameKey.parse(ProjectUtil
				.stripGitSuffix(project));

		// Unlike the GET variant, the owner check runs before the policy and label are validated.
		ProjectControl control = this.validateProjectOwner(projectName, user);
		LabelPolicyMapper mapper = this.validatePolicy(policy);
		Optional<LabelType> type = validateLabel(label, control);
		// The cast holds because validateProjectOwner has already thrown NotSignedInException for
		// any user that is not identified.
		LabelScoresCopyPolicy labelPolicy = configHandler
				.setLabelScoresCopyPolicy((IdentifiedUser) user, control,
						mapper, type, value.isEnabled());
		if (labelPolicy == null) {
			throw getMissingProjectException(projectName);
		}
		return labelPolicy;
	}

	/**
	 * Resolves an optional label name against the project: a null or empty name yields an absent
	 * Optional, while a non-empty name the project does not define is rejected with a 400 using
	 * the label policy error code.
	 */
	private Optional<LabelType> validateLabel(String label,
			ProjectControl control) throws AppException {
		LabelType type = null;
		if (!Strings.isNullOrEmpty(label)) {
			type = configHandler.getLabelType(control, label);
			if (type == null) {
				String project = control.getProject().getName();
				LOG.error("Label {} is not defined for project {}", label, project);
				throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						CODE_INVALID_LABEL_POLICY, "Label [" + label
								+ "] is not defined for [ " + project
								+ "] project.", null, null);
			}
		}
		return Optional.fromNullable(type);
	}

	/**
	 * Builds the user's control for the project and requires read visibility. A missing project or
	 * an I/O failure becomes a 404 AppException. The PermissionDeniedException thrown for an
	 * invisible project is not in the catch, so it reaches the caller unchanged.
	 */
	private ProjectControl validateProjectIsVisible(NameKey project,
			CurrentUser user) throws Exception {
		try {
			ProjectControl control = controlFactory.controlFor(project, user);
			if (!control.isVisible()) {
				throw new PermissionDeniedException(String.format(
						"User %s has no read access to project %s",
						getUsernameOrAnonymous(user), project));
			}
			return control;
		} catch (NoSuchProjectException | IOException e) {
			throw getMissingProjectException(project, e);
		}
	}

	private ProjectControl validateProjectOwner(NameKey project,
			CurrentUser user) throws Exception {
		// The sign-in check comes before any project lookup, so anonymous callers get
		// NotSignedInException even for a project that does not exist.
		if (!user.isIdentifiedUser()) {
			throw new NotSignedInException();
		}
		try {
			ProjectControl control = controlFactory.controlFor(project, user);
			// Owner rights are required for all write endpoints; as in the visibility check, this
			// exception escapes the catch below.
			if (!control.isOwner()) {
				throw new PermissionDeniedException(
				
						String.format("User %s must have project owner access granted to %s",
								getUsernameOrAnonymous(user), project));
			}
			return control;
		} catch (NoSuchProjectException | IOException e) {
			throw getMissingProjectException(project, e);
		}
	}

	/**
	 * Maps a submit type name through SubmitTypeHelper; for an unknown name such as "FOO" the 400
	 * message reads "Submit type [FOO] was not found. Available submit types [...]" with the
	 * helper's AVAILABLE_TYPES joined inside the brackets.
	 */
	private com.google.gerrit.extensions.client.SubmitType validateSubmitType(
			String type) throws AppException {
		Optional<com.google.gerrit.extensions.client.SubmitType> submitType = submitTypehelper
				.getSubmitType(type);
		if (submitType.isPresent()) {
			return submitType.get();
		}
		LOG.error("Provided submit type {} doesn't exist.", type);
		throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
				CODE_INVALID_SUBMIT_TYPE, "Submit type [" + type
						+ "] was not found. "
						+ formatAvailableEntries("submit types",
								SubmitTypeHelper.AVAILABLE_TYPES), null, null);
	}

	private String getUsernameOrAnonymous(CurrentUser user) {
		// Used only in permission-denied messages, so anonymous callers are named as "anonymous".
		return user.isIdentifiedUser() ? user.getUserName() : "anonymous";
	}

	private LabelPolicyMapper validatePolicy(String policy) throws AppException {
		// The provider returns null for a name it does not know, and that null is the only failure
		// signal checked here.
		LabelPolicyMapper mapper = this.policyMapperProvider.parse(policy);
		if (mapper == null) {
			LOG.error("Provided label policy {} doesn't exist.", policy);
			throw new AppException(
					Response.Status.BAD_REQUEST.getStatusCode(),
					CODE_INVALID_LABEL_POLICY, "Label scores copy policy ["
							+ policy + "] was not found. "
							+ formatAvailableEntries(
									"label scores copy policies",
									this.policyMapperProvider
											.getAvailablePolicies()), null, null);
		}
		return mapper;
	}

	/**
	 * Builds the hint appended to 400 messages: for the name "label scores copy policies" and
	 * entries a and b the result is "Available label scores copy policies [a,b]"; an empty
	 * collection gives empty brackets.
	 */
	private <T> String formatAvailableEntries(String entriesName,
			Collection<T> entries) {
		return new StringBuilder("Available ").append(entriesName)
				.append(" [").append(Joiner.on(',').join(entries))
				.append(']').toString();
	}

	/**
	 * Variant for callers that got a null result instead of an exception, so no cause is logged.
	 */
	private AppException getMissingProjectException(NameKey project) {
		return getMissingProjectException(project, null);
	}

	/**
	 * Logs the failure at info level, with the cause when one is given, and returns a 404
	 * AppException with code "RepositoryNotFound" and message "Getting <name> failed". The cause
	 * is only logged and never attached to the returned exception.
	 */
	private AppException getMissingProjectException(NameKey project,
			Exception e) {
		if (e == null) {
			LOG.info("Getting project {} failed. Project doesn't exist", project);
		} else {
			LOG.info("Getting project {} failed with error", project, e);
		}
		return new AppException(Response.Status.NOT_FOUND.getStatusCode(),
				"RepositoryNotFound", "Getting " + project + " failed", null,
				null);
	}
}
