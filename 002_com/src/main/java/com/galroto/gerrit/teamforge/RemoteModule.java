/*
 * Wires the TeamForge SOAP clients into Guice as a private module. Six service classes are bound
 * as singletons and exposed, while the raw stubs and the SCM listener API built by the provider
 * methods stay visible only inside the module. Each stub provider turns the configured TeamForge
 * base URL into a service URL with a Constants.Config helper, then asks ClientSoapStubFactory for
 * a stub of that interface. @Singleton makes Guice build each of these once per injector.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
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
        // In a PrivateModule, binding a class does not make it visible outside; the expose calls
        // below do that.
        bind(ScmSoap.class).in(Scopes.SINGLETON);
        bind(UserSoap.class).in(Scopes.SINGLETON);
        bind(RbacSoap.class).in(Scopes.SINGLETON);
        bind(PrivateApi.class).in(Scopes.SINGLETON);
        bind(DiscussionSoap.class).in(Scopes.SINGLETON);
        bind(TeamSoap.class).in(Scopes.SINGLETON);

        // Only these six types leave the module, so code outside cannot inject a stub interface or
        // ScmListenerApi directly and must go through these services.
        expose(ScmSoap.class);
        expose(UserSoap.class);
        expose(RbacSoap.class);
        expose(PrivateApi.class);
        expose(DiscussionSoap.class);
        expose(TeamSoap.class);
    }

    @Provides
    @Singleton
    IGalroToSoap getGalroToSoap(@TeamForgeUrl String url) {
        final String serviceUrl = Constants.Config.getSoapUrl(url);
        // The factory returns an untyped stub, hence the cast. Each provider passes the same
        // interface class it casts to, so the two always match.
        return (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, serviceUrl);
    }

    @Provides
    @Singleton
    ISimpleFileStorageAppSoap getSimpleFileStorageAppSoap(@TeamForgeUrl String url) {
        final String serviceUrl = Constants.Config.getSimpleFileStorageUrl(url);
        return (ISimpleFileStorageAppSoap) ClientSoapStubFactory.getSoapStub(ISimpleFileStorageAppSoap.class, serviceUrl);
    }

    @Provides
    @Singleton
    IRbacAppSoap getRbacAppSoap(@TeamForgeUrl String url) {
        // The RBAC stub is paired with the RBAC-specific URL helper; using another helper would
        // point it at a different service endpoint.
        final String serviceUrl = Constants.Config.getRbacUrl(url);
        return (IRbacAppSoap) ClientSoapStubFactory.getSoapStub(IRbacAppSoap.class, serviceUrl);
    }

    @Provides
    @Singleton
    IScmAppSoap getScmAppSoap(@TeamForgeUrl String url) {
        final String serviceUrl = Constants.Config.getScmUrl(url);
        return (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class, serviceUrl);
    }

    @Provides
    @Singleton
    IDiscussionAppSoap getDiscussionAppSoap(@TeamForgeUrl String url) {
        final String serviceUrl = Constants.Config.getDiscussionUrl(url);
        return (IDiscussionAppSoap) ClientSoapStubFactory.getSoapStub(IDiscussionAppSoap.class, serviceUrl);
    }

    @Provides
    @Singleton
    ScmListenerApi getScmListner(@TeamForgeUrl String teamforgeUrl, @TeamForgeSharedSecret String sharedSecret,
            @TeamForgeExternalSystemId String sysID) throws Exception {
        // Unlike the other providers, this one constructs the object directly from the URL, shared
        // secret and external system id. Any exception from that constructor is declared, and
        // Guice reports it as a provisioning error when the singleton is built.
        return new ScmListenerApi(teamforgeUrl, sharedSecret, sysID);
    }

    @Provides
    @Singleton
    ITeamAppSoap getTeamAppSoap(@TeamForgeUrl String url) {
        final String serviceUrl = Constants.Config.getTeamUrl(url);
        return (ITeamAppSoap) ClientSoapStubFactory.getSoapStub(ITeamAppSoap.class, serviceUrl);
    }
}
