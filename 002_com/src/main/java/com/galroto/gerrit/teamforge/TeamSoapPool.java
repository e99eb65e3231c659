/*
 * Supplies team service SOAP stubs from the stub provider and passes the parallel remote call
 * limit to AbstractSoapPool, which holds all of the pool's behavior.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamSoapPool
    extends AbstractSoapPool<ITeamAppSoap> {

  @Inject
  TeamSoapPool(ServiceStubProvider<ITeamAppSoap> provider,
      @ParallelRemoteCallLimit int limit) {
    super(provider, limit);
  }
}
