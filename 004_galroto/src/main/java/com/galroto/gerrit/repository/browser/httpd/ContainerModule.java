/*
 * Registers the assisted-inject factory for GerritRequestCreator and builds the set of endpoint
 * authorizers that GerritAuthorizationFilter walks for each request. setOf declares the set so
 * that it exists even when empty, and each bind adds one authorizer as a singleton. The filter
 * denies any endpoint that no authorizer claims, so a new REST resource needs its authorizer added
 * here.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.repository.browser.GerritRequestCreator;
import com.galroto.gerrit.repository.browser.auth.ChangeAuthorizer;
import com.galroto.gerrit.repository.browser.auth.EndpointAuthorizer;
import com.galroto.gerrit.repository.browser.auth.ProjectAuthorizer;
import com.galroto.gerrit.repository.browser.auth.QualityGateAuthorizer;
import com.galroto.gerrit.repository.browser.auth.RepositoryAuthorizer;
import com.galroto.gerrit.repository.browser.auth.VersionAuthorizer;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

@Singleton
public class ContainerModule extends FactoryModule {

    @Override
    protected void configure() {
        factory(GerritRequestCreator.Factory.class);

        DynamicSet.setOf(binder(), EndpointAuthorizer.class);
        // If two authorizers claim the same endpoint, the filter uses whichever one its iteration
        // reaches first.
        DynamicSet.bind(binder(), EndpointAuthorizer.class).to(RepositoryAuthorizer.class).in(Scopes.SINGLETON);
        DynamicSet.bind(binder(), EndpointAuthorizer.class).to(ChangeAuthorizer.class).in(Scopes.SINGLETON);
        DynamicSet.bind(binder(), EndpointAuthorizer.class).to(VersionAuthorizer.class).in(Scopes.SINGLETON);
        DynamicSet.bind(binder(), EndpointAuthorizer.class).to(QualityGateAuthorizer.class).in(Scopes.SINGLETON);
        DynamicSet.bind(binder(), EndpointAuthorizer.class).to(ProjectAuthorizer.class).in(Scopes.SINGLETON);
    }

}
