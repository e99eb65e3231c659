/*
 * Singleton pool of simple file storage SOAP stubs, limited by the parallel remote call limit; all
 * pooling behaviour is inherited from AbstractSoapPool.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class SimpleFileStorageSoapPool extends AbstractSoapPool<ISimpleFileStorageAppSoap> {

    @Inject
    SimpleFileStorageSoapPool(ServiceStubProvider<ISimpleFileStorageAppSoap> provider,
                              @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }

}
