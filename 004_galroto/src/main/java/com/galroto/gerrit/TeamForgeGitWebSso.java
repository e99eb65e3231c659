/*
 * Serves the SSO entry point that signs a browser into Gerrit and redirects it to a checked
 * target. doGet reads the SSO session and username through TeamForgeAuthBackend. It then keeps,
 * replaces or creates the Gerrit WebSession, using AccountManager when nobody is signed in. It
 * ends in one redirect: to the target, to this same URL, or to a login or permission-denied page
 * on the tfUrl server. Every destination comes from getTarget. getTarget falls back to webUrl for
 * any target that is missing, undecodable, on another host or a scheme-bearing relative string.
 * Repository access is judged from the "p" query parameter inside the target.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.httpd.WebSession;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthResult;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that provides SSO for git web within Gerrit.
 */
@Singleton
public class TeamForgeGitWebSso extends HttpServlet {

	private static final long serialVersionUID = 9190127752758750682L;
	private static final Logger LOG = LoggerFactory.getLogger(TeamForgeGitWebSso.class);
	/**
	 * Name of the request parameter holding the redirect destination; the same name is written
	 * into the outgoing tfUrl redirect.
	 */
	private static final String TARGET = "target";
	private static final String ANONYMOUS_SSO = "uses-anonymous";
	private static final String NOBODY_USER_SSO = "nobody";
	/**
	 * Query parameter inside the target whose value names the repository; see getRepoName.
	 */
	private static final String PROJECT = "p";
	/**
	 * First %s is webUrl, second is the output of getTargetForTFRedirect; the result is appended
	 * to tfUrl, so login and permission-denied pages share one path and differ only in the
	 * parameters.
	 */
	private static final String TF_REDIRECT_URL = "/sf/scm/do/viewRepositoryError?code=PermDenied&url=%ssso/?%s";
	/**
	 * Matches strings that begin with a URI scheme, such as "ftp:x"; DOTALL lets text after the
	 * colon contain line breaks and still match.
	 */
	private static final Pattern URL_SCHEME = Pattern.compile(
			"^[A-Za-z][A-Za-z0-9+.\\-]*:.*", Pattern.DOTALL);
	
	private final String webUrl;
	private final String tfUrl;
	/**
	 * Transient fields are skipped by serialization and would be null on a deserialized copy; they
	 * are set only by the injected constructor.
	 */
	private transient AccountManager accountManager;
	private transient DynamicItem<WebSession> webSession;
	private transient ProjectControl.Factory projectControlFactory;

	/**
	 * Each constant name is read as a request parameter and appended, in declaration order, to the
	 * login redirect before the outer encoding.
	 */
	private static enum ScmAdampterParams {
		system, projectPath, root
	}

	/**
	 * Like ScmAdampterParams, but values are URL-encoded and appended after the outer encoding.
	 */
	private static enum AuthParams {
		js, us
	}

	@Inject
	TeamForgeGitWebSso(final DynamicItem<WebSession> webSession,
			final AccountManager accountManager,
			final ProjectControl.Factory projectControlFactory,
			@CanonicalWebUrl final String webUrl, @TeamForgeUrl final String tfUrl) {
		this.webSession = webSession;
		this.accountManager = accountManager;
		this.projectControlFactory = projectControlFactory;
		this.webUrl = webUrl;
		this.tfUrl = tfUrl;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		final WebSession session = webSession.get();
		// This wrapper takes null for its first two arguments; both SSO lookups and
		// accountManager.authenticate read from it.
		final HttpAuthRequest authRequest = new HttpAuthRequest(null, null,
				req, resp);

		final String ssoSession = TeamForgeAuthBackend
				.getSsoSession(authRequest);
		final String ssoUsername = TeamForgeAuthBackend
				.getSsoUsername(authRequest);

		if (isAnonymous(ssoSession, ssoUsername)) {
			// Logging out first stops an earlier Gerrit user from carrying over. If the target is
			// not accessible anonymously, control falls through to the sign-in check below.
			session.logout();
			if (isAccessible(req)) {
				redirectToTarget(req, resp);
				return;
			}
		}

		if (session.isSignedIn()) {
			final CurrentUser currentUser = session.getUser();
			// On a name mismatch the stale session is dropped and the browser is sent back here,
			// so the next request takes the authenticate branch.
			if (currentUser.getUserName().equals(ssoUsername)) {
				redirectToTarget(req, resp);
				return;
			} else {
				session.logout();
				redirectToThis(req, resp);
				return;
			}
		} else {
			try {
				final AuthResult result = accountManager
						.authenticate(authRequest);
				// The account id is set only when the result carries one, while login is still
				// called with whatever result came back.
				if ((result != null) && (result.getAccountId() != null)) {
					session.setUserAccountId(result.getAccountId());
				}
				session.login(result, false);
				if (isAccessible(req)) {
					redirectToTarget(req, resp);
					return;
				}
			} catch (AuthException | AccountException e) {
				// A target with no repository goes straight through; a repository target sends the
				// user to the tfUrl login page with the extra parameters.
				if (isOrdinaryGerritURL(req)) {
					redirectToTarget(req, resp);
				} else {
					redirectToTFLogin(req, resp);
				}
				return;
			}
		}
		// Reached when the target's repository is not visible, after an anonymous logout or a
		// successful sign-in.
		redirectToTFPermDenied(req, resp);
	}
	
	private void redirectToTFLogin(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		boolean includeReqParams = true;
		String url = getTargetForTFRedirect(req, includeReqParams);
		String redirectUrl = tfUrl + String.format(TF_REDIRECT_URL,
				webUrl, url);
		resp.sendRedirect(redirectUrl);
	}

	private void redirectToTFPermDenied(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		boolean includeReqParams = false;
		String url = getTargetForTFRedirect(req, includeReqParams);
		String redirectUrl = tfUrl + String.format(TF_REDIRECT_URL,
				webUrl, url);
		resp.sendRedirect(redirectUrl);
	}
	
	/**
	 * Example: target "/gitweb?p=a.git" gives "target=%2Fgitweb%3Fp%3Da.git", which is encoded
	 * again to "target%3D%252Fgitweb%253Fp%253Da.git". With withParams, the ScmAdampterParams
	 * pairs are added before that second encoding and the AuthParams pairs after it.
	 */
	private String getTargetForTFRedirect(final HttpServletRequest req,
			final boolean withParams) {
		final String targetUrl = getTarget(req);
		String mustBeEncoded = TARGET + "=" + urlEncode(targetUrl);
		if (withParams) {
			mustBeEncoded += getScmAdapterParams(req);
		}
		String result = urlEncode(mustBeEncoded);
		if (withParams) {
			result += getAuthParams(req);
		}
		return result;
	}

	/**
	 * Every constant yields an "&name=value" pair; an absent request parameter is written as the
	 * text "null", because StringBuilder appends a null String that way.
	 */
	private String paramsFromEnum(final Class<? extends Enum<?>> enumData,
			final HttpServletRequest req, final boolean encodeVal) {
		StringBuilder builder = new StringBuilder();
		for (final Enum<?> enumVal : enumData.getEnumConstants()) {
			final String name = enumVal.name();
			String value = req.getParameter(name);
			if (encodeVal && (value != null)) {
				value = urlEncode(value);
			}
			builder.append("&").append(name).append("=").append(value);
		}
		return builder.toString();
	}

	private String getScmAdapterParams(final HttpServletRequest req) {
		return paramsFromEnum(ScmAdampterParams.class, req, false);
	}

	private String getAuthParams(final HttpServletRequest req) {
		return paramsFromEnum(AuthParams.class, req, true);
	}

	/**
	 * URLEncoder turns spaces into "+". UTF-8 is a charset every Java platform must support, so
	 * the empty-string fallback is reached only if the encoder rejects it.
	 */
	private String urlEncode(final String toEncode) {
		try {
			return URLEncoder.encode(toEncode, StandardCharsets.UTF_8.displayName());
		} catch (final UnsupportedEncodingException e) {
			LOG.error("Unsuported encoding", e);
		}
		return "";
	}

	private boolean isOrdinaryGerritURL(final HttpServletRequest req) {
		return getRepoName(req) == null;
	}

	/**
	 * Targets without a repository count as accessible. Otherwise access needs every ref of the
	 * project to be visible, and an unknown project yields false.
	 */
	private boolean isAccessible(final HttpServletRequest req) {
		final String repoName = getRepoName(req);
		if (repoName == null) {
			return true;
		}
		final Project.NameKey projectKey = new Project.NameKey(repoName);
		try {
			final ProjectControl projectControl = projectControlFactory
					.validateFor(projectKey);
			return projectControl.allRefsAreVisible();
		} catch (final NoSuchProjectException e) {
			LOG.warn("Repo not found {}", repoName);
			return false;
		}
	}

	/**
	 * Splits the target's query on '&' or ';' and returns the first "p" value, undecoded, with one
	 * trailing ".git" removed; "/gitweb?p=foo.git;a=summary" yields "foo". Pairs with no name
	 * before '=' are skipped.
	 */
	private String getRepoName(final HttpServletRequest req) {
		final String target = getTarget(req);
		final int queryStart = target.indexOf("?");
		if (queryStart < 0) {
			return null;
		}
		final String queryString = target.substring(queryStart + 1);
		for (final String pair : queryString.split("[&;]")) {
			final int eq = pair.indexOf('=');
			if (0 < eq) {
				final String name = pair.substring(0, eq);
				final String value = pair.substring(eq + 1);
				if (PROJECT.equals(name)) {
					return value.endsWith(".git") ? value.substring(0,
							value.length() - 4) : value;
				}
			}
		}
		return null;
	}

	private boolean isAnonymous(final String ssoSession,
			final String ssoUsername) {
		return ANONYMOUS_SSO.equals(ssoSession)
				|| NOBODY_USER_SSO.equals(ssoUsername);
	}

	/**
	 * The literal target "project" is a special case. A signed-in user goes to the project
	 * dashboard, for example sfProjectId=x1 gives webUrl +
	 * "#/admin/projects/TF-Projects/x1,dashboards"; anyone else goes to webUrl. Any other target
	 * has already passed getTarget's checks.
	 */
	private void redirectToTarget(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		final String target = getTarget(req);
		if (isProjectTarget(target)) {
			if (webSession.get().isSignedIn()) {
				String projectId = getProjectIdSuffix(req);
				resp.sendRedirect(webUrl + "#/admin/projects/TF-Projects"
						+ projectId + ",dashboards");
			} else {
				resp.sendRedirect(webUrl);
			}
		} else {
			resp.sendRedirect(target);
		}
	}
	
	private String getProjectIdSuffix(final HttpServletRequest req) {
		String projectId = req.getParameter("sfProjectId");
		return projectId == null ? "" : "/" + projectId;
	}
	
	private boolean isProjectTarget(final String target) {
		return "project".equals(target);
	}

	private void redirectToThis(final HttpServletRequest req,
			final HttpServletResponse rsp) throws IOException {
		// The no-cache headers make the browser fetch this URL again instead of reusing a cached
		// redirect.
		setNoCache(rsp);
		rsp.sendRedirect(getFullUrl(req));
	}

	/**
	 * Absolute http(s) targets are checked as given; any other target is URL-decoded once and then
	 * checked, so "%2Fdashboard" becomes "/dashboard". A missing, rejected or undecodable target
	 * yields webUrl.
	 */
	private String getTarget(final HttpServletRequest req) {
		final String target = req.getParameter(TARGET);
		if (target == null) {
			return webUrl;
		} else if (AuthConstants.isHttpOrHttpsUrl(target)) {
			return isAllowedTarget(target) ? target : webUrl;
		}
		try {
			final String decoded = URLDecoder.decode(target, "UTF-8");
			return isAllowedTarget(decoded) ? decoded : webUrl;
		} catch (final UnsupportedEncodingException | IllegalArgumentException e) {
			LOG.error("Cannot decode URL: " + target, e);
			return webUrl;
		}
	}

	/**
	 * Absolute URLs must share a host with webUrl or tfUrl. For relative ones, backslashes become
	 * slashes first, so "\\host/x" is rejected as "//host/x", while "/q/status:open" passes
	 * because it does not start with a scheme.
	 */
	private boolean isAllowedTarget(final String target) {
		if (AuthConstants.isHttpOrHttpsUrl(target)) {
			return hasSameHost(target, webUrl) || hasSameHost(target, tfUrl);
		}
		final String normalized = target.trim().replace('\\', '/');
		return !normalized.startsWith("//")
				&& !URL_SCHEME.matcher(normalized).matches();
	}

	/**
	 * Host names are compared ignoring case and port, so a target on port 8443 matches a base with
	 * the same host. A backslash in the target's authority, a null base or an unparsable URL all
	 * give false.
	 */
	private boolean hasSameHost(final String target, final String base) {
		if (base == null) {
			return false;
		}
		try {
			final URL targetUrl = new URL(target);
			final URL baseUrl = new URL(base);
			final String authority = targetUrl.getAuthority();
			return authority != null && authority.indexOf('\\') < 0
					&& targetUrl.getHost().equalsIgnoreCase(baseUrl.getHost());
		} catch (final MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Builds a server-relative URL from the request URI and the raw query string; scheme and host
	 * are left out.
	 */
	private String getFullUrl(final HttpServletRequest req) {
		final String query = req.getQueryString();
		return query == null ? req.getRequestURI() : req.getRequestURI() + "?" + query;
	}

	private void setNoCache(final HttpServletResponse rsp) {
		rsp.setHeader("Expires", "Fri, 01 Jan 1980 00:00:00 GMT");
		rsp.setHeader("Pragma", "no-cache");
		rsp.setHeader("Cache-Control", "no-cache, must-revalidate");
	}
}
