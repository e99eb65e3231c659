/*
 * Pools ScmListenerApi instances through AbstractSoapPool. Instances come from the injected
 * ServiceStubProvider, and the pool is sized by the same @ParallelRemoteCallLimit value that
 * RbacSoapPool uses.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Holds a number of available Soap Stubs.
 * 
 * 
 */
@Singleton
class ScmListenerApiPool extends AbstractSoapPool<ScmListenerApi> {

    @Inject
    ScmListenerApiPool(ServiceStubProvider<ScmListenerApi> serviceStubProvider,
            @ParallelRemoteCallLimit int maxNumberOfStubs) {
        super(serviceStubProvider, maxNumberOfStubs);
    }

}
