/*
 * Lets subclasses choose a template name for a source, and falls back to "TemplateNotFound.vm"
 * when they return null.
 */
package com.galroto.gerrit.template;

public abstract class TemplateFileNameProvider<TemplateSource> {
    public String get(TemplateSource source) {
        String template = getTemplateFromSource(source);
        if (template != null) {
            return template;
        }
        return "TemplateNotFound.vm";
    }

    protected abstract String getTemplateFromSource(TemplateSource source);
}
