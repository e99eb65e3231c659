/*
 * Singleton pool of SCM SOAP stubs, sized by the parallel remote call limit; all pooling behaviour
 * is inherited from AbstractSoapPool.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class ScmSoapPool extends AbstractSoapPool<IScmAppSoap> {

    @Inject
    ScmSoapPool(ServiceStubProvider<IScmAppSoap> provider,
                @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
