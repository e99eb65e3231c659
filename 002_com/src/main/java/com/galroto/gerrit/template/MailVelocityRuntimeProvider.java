/*
 * Specializes VelocityRuntimeProvider by answering its template-directory hook with the Gerrit
 * site's mail directory.
 */
package com.galroto.gerrit.template;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;

import java.io.File;

public class MailVelocityRuntimeProvider extends VelocityRuntimeProvider {
    private final SitePaths site;

    @Inject
    public MailVelocityRuntimeProvider(final SitePaths site) {
        this.site = site;
    }

    @Override
    protected File getTemplateDir() {
        // Converts the site's mail_dir path to the File type that the hook returns.
        return site.mail_dir.toFile();
    }
}
