/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): a client of one Gerrit server's REST API, under
 * /a/ with the repository's credentials when it has some.
 */
package org.eclipse.egerrit.core;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.eclipse.egerrit.core.command.QueryChangesCommand;
import org.eclipse.egerrit.core.exception.EGerritException;

public class GerritClient {

	private static final Gson GSON = new Gson();

	private final GerritRepository repository;

	private final HttpClient http;

	GerritClient(GerritRepository repository) {
		this.repository = repository;
		HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
		final GerritCredentials credentials = repository.getCredentials();
		if (credentials != null && credentials.getUsername() != null) {
			builder.authenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					String password = credentials.getPassword();
					return new PasswordAuthentication(credentials.getUsername(),
							password == null ? new char[0] : password.toCharArray());
				}
			});
		}
		http = builder.build();
	}

	public GerritRepository getRepository() {
		return repository;
	}

	public QueryChangesCommand queryChanges() {
		return new QueryChangesCommand(this);
	}

	String getVersion() throws EGerritException {
		return GSON.fromJson(get("/config/server/version"), String.class);
	}

	/**
	 * The JSON Gerrit answers for a GET of the path, without its leading ")]}'" line.
	 */
	public <T> T get(String path, Class<T> type) throws EGerritException {
		return GSON.fromJson(get(path), type);
	}

	private String get(String path) throws EGerritException {
		boolean signedIn = repository.getCredentials() != null && repository.getCredentials().getUsername() != null;
		HttpRequest request = HttpRequest.newBuilder(URI.create(repository.getURI() + (signedIn ? "/a" : "") + path))
				.header("Accept", "application/json").timeout(Duration.ofMinutes(2)).GET().build();
		try {
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new EGerritException("Gerrit answered " + response.statusCode() + " for " + path + ": "
						+ response.body().trim());
			}
			String body = response.body();
			return body.startsWith(")]}'") ? body.substring(body.indexOf('\n') + 1) : body;
		} catch (IOException e) {
			throw new EGerritException(String.valueOf(e.getMessage()), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EGerritException("interrupted", e);
		}
	}

}
