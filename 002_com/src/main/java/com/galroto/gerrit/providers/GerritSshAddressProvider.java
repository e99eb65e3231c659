/*
 * Derives the Gerrit SSH address from the host of the canonical web URL and the port of the first
 * configured SSH listen address. Each call reads the URL afresh. An empty URL, an unparsable URL
 * or an empty listen list is logged and raised as IllegalArgumentException.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Strings;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.ssh.SshListenAddresses;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritSshAddressProvider implements Provider<String> {
  private static final Logger LOG = LoggerFactory.getLogger(GerritSshAddressProvider.class);
  private final Provider<String> urlProvider;
  private final List<SocketAddress> sshListen;

  @Inject
  GerritSshAddressProvider(@CanonicalWebUrl Provider<String> urlProvider,
                                  @SshListenAddresses List<SocketAddress> sshListen) {
    this.urlProvider = urlProvider;
    this.sshListen = sshListen;
  }

  @Override
  public String get() {
    String webUrl = urlProvider.get();
    if (Strings.isNullOrEmpty(webUrl)) {
      logErrorAndThrowIae("Gerrit canonical web URL can't be empty.");
    }
    URI uri = null;
    try {
      uri = new URI(webUrl);
    } catch (URISyntaxException e) {
      logErrorAndThrowIae(String.format("Invalid Gerrit canonical web URL was provided: %s", webUrl), e);
    }
    if (sshListen.isEmpty()) {
      logErrorAndThrowIae("Ssh ports list cannot be empty.");
    }
    String sshAddress = "ssh://" + uri.getHost() + ':' + ((InetSocketAddress) sshListen.get(0)).getPort();
    return sshAddress;
  }

  private void logErrorAndThrowIae(String msg) {
    logErrorAndThrowIae(msg, null);
  }

  /**
   * Always throws after logging, so callers never continue past a failed check. The cause, when
   * given, is logged but not attached to the thrown exception.
   */
  private void logErrorAndThrowIae(String msg, Exception e) {
    if (e != null) {
      LOG.error(msg, e);
    } else {
      LOG.error(msg);
    }
    throw new IllegalArgumentException(msg);
  }
}
