/*
 * Stand-in for Mylyn's Gerrit connector (org.eclipse.mylyn.gerrit.core): a client of one Gerrit
 * server, asking its REST API (under /a/ with the user's HTTP credentials when a user is given).
 */
package org.eclipse.mylyn.internal.gerrit.core.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class GerritClient {

	/**
	 * Gerrit's JSON timestamps: UTC, with up to nine fraction digits.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSSSSS]");

	private static final Gson GSON = new Gson();

	private final String url;

	private final String user;

	private final String password;

	public GerritClient(String url, String user, String password) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The changes a Gerrit search finds.
	 */
	public List<GerritQueryResult> executeQuery(IProgressMonitor monitor, String queryString) throws GerritException {
		String json = get("/changes/?q=" + encode(queryString));
		return GSON.fromJson(json, new TypeToken<List<GerritQueryResult>>() {
		}.getType());
	}

	/**
	 * The change with its accounts, labels and votes, and the current revision's commit and
	 * files.
	 */
	public GerritChange getChange(String changeId, IProgressMonitor monitor) throws GerritException {
		String json = get("/changes/" + encode(changeId)
				+ "/detail?o=CURRENT_REVISION&o=CURRENT_COMMIT&o=CURRENT_FILES&o=DETAILED_ACCOUNTS&o=DETAILED_LABELS");
		return new GerritChange(GSON.fromJson(json, JsonObject.class));
	}

	private String get(String path) throws GerritException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + (user != null ? "/a" : "") + path)
					.openConnection();
			if (user != null) {
				connection.setAuthenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
					}
				});
			}
			connection.setRequestProperty("Accept", "application/json");
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : read(in);
			if (status != HttpURLConnection.HTTP_OK) {
				throw new GerritException("Gerrit answered " + status + " for " + path + ": " + body.trim());
			}
			// Gerrit puts a line against cross-site script inclusion before the JSON
			return body.startsWith(")]}'") ? body.substring(body.indexOf('\n') + 1) : body;
		} catch (IOException e) {
			throw new GerritException(e.getMessage(), e);
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			input.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	static Timestamp parseTimestamp(String value) {
		return value == null ? null : Timestamp.from(LocalDateTime.parse(value, TIMESTAMP).toInstant(ZoneOffset.UTC));
	}

}
