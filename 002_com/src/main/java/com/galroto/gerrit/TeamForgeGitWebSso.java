/*
 * Servlet that takes a browser arriving from TeamForge, signs it in to Gerrit through the
 * TeamForge authentication backend, and redirects it to the requested target. doGet logs out
 * anonymous SSO visitors and reuses an existing session only when its username matches the SSO
 * username. Otherwise it authenticates, passes the result to the account manager and logs the
 * session in. A repository named by the target's p parameter is then checked for visibility. A
 * failed login for a repository target sends the browser to TeamForge with the target, SCM adapter
 * and authentication parameters, and a signed-in user without access goes to the same TeamForge
 * URL with only the target.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gerrit.httpd.WebSession;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthResult;
import com.google.gerrit.server.auth.AuthException;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is the SSO URL handler between Gerrit and TeamForge.
 */
@Singleton
public class TeamForgeGitWebSso extends HttpServlet {

	private static final long serialVersionUID = 9190127752758750682L;

	private static final Logger LOG = LoggerFactory
			.getLogger(TeamForgeGitWebSso.class);

	/**
	 * Request parameter holding where to go after sign-in; when it is missing, the Gerrit web URL
	 * is used.
	 */
	private static final String TARGET = "target";

	/**
	 * Either value marks the request as anonymous: the first as the SSO session parameter, the
	 * second as the SSO username.
	 */
	private static final String ANONYMOUS_SSO = "uses-anonymous";
	private static final String NOBODY_USER_SSO = "nobody";

	/**
	 * Query parameter in the target URL that names the repository; a trailing .git is dropped.
	 */
	private static final String PROJECT = "p";

	/**
	 * SCM adapter redirect URL. Users without access to a repository are
	 * redirected to this TeamForge URL, which points back to the SSO handler
	 * of this servlet.
	 */
	private static final String TF_REDIRECT_URL = "/sf/scm/do/viewRepositoryError?code=PermDenied&url=%ssso/?%s";

	/**
	 * SCM adapter parameters for redirect
	 */
	private enum ScmAdampterParams {system, projectPath, root};

	/** Authentication redirect parameters */
	private enum AuthParams {js, us};

	/**
	 * Gerrit's canonical web URL: the default target, the prefix of the TeamForge return address
	 * and a base for accepted redirects.
	 */
	private final String webUrl;

	/**
	 * TeamForge base URL: the prefix of every TeamForge redirect and a second base for accepted
	 * targets.
	 */
	private final String tfUrl;

	/**
	 * Transient so that serializing the servlet skips these injected collaborators.
	 */
	private transient AccountManager accountManager;
	private transient TeamForgeAuthBackend authBackend;
	private transient Provider<WebSession> webSession;
	private transient ProjectControl.Factory projectControlFactory;

	@Inject
	TeamForgeGitWebSso(Provider<WebSession> webSession,
			AccountManager accountManager, TeamForgeAuthBackend authBackend,
			ProjectControl.Factory projectControlFactory,
			@CanonicalWebUrl String webUrl, @TeamForgeUrl String tfUrl) {
		this.webSession = webSession;
		this.accountManager = accountManager;
		this.authBackend = authBackend;
		this.projectControlFactory = projectControlFactory;
		this.webUrl = webUrl;
		this.tfUrl = tfUrl;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		WebSession session = webSession.get();
		// No username or password is given, so without SSO parameters the backend throws
		// MissingCredentialsException.
		HttpAuthRequest authRequest = new HttpAuthRequest(null, null, req, resp);
		String ssoSession = TeamForgeAuthBackend.getSsoSession(authRequest);
		String ssoUsername = TeamForgeAuthBackend.getSsoUsername(authRequest);

		// An anonymous visitor is always logged out. They go straight to the target only when it
		// is accessible, and otherwise the flow below runs.
		if (isAnonymous(ssoSession, ssoUsername)) {
			session.logout();
			if (isAccessible(req)) {
				redirectToTarget(req, resp);
				return;
			}
		}

		// If we have a session, we don't authenticate again
		if (session.isSignedIn()) {
			// Session check by username. Token check is done in
			// TeamForgeAuthBackend.
			CurrentUser currentUser = session.getUser();
			// A session for a different user, including a request with no SSO username, is dropped
			// and the same URL is requested again without caching, so the next request
			// authenticates from scratch.
			if (currentUser.getUserName().equals(ssoUsername)) {
				redirectToTarget(req, resp);
				return;
			} else {
				session.logout();
				redirectToThis(req, resp);
				return;
			}
		}

		try {
			// The backend's user is wrapped by AccountUserUtil into a request the account manager
			// turns into a Gerrit account.
			AuthResult result = accountManager.authenticate(
					AccountUserUtil.newAuthRequest(authBackend.authenticate(authRequest), null));

			if (result != null && result.getAccountId() != null) {
				session.setUserAccountId(result.getAccountId());
			}
			session.login(result, false);
			if (isAccessible(req)) {
				// User logged in, redirect to target
				redirectToTarget(req, resp);
				return;
			}
		} catch (AuthException | AccountException e) {
			// A failed login on a URL without a repository still reaches its target, unsigned. A
			// repository target goes to TeamForge with everything needed to return here.
			if (isOrdinaryGerritURL(req)) {
				redirectToTarget(req, resp);
			} else {
				redirectToTFLogin(req, resp);
			}
			return;
		}

		// Logged in, but the repository is not accessible
		redirectToTFPermDenied(req, resp);
	}

	/**
	 * Redirects to TeamForge, passing the target, the SCM adapter parameters
	 * and the authentication parameters.
	 * 
	 * @param req
	 *            HTTP request by the SCM adapter with needed parametes
	 * @param resp
	 *            The Response object
	 * @throws IOException
	 *             Only Error for redirect.
	 */
	private void redirectToTFLogin(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// With parameters, the encoded target also carries the SCM adapter values and is followed
		// by the authentication values.
		boolean includeReqParams = true;
		String url = getTargetForTFRedirect(req, includeReqParams);
		// The format inserts webUrl and the encoded target, so the return address is webUrl
		// followed by sso/? and the target, and the whole path is prefixed by the TeamForge base.
		String redirectUrl = tfUrl
				+ String.format(TF_REDIRECT_URL, webUrl, url);
		resp.sendRedirect(redirectUrl);
	}

	private void redirectToTFPermDenied(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Only the target is sent; the SCM adapter and authentication values are left out.
		boolean includeReqParams = false;
		String url = getTargetForTFRedirect(req, includeReqParams);
		String redirectUrl = tfUrl
				+ String.format(TF_REDIRECT_URL, webUrl, url);
		resp.sendRedirect(redirectUrl);
	}

	private String getTargetForTFRedirect(HttpServletRequest req,
			boolean withParams) {
		String targetUrl = getTarget(req);
		// The target value is encoded here and the whole string again below, so it ends up encoded
		// twice: /a b becomes target=%2Fa+b, then target%3D%252Fa%2Bb.
		String mustBeEncoded = TARGET + "=" + urlEncode(targetUrl);

		if (withParams) {
			mustBeEncoded += getScmAdapterParams(req);
		}
		// SCM adapter values are appended raw beforehand, so this single pass is their only
		// encoding.
		String result = urlEncode(mustBeEncoded);
		// Authentication values are appended after the outer encoding, each encoded once on its
		// own, so their separators stay readable in the final query string.
		if (withParams) {
			// Add authen prameters (Double encode)
			result += getAuthParams(req);
		}
		return result;
	}

	/**
	 * Writes &name=value for each enum constant in declaration order. A parameter absent from the
	 * request is written as the text null, so AuthParams with js=1 and no us gives &js=1&us=null.
	 */
	private String paramsFromEnum(Class<? extends Enum<?>> enumData,
			HttpServletRequest req, boolean encodeVal) {
		StringBuilder builder = new StringBuilder();
		for (Enum<?> enumVal : enumData.getEnumConstants()) {
			String name = enumVal.name();
			String value = req.getParameter(name);
			if (encodeVal && value != null) {
				value = urlEncode(value);
			}
			builder.append("&").append(name).append("=").append(value);
		}
		return builder.toString();
	}


	private String getScmAdapterParams(HttpServletRequest req) {
		return paramsFromEnum(ScmAdampterParams.class,
						req,
						false);
	}

	private String getAuthParams(HttpServletRequest req) {
		return paramsFromEnum(AuthParams.class,
				req,
				true);
	}

	/**
	 * On an encoding failure the error is logged and an empty string is returned.
	 */
	private String urlEncode(String toEncode) {
		try {
			return URLEncoder.encode(toEncode,
					StandardCharsets.UTF_8.displayName());
		} catch (UnsupportedEncodingException e) {
			LOG.error("Unsuported encoding", e);
			return "";
		}
	}

	private boolean isOrdinaryGerritURL(HttpServletRequest req) {
		return getRepoName(req) == null;
	}

	/**
	 * Non-repository targets always count as accessible. A repository must exist and have all its
	 * refs visible, and an unknown one counts as inaccessible.
	 */
	private boolean isAccessible(HttpServletRequest req) {
		String repoName = getRepoName(req);
		if (repoName == null) {
			return true;
		} else {
			Project.NameKey projectKey = new Project.NameKey(repoName);
			try {
				final ProjectControl projectControl = projectControlFactory
						.validateFor(projectKey);
				return projectControl.allRefsAreVisible();
			} catch (NoSuchProjectException e) {
				LOG.warn("Repo not found {}", repoName);
				return false;
			}
		}
	}

	/**
	 * Only the target's query string is parsed, split on & or ;, and pairs with an empty name are
	 * skipped. For example, /gitweb?p=tools/app.git;a=summary yields tools/app. The value is
	 * returned as written, without decoding.
	 */
	private String getRepoName(HttpServletRequest req) {
		String target = getTarget(req);
		int queryStart = target.indexOf("?");
		if (queryStart < 0) {
			return null;
		}
		String queryString = target.substring(queryStart + 1);
		for (String pair : queryString.split("[&;]")) {
			int eq = pair.indexOf('=');
			if (0 < eq) {
				String name = pair.substring(0, eq);
				String value = pair.substring(eq + 1);
				if (PROJECT.equals(name)) {
					return value.endsWith(".git") ? value.substring(0,
							value.length() - 4) : value;
				}
			}
		}
		return null;
	}

	private boolean isAnonymous(String ssoSession, String ssoUsername) {
		return (ANONYMOUS_SSO.equals(ssoSession) || NOBODY_USER_SSO
				.equals(ssoUsername));
	}

	private void redirectToTarget(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		String target = getTarget(req);

		// The special target project leads signed-in users to TF-Projects dashboards, so
		// sfProjectId=proj1 gives webUrl#/admin/projects/TF-Projects/proj1,dashboards; others go
		// to webUrl.
		if (isProjectTarget(target)) {
			if (webSession.get().isSignedIn()) {
				String projectId = getProjectIdSuffix(req);
				resp.sendRedirect(webUrl
						+ "#/admin/projects/TF-Projects"
						+ projectId
						+ ",dashboards");
			} else {
				resp.sendRedirect(webUrl);
			}
		} else if (isLocalOrKnownTarget(target)) {
			resp.sendRedirect(target);
		} else {
			resp.sendRedirect(webUrl);
		}
	}

	/**
	 * Paths starting with // or /\ are refused because browsers treat them as references to
	 * another host.
	 */
	private boolean isLocalOrKnownTarget(String target) {
		if (target.startsWith("/")) {
			return !target.startsWith("//") && !target.startsWith("/\\");
		}
		return isUnderBase(target, webUrl) || isUnderBase(target, tfUrl);
	}

	/**
	 * Needs an exact match or the base followed by a slash, so for a base B the target B/x is
	 * accepted while Bx is refused.
	 */
	private boolean isUnderBase(String target, String base) {
		if (base == null || base.isEmpty()) {
			return false;
		}
		String prefix = base.endsWith("/") ? base : base + "/";
		return target.equals(base) || target.startsWith(prefix);
	}

	private String getProjectIdSuffix(HttpServletRequest req) {
		String projectId = req.getParameter("sfProjectId");
		return projectId == null ? "" : "/" + projectId;
	}

	/**
	 * Checks for "special" targets to perform custom actions
	 */
	private boolean isProjectTarget(String target) {
		return "project".equals(target);
	}

	/**
	 * No-cache headers keep the browser from reusing a cached redirect, and the full URL with its
	 * query string is requested again.
	 */
	private void redirectToThis(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException {
		setNoCache(rsp);
		rsp.sendRedirect(getFullUrl(req));
	}

	/**
	 * Values accepted by AuthConstants.isHttpOrHttpsUrl are returned as is. Anything else is
	 * URL-decoded once, and a missing or undecodable value falls back to webUrl.
	 */
	private String getTarget(HttpServletRequest req) {
		final String target = req.getParameter(TARGET);
		if (target == null) {
			// fallback to context url
			return webUrl;
		}
		if (AuthConstants.isHttpOrHttpsUrl(target)) {
			return target;
		}
		try {
			return URLDecoder.decode(target, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			LOG.error("Cannot decode URL: " + target, e);
		}
		return webUrl;
	}

	private String getFullUrl(HttpServletRequest req) {
		String query = req.getQueryString();
		return query == null ? req.getRequestURI() : req.getRequestURI() + "?" + query;
	}

	private void setNoCache(HttpServletResponse rsp) {
		rsp.setHeader("Expires", "Fri, 01 Jan 1980 00:00:00 GMT");
		rsp.setHeader("Pragma", "no-cache");
		rsp.setHeader("Cache-Control", "no-cache, must-revalidate");
	}
}
