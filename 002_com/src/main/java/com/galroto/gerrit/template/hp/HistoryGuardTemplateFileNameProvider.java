/*
 * Always answers "HistoryProtection.vm", so the base class's "TemplateNotFound.vm" fallback is
 * never reached for history guard emails.
 */
package com.galroto.gerrit.template.hp;

import com.galroto.gerrit.template.TemplateFileNameProvider;
import com.google.inject.Singleton;

@Singleton
public class HistoryGuardTemplateFileNameProvider extends TemplateFileNameProvider<HistoryGuardEmailData> {
    @Override
    protected String getTemplateFromSource(HistoryGuardEmailData source) {
        return "HistoryProtection.vm";
    }
}
