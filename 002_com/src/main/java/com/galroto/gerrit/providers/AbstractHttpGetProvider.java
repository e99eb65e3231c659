package com.galroto.gerrit.providers;

import com.galroto.gerrit.Constants;
import com.google.inject.Inject;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public abstract class AbstractHttpGetProvider {
  protected final String uri;

  @Inject
  protected AbstractHttpGetProvider(URI listenUri, String endPoint) {
    // getPort() returns -1 when the URI has no port, so any port that is not positive falls back
    // to 9081. A "*" host is read as a name, as the daemon does, so that its port counts.
    URI parsed = URI.create(listenUri.toString().replace('*', 'A'));
    int port = 0 < parsed.getPort() ? parsed.getPort() : Constants.Config.DEFAULT_SYNC_SERVER_LISTEN_PORT;
    // The daemon is called with the scheme it listens on.
    String scheme = "https".equalsIgnoreCase(listenUri.getScheme()) ? "https" : "http";
    uri = String.format("%s://localhost:%s/api%s", scheme, port, endPoint);
  }

  public HttpGet get() {
    return new HttpGet(uri);
  }
}
