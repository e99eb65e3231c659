/*
 * Registers TemplateFactory.Factory as an assisted-inject factory; MailTemplateModule installs
 * this module.
 */
package com.galroto.gerrit.template;

import com.google.gerrit.extensions.config.FactoryModule;

public class TemplateModule extends FactoryModule {
    @Override
    protected void configure() {
        factory(TemplateFactory.Factory.class);
    }
}
