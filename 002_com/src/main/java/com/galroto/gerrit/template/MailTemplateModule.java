/*
 * Wires mail templating: installs the assisted factory binding, then binds the annotated Velocity
 * runtime and template factory to their providers.
 */
package com.galroto.gerrit.template;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

import org.apache.velocity.runtime.RuntimeInstance;

public class MailTemplateModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new TemplateModule());
        // Singleton scope, so every mail template factory shares one Velocity runtime instance.
        bind(RuntimeInstance.class)
                .annotatedWith(MailVelocityRuntime.class)
                .toProvider(MailVelocityRuntimeProvider.class)
                .in(Scopes.SINGLETON);
        bind(TemplateFactory.class)
                .annotatedWith(MailVelocityRuntime.class)
                .toProvider(MailTemplateFactoryProvider.class);
    }
}
