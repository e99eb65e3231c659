/*
 * Guice private module that wires the remote clients. It creates the three SOAP stubs and the SCM
 * listener from the configured base URL, shared secret and external system id. It also binds the
 * four wrapper classes as singletons. Only ScmSoap, UserSoap, RbacSoap and PrivateApi are exposed,
 * so the stubs and ScmListenerApi provided here are not visible to the rest of the injector.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeSharedSecret;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;

import javax.inject.Singleton;

public class RemoteModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(ScmSoap.class).in(Scopes.SINGLETON);
        bind(UserSoap.class).in(Scopes.SINGLETON);
        bind(RbacSoap.class).in(Scopes.SINGLETON);
        bind(PrivateApi.class).in(Scopes.SINGLETON);

        // Without these expose calls, the four wrappers would be injectable only inside this
        // module.
        expose(ScmSoap.class);
        expose(UserSoap.class);
        expose(RbacSoap.class);
        expose(PrivateApi.class);
    }

    @Provides @Singleton
    IGalroToSoap getGalroToSoap(@TeamForgeUrl String teamForgeUrl) {
        // Each stub gets its own endpoint derived from the same base URL. The cast narrows the
        // factory's result to the requested interface.
        String url = Constants.Config.getSoapUrl(teamForgeUrl);
        return (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, url);
    }

    @Provides @Singleton
    IRbacAppSoap getRbacAppSoap(@TeamForgeUrl String teamForgeUrl) {
        String url = Constants.Config.getRbacUrl(teamForgeUrl);
        return (IRbacAppSoap) ClientSoapStubFactory.getSoapStub(IRbacAppSoap.class, url);
    }

    @Provides @Singleton
    IScmAppSoap getScmAppSoap(@TeamForgeUrl String teamForgeUrl) {
        String url = Constants.Config.getScmUrl(teamForgeUrl);
        return (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class, url);
    }

    /**
     * Any exception from the ScmListenerApi constructor is passed on. Guice then fails to
     * provision the listener and anything that injects it, such as PrivateApi.
     */
    @Provides @Singleton
    ScmListenerApi getScmListner(
            @TeamForgeUrl String teamForgeUrl,
            @TeamForgeSharedSecret String scmSharedSecret,
            @TeamForgeExternalSystemId String externalSystemId) throws Exception {
        return new ScmListenerApi(teamForgeUrl, scmSharedSecret, externalSystemId);
    }

}
