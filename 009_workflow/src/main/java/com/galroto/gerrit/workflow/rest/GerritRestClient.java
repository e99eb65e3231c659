/*
 * Talks to a Gerrit server's REST API through Commons HttpClient with preemptive basic
 * authentication, and caches one client per host and user. getClient hands out cached instances,
 * and the constructor derives the authenticated base URL and sets up a pooled connection manager.
 * The group queries go through get, which builds the URL, retries once on 401 and turns non-2xx
 * replies into exceptions. Replies are stripped of the ")]}'" prefix line and parsed with Gson
 * into GerritGroup arrays, while schema detection probes with a separate one-off HttpClient.
 */
package com.galroto.gerrit.workflow.rest;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IProxy;
import com.galroto.ee.webclient.SourceForgeHTTPSender;
import com.galroto.gerrit.workflow.Version;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class GerritRestClient {

	private Proxy proxySettings;

	private String hostUrl;

	private String user;

	private String password;

	private String apiUrl;

	private HttpClient client;

	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;

	private static Map<String, GerritRestClient> clients = new HashMap<String, GerritRestClient>();

	private static final String AUTHENTICATED_PATH = "a";

	private static final String GROUPS = "groups";
	private static final String ACCOUNTS = "accounts";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String GLOBAL = "global";
	private static final String TF_PROJECTS = "TF-Projects/";

	public static final Version SCHEMA_VERSION_1_0_1 = new Version(1, 0, 1);
	public static final Version SCHEMA_VERSION_1_0_0 = new Version(1, 0, 0);
	public static final Version[] SUPPORTED_SCHEMA_VERSIONS = {
			SCHEMA_VERSION_1_0_1, SCHEMA_VERSION_1_0_0 };

	/**
	 * Shared by all instances. The constructor reads it once for the connection manager, while get
	 * reads it on every request. So setSocketTimeout changes request read timeouts at once, but
	 * reaches existing managers only through changeSocketTimeout.
	 */
	private static int socketTimeout = 30000;

	public static void setSocketTimeout(int socketTimeout) {
		GerritRestClient.socketTimeout = socketTimeout;
	}

	public void changeSocketTimeout() {
		client.getHttpConnectionManager().getParams()
				.setSoTimeout(socketTimeout);
		client.getHttpConnectionManager().getParams()
				.setConnectionTimeout(socketTimeout);
		client.getParams().setSoTimeout(socketTimeout);
	}

	/**
	 * A cached client whose password differs is shut down and dropped before a new one is built
	 * and stored. A matching one is returned as is, so the proxy argument only matters when a
	 * client is created.
	 */
	public static GerritRestClient getClient(Proxy proxy, String hostUrl,
			String user, String password) {
		GerritRestClient client = clients.get(hostUrl + "." + user);
		if (client != null) {
			if (!client.getPassword().equals(password)) {
				// need a new client because password has changed
				clients.remove(hostUrl + "." + user);
				client.shutdown();
				client = null;
			}
		}
		if (client == null) {
			client = new GerritRestClient(proxy, hostUrl, user, password);
			clients.put(hostUrl + "." + user, client);
		}
		return client;
	}

	public GerritRestClient(Proxy proxySettings, String hostUrl, String user,
			String password) {
		this.proxySettings = proxySettings;
		this.hostUrl = hostUrl;
		this.user = user;
		this.password = password;
		// build the API Url and API Client.
		// This is required for future API REST Calls
		StringBuffer url = new StringBuffer(hostUrl);
		if (!hostUrl.endsWith("/")) {
			url.append("/");
		}
		url.append(AUTHENTICATED_PATH);
		apiUrl = url.toString();
		MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
		httpConnectionManager.getParams().setMaxTotalConnections(20);
		httpConnectionManager.getParams().setSoTimeout(socketTimeout);
		httpConnectionManager.getParams().setConnectionTimeout(socketTimeout);
		client = new HttpClient(httpConnectionManager);
		client.getHttpConnectionManager().getParams()
				.setSoTimeout(socketTimeout);
		client.getHttpConnectionManager().getParams()
				.setConnectionTimeout(socketTimeout);
		if (proxySettings != null) {
			proxySettings.setProxy(client);
		}

		// Credentials are scoped to the host name and port parsed from hostUrl, so they are
		// offered only to that server.
		client.getState().setCredentials(
				new AuthScope(getDomain(hostUrl), getPort(hostUrl)),
				new UsernamePasswordCredentials(user, password));

		// http basic authentication: send the authorisation header preemptively
		client.getParams().setAuthenticationPreemptive(true);
	}

	/**
	 * Returns a fresh client that is not in the cache and has its own connection manager, built
	 * from the same settings.
	 */
	@Override
	public GerritRestClient clone() {
		return new GerritRestClient(proxySettings, hostUrl, user, password);
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Probes the backend plugin's static schema file for each supported version in array order,
	 * newest first. Returns the first version isFound accepts, or null if none is accepted.
	 */
	public Version getSchemaVersion() {
		StringBuffer pluginUrl = new StringBuffer(hostUrl);
		if (!hostUrl.endsWith("/")) {
			pluginUrl.append("/");
		}
		pluginUrl.append("plugins/gerrit-workflow-backend/static/GerritWorkflow-");
		Version version = null;
		for (Version checkVersion : SUPPORTED_SCHEMA_VERSIONS) {
			if (isFound(pluginUrl.toString() + checkVersion + ".xsd")) {
				version = checkVersion;
				break;
			}
		}
		return version;
	}

	public GerritGroup[] getGroups() throws Exception {
		String apiOutput = get(GROUPS, null, true);
		return getGroups(apiOutput);
	}

	public GerritGroup[] getGroups(String apiOutput) throws Exception {
		List<GerritGroup> gerritGroups = new ArrayList<GerritGroup>();

		// Drops the five-character ")]}'" plus newline prefix so the rest parses as JSON.
		if (apiOutput.startsWith(")]}'\n")) {
			apiOutput = apiOutput.substring(5);
		}

		JsonObject jsonObject = getJsonObject(apiOutput);
		// Top-level keys are group names. Entries under TF-Projects/, entries without an id, and
		// ids starting with global are skipped, so
		// {"Admins":{"id":"abc"},"Anon":{"id":"global:Anonymous-Users"}} yields only Admins.
		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
			if (entry.getKey().startsWith(TF_PROJECTS)) {
				continue;
			}
			JsonElement jsonElement = entry.getValue();
			JsonObject jsonGroup = jsonElement.getAsJsonObject();
			JsonElement idElement = jsonGroup.get(ID);
			if(idElement == null) {
				continue;
			}
			if (idElement.getAsString().startsWith(GLOBAL)) {
				continue;
			}
			GerritGroup group = new GerritGroup();
			group.setName(entry.getKey());
			group.setId(idElement.getAsString());
			gerritGroups.add(group);
		}
		GerritGroup[] gerritGroupArray = new GerritGroup[gerritGroups.size()];
		gerritGroups.toArray(gerritGroupArray);
		return gerritGroupArray;
	}

	/**
	 * The groups Gerrit counts the account in, with their ids decoded to the group UUIDs the
	 * review rules name (global:Registered-Users, a Gerrit group's UUID, teamforge:...).
	 */
	public GerritGroup[] getAccountGroups(String account) throws Exception {
		// Requests apiUrl/accounts/<account>/groups, with the account form-encoded so characters
		// such as '/' or '@' stay inside one path segment.
		String apiOutput = get(ACCOUNTS, URLEncoder.encode(account, "UTF-8") + "/" + GROUPS, true);
		if (apiOutput.startsWith(")]}'\n")) {
			apiOutput = apiOutput.substring(5);
		}
		List<GerritGroup> gerritGroups = new ArrayList<GerritGroup>();
		for (JsonElement jsonElement : new JsonParser().parse(apiOutput).getAsJsonArray()) {
			JsonObject jsonGroup = jsonElement.getAsJsonObject();
			GerritGroup group = new GerritGroup();
			group.setName(jsonGroup.get(NAME).getAsString());
			// Ids are decoded back, so "global%3AAnonymous-Users" becomes
			// "global:Anonymous-Users".
			group.setId(URLDecoder.decode(jsonGroup.get(ID).getAsString(), "UTF-8"));
			gerritGroups.add(group);
		}
		return gerritGroups.toArray(new GerritGroup[gerritGroups.size()]);
	}

	private JsonObject getJsonObject(String apiOutput) {
		JsonParser jsonParser = new JsonParser();
		JsonElement contentJson = jsonParser.parse(apiOutput);
		JsonObject jsonObject = contentJson.getAsJsonObject();
		return jsonObject;
	}

	/**
	 * Instances that callers already hold keep their shut-down connection manager; the next
	 * getClient call builds new ones.
	 */
	public static void clearClients() {
		for (GerritRestClient cachedClient : clients.values()) {
			cachedClient.shutdown();
		}
		clients.clear();
	}

	private void shutdown() {
		if (client.getHttpConnectionManager() instanceof MultiThreadedHttpConnectionManager) {
			((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
	}

	private static String getDomain(String url) {

		// Eliminate protocol
		String result = url;
		int colonSlashSlash = url.indexOf("://");
		if (colonSlashSlash >= 0) {
			result = url.substring(colonSlashSlash + 3);
		}

		int colonPort = result.indexOf(':');
		int requestPath = result.indexOf('/');

		// Find the ending position.
		int substringEnd = -1;
		if (colonPort > 0 && requestPath > 0) {
			substringEnd = Math.min(colonPort, requestPath);
		} else if (colonPort > 0) {
			substringEnd = colonPort;
		} else if (requestPath > 0) {
			substringEnd = requestPath;
		} else {
			substringEnd = result.length();
		}

		return result.substring(0, substringEnd);
	}

	private static int getPort(String url) {
		int colonSlashSlash = url.indexOf("://");

		// Find the position of the path
		int firstSlash = url.indexOf("/", colonSlashSlash + 3);
		int colonPort = url.indexOf(':', colonSlashSlash + 1);

		// indexOf() returns -1 if the character is not found
		if (firstSlash == -1) {
			firstSlash = url.length();
		}

		if (colonPort < 0 || colonPort > firstSlash) {
			return url.matches("https.*") ? HTTPS_PORT : HTTP_PORT;
		} else {
			int requestPath = url.indexOf('/', colonPort + 1);
			int end = (requestPath < 0) ? url.length() : requestPath;

			String port = url.substring(colonPort + 1, end);
			if (port.length() == 0) {
				return url.matches("https.*") ? HTTPS_PORT : HTTP_PORT;
			} else {
				return Integer.parseInt(port);
			}
		}
	}

	/**
	 * Reads the whole body into a string, unzipping it first when Content-Encoding is gzip and
	 * decoding with the response's reported charset. Returns null when there is no body stream.
	 */
	private String getResponseBody(HttpMethodBase httpMethod)
			throws UnsupportedEncodingException, IOException {
		Header contentEncoding = httpMethod.getResponseHeader("Content-Encoding");
		boolean contentCompressed = (contentEncoding != null)
				&& contentEncoding.getValue().equalsIgnoreCase("gzip");

		String response = null;
		InputStream inputStream = httpMethod.getResponseBodyAsStream();
		if (inputStream != null) {
			if (contentCompressed)
				inputStream = new GZIPInputStream(inputStream);

			StringBuffer output = new StringBuffer();
			Reader unbufferedReader = new InputStreamReader(inputStream,
					httpMethod.getResponseCharSet());
			BufferedReader reader = new BufferedReader(unbufferedReader);
			int ch;
			while ((ch = reader.read()) > -1) {
				output.append((char) ch);
			}
			reader.close();
			response = output.toString();
		}
		return response;
	}

	private String get(String apiName, String argString, boolean trailingSlash)
			throws Exception {
		return get(apiName, argString, trailingSlash, true);
	}

	/**
	 * The URL is apiUrl + "/" + apiName, then an optional "/", then argString; only spaces are
	 * escaped, as %20.
	 */
	private String get(String apiName, String argString,
			boolean trailingSlash, boolean retry) throws Exception {
		String response = null;

		StringBuffer url = new StringBuffer(apiUrl);
		url.append('/').append(apiName);
		if (trailingSlash) {
			url.append('/');
		}
		if (argString != null) {
			url.append(argString);
		}

		GetMethod httpGet = new GetMethod(url.toString().replaceAll(" ",
				"%20"));
		httpGet.getParams().setSoTimeout(socketTimeout);
		httpGet.setRequestHeader("Content-Type",
				"application/gson");
		httpGet.addRequestHeader("Accept",
				"application/gson");

		try {
			int responseCode = client.executeMethod(httpGet);
			response = getResponseBody(httpGet);
			// A 401 clears cookies and repeats the request once with retry off, so a second 401
			// falls through and is thrown. The first request's connection is released only after
			// the retry returns.
			if (responseCode == HttpStatus.SC_UNAUTHORIZED && retry) {
				client.getState().clearCookies();
				return get(apiName, argString, trailingSlash, false);
			}
			// Any non-2xx status throws an Exception whose message is the response body, which may
			// be null.
			if (!successful(responseCode)) {
				throw new Exception(response);
			}
		} catch (UnsupportedEncodingException e) {
			// Encoding failures are reported here and yield null instead of an exception, so
			// callers can receive null.
			Activator.handleError(e);
			return null;
		} finally {
			httpGet.releaseConnection();
		}
		return response;
	}

	private boolean successful(int responseCode) {
		if (responseCode >= 200 && responseCode <= 299) {
			return true;
		}
		return false;
	}

	/**
	 * Any status other than 404 counts as found, including 401 or 500, and any exception counts as
	 * not found. Each probe uses its own HttpClient with fixed 30-second timeouts, the platform
	 * proxy for this URL and SourceForgeHTTPSender setup with this client's user and password.
	 */
	private boolean isFound(String url) {
		GetMethod getMethod = null;
		try {
			HttpClient httpClient = new HttpClient();
			httpClient.getHttpConnectionManager().getParams()
					.setSoTimeout(30000);
			httpClient.getHttpConnectionManager().getParams()
					.setConnectionTimeout(30000);
			IProxy proxy = Activator.getPlatformProxy(url);
			if (proxy != null) {
				proxy.setProxy(httpClient);
			}

			SourceForgeHTTPSender.setupHttpClient(httpClient, url, user,
					password);

			httpClient.getHostConfiguration()
					.getParams()
					.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

			getMethod = new GetMethod(url);
			return httpClient.executeMethod(getMethod) != HttpStatus.SC_NOT_FOUND;

		} catch (Exception e) {
			return false;
		} finally {
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
	}
	
}
