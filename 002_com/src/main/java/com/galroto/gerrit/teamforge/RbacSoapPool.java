/*
 * Provides the pool of IRbacAppSoap stubs that RbacSoap is built with, filled from the injected
 * ServiceStubProvider and sized by the @ParallelRemoteCallLimit value through AbstractSoapPool.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * @see AbstractSoapPool
 * 
 * 
 */
@Singleton
class RbacSoapPool extends AbstractSoapPool<IRbacAppSoap> {

    @Inject
    RbacSoapPool(ServiceStubProvider<IRbacAppSoap> serviceStubProvider,
            @ParallelRemoteCallLimit int maxNumberOfStubs) {
        super(serviceStubProvider, maxNumberOfStubs);
    }

}
