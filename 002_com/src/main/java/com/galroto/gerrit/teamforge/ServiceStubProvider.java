package com.galroto.gerrit.teamforge;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Pool factory for the stubs of one SOAP interface: each pooled object is the stub that the
 * remote module provides for T. The factory type stays raw, as in the commons-pool 1.5 that Gerrit
 * runs with.
 */
@SuppressWarnings("rawtypes")
class ServiceStubProvider<T> extends BasePoolableObjectFactory {
    private final Provider<T> stubProvider;

    @Inject
    ServiceStubProvider(Provider<T> stubProvider) {
        this.stubProvider = stubProvider;
    }

    @Override
    public Object makeObject() {
        return stubProvider.get();
    }
}
