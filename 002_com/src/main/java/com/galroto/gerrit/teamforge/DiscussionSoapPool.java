/*
 * Singleton pool of discussion SOAP stubs. It gives the superclass a stub provider for
 * IDiscussionAppSoap and the limit injected under ParallelRemoteCallLimit.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * <p>A wrapper for a pool of DiscussionApp instances</p>
 */
@Singleton
class DiscussionSoapPool extends AbstractSoapPool<IDiscussionAppSoap> {

  @Inject
  DiscussionSoapPool(ServiceStubProvider<IDiscussionAppSoap> provider,
      @ParallelRemoteCallLimit int limit) {
    super(provider, limit);
  }
}
