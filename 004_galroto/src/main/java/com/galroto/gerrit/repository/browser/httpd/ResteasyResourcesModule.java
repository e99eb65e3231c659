/*
 * Guice module that RESTEasy's bootstrap listener turns into the API: it binds the REST resources,
 * the exception mappers and the request filters, and provides two config-driven defaults. The
 * filters that need the principal provider or the service URL are built here by hand, with values
 * from the outer injector, then bound as instances. GerritAuthorizationFilter rejects any request
 * whose security context is not an AuthenticationContext, so it relies on an earlier filter having
 * set one. Filter order comes from each filter's @Priority, not from binding order.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.repository.browser.annotations.DefaultCommitListLimit;
import com.galroto.gerrit.repository.browser.annotations.DefaultDiffContextLines;
import com.galroto.gerrit.repository.browser.auth.SignedJwtAccessTokenDelegate;
import com.galroto.gerrit.repository.browser.auth.UserPrincipalProvider;
import com.galroto.gerrit.repository.browser.errorhandling.AppExceptionMapper;
import com.galroto.gerrit.repository.browser.errorhandling.GenericExceptionMapper;
import com.galroto.gerrit.repository.browser.filter.GerritAuthorizationFilter;
import com.galroto.gerrit.repository.browser.rest.ChangeRequestModule;
import com.galroto.gerrit.repository.browser.rest.ChangeResource;
import com.galroto.gerrit.repository.browser.rest.ProjectResource;
import com.galroto.gerrit.repository.browser.rest.QualityGateResource;
import com.galroto.gerrit.repository.browser.rest.RepositoryResource;
import com.galroto.gerrit.repository.browser.rest.RestRequestManager;
import com.galroto.gerrit.repository.browser.rest.VersionResource;
import com.galroto.rest.ForbiddenExceptionMapper;
import com.galroto.rest.NotAllowedExceptionMapper;
import com.galroto.rest.NotFoundExceptionMapper;
import com.galroto.rest.NotSupportedExceptionMapper;
import com.galroto.rest.ReaderExceptionMapper;
import com.galroto.rest.auth.AnonymousAuthenticationFilter;
import com.galroto.rest.auth.OAuthAuthenticationFilter;
import com.galroto.rest.auth.OAuthUnauthorizedExceptionMapper;
import com.galroto.rest.auth.RequireAuthenticationFilter;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.servlet.RequestScoped;

import org.eclipse.jgit.lib.Config;

@Singleton
class ResteasyResourcesModule extends AbstractModule {

    /**
     * Keys in the repository-browser section of the Gerrit server config; COMMIT_LIST_LIMIT and
     * DIFF_CONTEXT_LINES are the values used when a key is absent.
     */
    public static final String DEFAULT_COMMIT_LIST_LIMIT = "defaultCommitListLimit";

    public static final String DEFAULT_DIFF_CONTEXT_LINES = "defaultDiffContextLines";

    public static final int COMMIT_LIST_LIMIT = 50;
    public static final int DIFF_CONTEXT_LINES = 3;

    /**
     * Passed to the mapper that builds the response for unauthorized OAuth requests.
     */
    private static final String GERRIT_SERVICE_SCOPE = "urn:ctf:services:gerrit";


    private final UserPrincipalProvider principalProvider;

    private final String tfUrl;

    @Inject
    ResteasyResourcesModule(final UserPrincipalProvider principalProvider,
                                   @TeamForgeUrl final String tfUrl) {
        this.principalProvider = principalProvider;
        this.tfUrl = tfUrl;
    }

    @Override
    protected void configure() {

        this.bind(RepositoryResource.class);
        this.bind(ChangeResource.class);
        this.bind(VersionResource.class);
        this.bind(QualityGateResource.class);
        this.bind(ProjectResource.class);
        // This Jetty runs no Guice servlet filter, so it has no request scope: what is scoped to a
        // request is made anew wherever it is asked for.
        bindScope(RequestScoped.class, Scopes.NO_SCOPE);
        // Because of the scope binding above, its request-scoped bindings yield a new instance on
        // each injection.
        install(new ChangeRequestModule());
        // Bound here, so the instances it hands out come from this injector.
        this.bind(RestRequestManager.class);

        this.bind(AppExceptionMapper.class);
        this.bind(GenericExceptionMapper.class);
        // Bound to one prebuilt instance, because the mapper takes the service scope as a
        // constructor argument.
        this.bind(OAuthUnauthorizedExceptionMapper.class)
                .toInstance(new OAuthUnauthorizedExceptionMapper(GERRIT_SERVICE_SCOPE));

        this.bind(ForbiddenExceptionMapper.class);
        this.bind(ReaderExceptionMapper.class);
        this.bind(NotAllowedExceptionMapper.class);
        this.bind(NotFoundExceptionMapper.class);
        this.bind(NotSupportedExceptionMapper.class);

        // Built outside Guice with the provider from the outer injector, then bound as an
        // instance.
        AnonymousAuthenticationFilter anonymousAuthenticationFilter = new AnonymousAuthenticationFilter(this
                .principalProvider);
        this.bind(AnonymousAuthenticationFilter.class)
                .toInstance(anonymousAuthenticationFilter);

        // Access tokens are checked by a signed-JWT delegate built from the service URL.
        final OAuthAuthenticationFilter oAuthFilter =
                new OAuthAuthenticationFilter(
                        this.principalProvider, new SignedJwtAccessTokenDelegate(this.tfUrl));

        this.bind(OAuthAuthenticationFilter.class).toInstance(oAuthFilter);

        this.bind(GerritAuthorizationFilter.class);
        this.bind(RequireAuthenticationFilter.class);
    }

    /**
     * Singleton, so the value is read once, when first needed. With no entry the result is 50;
     * "defaultCommitListLimit = 100" gives 100.
     */
    @Provides
    @Singleton
    @DefaultCommitListLimit
    Integer getDefaultCommitListLimit(
            @GerritServerConfig Config config) {
        return config.getInt("repository-browser", null, DEFAULT_COMMIT_LIST_LIMIT, COMMIT_LIST_LIMIT);
    }

    @Provides
    @Singleton
    @DefaultDiffContextLines
    Integer getDefaultDiffContextLines(
            @GerritServerConfig Config config) {
        // Same rule as the commit limit: an absent defaultDiffContextLines gives 3.
        return config.getInt("repository-browser", null, DEFAULT_DIFF_CONTEXT_LINES, DIFF_CONTEXT_LINES);
    }
}
