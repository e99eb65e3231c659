/*
 * Builds a new Velocity RuntimeInstance on each get call. The instance loads templates only
 * through the file resource loader, from the absolute path of the directory the subclass returns,
 * and Velocity's own log output is discarded. A failure to start is rethrown unchecked, with the
 * directory in the message.
 */
package com.galroto.gerrit.template;

import com.google.inject.Provider;

import java.io.File;

import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeInstance;

/**
 * Velocity runtime that loads templates from the files of one directory.
 */
public abstract class VelocityRuntimeProvider implements Provider<RuntimeInstance> {

    protected abstract File getTemplateDir();

    @Override
    public RuntimeInstance get() {
        RuntimeInstance runtime = new RuntimeInstance();
        runtime.setProperty(RuntimeConstants.RESOURCE_LOADER, "file");
        runtime.setProperty("file.resource.loader.path", getTemplateDir().getAbsolutePath());
        runtime.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS,
                "org.apache.velocity.runtime.log.NullLogChute");
        try {
            // init must come after every setProperty call, because the runtime reads its settings
            // when it starts.
            runtime.init();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start Velocity for " + getTemplateDir(), e);
        }
        return runtime;
    }
}
