/*
 * Configures an AbstractHttpGetProvider with the injected sync-server listen URI and the slave
 * projects refresh REST path, so the base class targets that endpoint.
 */
package com.galroto.gerrit.replication.slave.httpd;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.galroto.gerrit.providers.AbstractHttpGetProvider;
import com.google.inject.Inject;

import java.net.URI;

public class SlaveProjectsRefreshHttpGetProvider extends AbstractHttpGetProvider {
  @Inject
  SlaveProjectsRefreshHttpGetProvider(@SyncServerListenUri URI listenUri) {
    super(listenUri, RestApiUrls.getSlaveProjectsRefreshUrl());
  }
}
