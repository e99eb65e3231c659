/*
 * Builds the Velocity context for a template. It holds a DateTool under "date", the source object
 * under "contextData", and the source's simple class name under "contextType" when the source is
 * not null.
 */
package com.galroto.gerrit.template;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;

public abstract class ToBaseContextConverter<T> {

    public VelocityContext convert(T contextData) {
        VelocityContext context = baseContext();
        context.put("contextData", contextData);
        if (contextData != null) {
            context.put("contextType", contextData.getClass().getSimpleName());
        }
        return context;
    }

    private VelocityContext baseContext() {
        VelocityContext context = new VelocityContext();
        context.put("date", new DateTool());
        return context;
    }
}
