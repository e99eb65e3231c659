/*
 * A Guice module that binds RestChangeQuery and supplies the request-scoped RemotePeer
 * SocketAddress. That address comes from NullSocketProvider.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.gerrit.server.RemotePeer;
import com.google.inject.AbstractModule;
import com.google.inject.servlet.RequestScoped;

import java.net.SocketAddress;

public class ChangeRequestModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(RestChangeQuery.class);
    // Each request scope gets whatever NullSocketProvider returns as the remote peer address.
    bind(SocketAddress.class)
        .annotatedWith(RemotePeer.class)
        .toProvider(NullSocketProvider.class)
        .in(RequestScoped.class);
  }
}
