package com.galroto.gerrit.providers;

import com.google.inject.Inject;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public abstract class AbstractHttpGetProvider {
  protected final String uri;

  @Inject
  protected AbstractHttpGetProvider(URI listenUri, String endPoint) {
    // getPort() returns -1 when the URI has no port, so any port that is not positive falls back
    // to 9081.
    int port = 0 < listenUri.getPort() ? listenUri.getPort() : 9081;
    uri = String.format("http://localhost:%s/api%s", port, endPoint);
  }

  public HttpGet get() {
    return new HttpGet(uri);
  }
}
