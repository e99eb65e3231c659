/*
 * Supplies a TemplateFactory bound to the mail Velocity runtime by passing the injected runtime to
 * the assisted-inject factory each time get is called.
 */
package com.galroto.gerrit.template;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.apache.velocity.runtime.RuntimeInstance;

public class MailTemplateFactoryProvider implements Provider<TemplateFactory> {
    private final TemplateFactory.Factory templateFactory;
    private final RuntimeInstance runtime;

    @Inject
    MailTemplateFactoryProvider(final TemplateFactory.Factory templateFactory,
                                @MailVelocityRuntime final RuntimeInstance runtime) {
        this.templateFactory = templateFactory;
        this.runtime = runtime;
    }

    @Override
    public TemplateFactory get() {
        // Each call builds a new TemplateFactory, but the runtime it wraps is the one singleton
        // instance.
        return templateFactory.create(runtime);
    }

}
