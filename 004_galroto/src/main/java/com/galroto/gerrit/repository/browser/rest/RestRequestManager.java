package com.galroto.gerrit.repository.browser.rest;

import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.util.ManualRequestContext;
import com.google.gerrit.server.util.ThreadLocalRequestContext;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.concurrent.Callable;

/**
 * Runs Gerrit calls on behalf of a REST caller: the calls see that user as Gerrit's current user
 * and get a ReviewDb of their own, both for the duration of the call only.
 */
@Singleton
public class RestRequestManager {

    private final Injector injector;
    private final SchemaFactory<ReviewDb> schemaFactory;
    private final ThreadLocalRequestContext requestContext;

    @Inject
    RestRequestManager(final Injector injector,
                       final SchemaFactory<ReviewDb> schemaFactory,
                       final ThreadLocalRequestContext requestContext) {
        this.injector = injector;
        this.schemaFactory = schemaFactory;
        this.requestContext = requestContext;
    }

    /**
     * Calls the callable as the user. The previous request context is restored afterwards, also
     * when the call fails.
     */
    public <T> T callInScope(final CurrentUser user, final Callable<T> callable) throws Exception {
        try (ManualRequestContext ctx = new ManualRequestContext(user, schemaFactory, requestContext)) {
            return callable.call();
        }
    }

    /**
     * An instance whose request-scoped dependencies are resolved when it is used inside
     * {@link #callInScope}.
     */
    public <T> T getScopedInstance(final Class<T> type) {
        return injector.getInstance(type);
    }
}
