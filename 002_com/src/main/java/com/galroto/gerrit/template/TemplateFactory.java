/*
 * Renders a named template through a given Velocity RuntimeInstance into a string, reading the
 * template as UTF-8. Every failure is logged and turned into an absent result, so callers only
 * test for presence. Instances are made through the nested Factory, whose runtime argument is
 * assisted-injected.
 */
package com.galroto.gerrit.template;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateFactory {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateFactory.class);
    private final RuntimeInstance velocityRuntime;

    @Inject
    public TemplateFactory(@Assisted RuntimeInstance velocityRuntime) {
        this.velocityRuntime = velocityRuntime;
    }

    public Optional<String> apply(String templateName, VelocityContext context) {
        try {
            Template template = velocityRuntime.getTemplate(templateName, "UTF-8");
            StringWriter w = new StringWriter();
            template.merge(context, w);
            return Optional.of(w.toString());
        } catch (ResourceNotFoundException e) {
            String msg = String.format("Cannot find template with name: %s", templateName);
            LOG.error(msg, e);
        } catch (ParseErrorException e) {
            String msg = String.format("Cannot parse template: %s", templateName);
            LOG.error(msg, e);
        } catch (Exception e) {
            String msg = String.format("Error occurs while applying template %s", templateName);
            LOG.error(msg, e);
        }
        return Optional.absent();
    }

    /**
     * Assisted-inject factory that TemplateModule registers; callers supply the runtime.
     */
    public interface Factory {
        TemplateFactory create(RuntimeInstance velocityRuntime);
    }
}
