/*
 * Pool of IGalroToSoap stubs made by ServiceStubProvider. The injected ParallelRemoteCallLimit
 * value is handed to AbstractSoapPool as its limit.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class UserSoapPool extends AbstractSoapPool<IGalroToSoap> {

    @Inject
    UserSoapPool(ServiceStubProvider<IGalroToSoap> provider,
                 @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
