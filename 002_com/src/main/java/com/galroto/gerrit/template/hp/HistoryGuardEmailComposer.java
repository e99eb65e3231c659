/*
 * Composes history guard emails by plugging the mail-runtime template factory, the base context
 * converter and the fixed template name into MessageComposer.
 */
package com.galroto.gerrit.template.hp;

import com.galroto.gerrit.template.MailVelocityRuntime;
import com.galroto.gerrit.template.MessageComposer;
import com.galroto.gerrit.template.TemplateFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class HistoryGuardEmailComposer extends MessageComposer<HistoryGuardEmailData> {
    @Inject
    public HistoryGuardEmailComposer(@MailVelocityRuntime final TemplateFactory templateFactory,
                                     final HistoryGuardEmailDataToContextConverter toContextConverter,
                                     final HistoryGuardTemplateFileNameProvider fileNameProvider) {
        super(templateFactory, toContextConverter, fileNameProvider);
    }
}
