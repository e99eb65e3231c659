/*
 * Keeps a project's quality gate as submit rule text in its refs/meta/config data, with the gate
 * XML wrapped between a fixed Prolog prefix and suffix. Reading takes the stored text through
 * getRulesPl, cuts out the XML, validates it and turns it into a QualityGateInfo. Writing looks up
 * a named gate document from QualityGateProvider, validates and formats its XML, wraps it into
 * rule text and saves it through RepositoryConfigSaver. Both paths first require the project to be
 * in the ProjectCache, and setRulesPl also requires the caller to own the project.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.providers.RefsMetaProvider.RefsMeta.Config;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.galroto.gerrit.workers.RepositoryConfigSaver.LockFailureException;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.w3c.dom.Document;

public class QualityGateHandler {

	private static final String SUBMIT_RULE_PREFIX = "submit_rule(Z):-cn:workflow('";
	private static final String SUBMIT_RULE_SUFFIX = "', Z).";
	/**
	 * For example, the XML "<g/>" is written as "submit_rule(Z):-cn:workflow('<g/>', Z).";
	 * extractXmlFromRulesPl reverses exactly this wrapping.
	 */
	private static final String SUBMIT_RULE_FORMAT = SUBMIT_RULE_PREFIX + "%s" + SUBMIT_RULE_SUFFIX;
	private RefsMetaProvider refsMetaProvider;
	private final ProjectCache projectCache;
	private final RepositoryConfigSaver repoConfigSaver;
	private final QualityGateProvider qualityGateProvider;

	/**
	 * Matches gate documents whose root element has a "name" attribute exactly equal to the given
	 * name (case-sensitive); a null document or one without a root element never matches.
	 */
	private static final Predicate<Document> FIND_BY_NAME(final String name) {
        return new Predicate<Document>() {
			@Override
			public boolean apply(Document input) {
				if (input != null
						&& input.getDocumentElement() != null) {
					return input.getDocumentElement().hasAttribute("name")
                            && input
							.getDocumentElement()
							.getAttribute(
									"name").equals(name);
				}
				return false;
			}
		};
	}

    @Inject
    public QualityGateHandler(RefsMetaProvider refsMetaProvider,
			ProjectCache projectCache,
			RepositoryConfigSaver repoConfigSaver,
			QualityGateProvider qualityGateProvider) {
		this.refsMetaProvider = refsMetaProvider;
		this.projectCache = projectCache;
		this.repoConfigSaver = repoConfigSaver;
		this.qualityGateProvider = qualityGateProvider;
	}
	
	public String getRulesPl(String repoKey) throws AppException {
		// getName throws a 404 AppException before any config read if the project is not cached.
		Project.NameKey nameKey = getName(repoKey);
		Config config = getRefsMetaConfig(nameKey);
		return config.qualityGateMeta().getQualityGate();
	}

	public void setRulesPl(CurrentUser user,
			String repoKey,
			String rulesPl) throws AppException {
		Project.NameKey nameKey = getName(repoKey);
		ProjectState projectState = projectCache.get(nameKey);
		ProjectControl userControl = projectState.controlFor(user);
		// Failing the owner check raises JAX-RS ForbiddenException rather than an AppException.
		if (!userControl.isOwner()) {
			throw new ForbiddenException(
					"User not authorized to set repository parameters");
		}

		Config config = getRefsMetaConfig(nameKey);
		// The new text only changes the in-memory config; nothing is persisted until the save
		// below succeeds.
		config.qualityGateMeta().setQualityGate(rulesPl);
		final MetaDataUpdate metaDataUpdate = config
				.qualityGateMetaConfigUpdate();
		final VersionedMetaData versionedMetaData = config
				.qualityGateMetaConfig();

		Project project = config.projectConfig().getProject();

		try {
			repoConfigSaver.save(metaDataUpdate, versionedMetaData, project);
		} catch (IOException | LockFailureException e) {
			// Write or lock failures become a 500 response that carries the underlying message as
			// detail.
			throw new AppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), "AccessConfigError",
					"Unable to write to ref/meta/config for repo " + repoKey,
					e.getMessage(), null);
		}
	}

	public QualityGateInfo getQualityGate(String repoKey) throws AppException {
		
		String rulesPl = getRulesPl(repoKey).trim();
		// Stored text that is empty or only whitespace means no gate is set, and an empty
		// QualityGateInfo is returned instead of an error.
		if (Strings.isNullOrEmpty(rulesPl)){
		    return new QualityGateInfo();
        }
		else {
			rulesPl = extractXmlFromRulesPl(rulesPl.trim());
            QualityGateXmlHelper.validateXML(rulesPl);
            return QualityGateXmlHelper.getQualityGateInfo(rulesPl);
        }
	}

	public void setQualityGate(CurrentUser user,
			String repoKey,
			String ruleName)
			throws AppException {
		// The gate is resolved and validated before the project is touched, so an unknown gate
		// name gives 404 even when the repository does not exist.
		String qualityGateXml = getQualityGateXmlForName(ruleName);
        QualityGateXmlHelper.validateXML(qualityGateXml);
		String rulesPl = generateRulesPlFromQualityGate(qualityGateXml);
		setRulesPl(user, repoKey, rulesPl);
	}

	private Config getRefsMetaConfig(Project.NameKey nameKey) throws AppException {
		try {
			return refsMetaProvider
                    .getConfig(nameKey);
		} catch (IOException | ConfigInvalidException e) {
			// Read or parse failures of the meta config become a 500 response.
			throw new AppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), "AccessConfigError",
					"Unable to read from refs/meta/config for repo"
							+ nameKey.get(), e.getMessage(), null);
		}
	}

	public Collection<QualityGateInfo> listQualityGates() {
		// Guava's transform returns a lazy view, so each document is converted on every access
		// instead of once.
		return Lists.transform(qualityGateProvider.get(),
				QualityGateXmlHelper.DOC_TO_QUALITY_GATE);
	}

	/**
	 * Strips ".git" like the REST resource does, then uses the cache only as an existence check;
	 * the key is returned unchanged.
	 */
	private Project.NameKey getName(String name) throws AppException {
		Project.NameKey nameKey = Project.NameKey.parse(ProjectUtil.stripGitSuffix(name));
		if (projectCache.get(nameKey) == null) {
			throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), AppException.CODE_REPOSITORY_NOT_FOUND,
					"Repository " + nameKey.get() + " not found", null, null);
		}
		return nameKey;
	}

	private String extractXmlFromRulesPl(String rulesPl) throws AppException {
		// lastIndexOf keeps any earlier occurrence of the suffix inside the XML, so only the final
		// "', Z)." closes the rule.
		int endOfXml = rulesPl.lastIndexOf(SUBMIT_RULE_SUFFIX);
		// Text that does not start with the generated prefix was not written by setQualityGate, so
		// it is reported as a custom rule with no quality gate.
		if (!rulesPl.startsWith(SUBMIT_RULE_PREFIX) || endOfXml == -1) {
			throw new AppException(
					Response.Status.NOT_FOUND.getStatusCode(),
					"AccessConfigError",
					"Custom rules.pl file detected. No quality gate xml found.",
					null, null);
		}
		// For "submit_rule(Z):-cn:workflow('<g/>', Z)." this returns "<g/>".
		return rulesPl.substring(SUBMIT_RULE_PREFIX.length(), endOfXml);
	}

	private String generateRulesPlFromQualityGate(String qualityGateXml) throws AppException {
        String formattedXml = QualityGateXmlHelper.format(qualityGateXml);
		return String.format(SUBMIT_RULE_FORMAT, formattedXml);
	}

	private String getQualityGateXmlForName(String ruleName)
			throws AppException {
		// Takes the first provider document whose name matches; later documents with the same name
		// are never used.
		Optional<Document> doc = Iterables
				.tryFind(qualityGateProvider.get(), FIND_BY_NAME(ruleName));
		if (!doc.isPresent()) {
			throw new AppException(
					Response.Status.NOT_FOUND.getStatusCode(),
					"AccessConfigError", "Quality gate rule '" + ruleName
							+ "' not found.", null, null);
		}
        return QualityGateXmlHelper.getFormattedXml(doc.get());
	}
}
