/*
 * Runs during site init: asks whether to force history protection on every repository, records the
 * answer in the gerrit section of the init config, then copies the bundled mail templates into the
 * site's mail directory. Only a true answer is written; a false answer removes the key, so the
 * default of false holds.
 */
package com.galroto.gerrit;

import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.InitFlags;
import com.google.gerrit.pgm.init.api.InitStep;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class HistoryProtectionInitStep implements InitStep {
    private final ConsoleUI ui;
    private final InitFlags flags;
    private final SitePaths site;

    // Mail templates the history guard renders from the site's etc/mail.
    static final String[] MAIL_TEMPLATES = {"HistoryProtection.vm", "TemplateNotFound.vm"};

    @Inject
    HistoryProtectionInitStep(ConsoleUI ui, InitFlags flags, SitePaths site) {
        this.ui = ui;
        this.flags = flags;
        this.site = site;
    }

    @Override
    public void run() throws Exception {
        boolean oldValue = flags.cfg.getBoolean("gerrit",
                "forceHistoryProtection", false);
        // The current setting is offered as the default answer, so re-running init keeps it unless
        // the admin changes it.
        boolean newValue = ui.yesno(oldValue,
                "Force History Protection for all repositories on this server");
        if (newValue) {
            flags.cfg.setBoolean("gerrit", null,
                "forceHistoryProtection", newValue);
        } else {
            flags.cfg.unset("gerrit", null,
                "forceHistoryProtection");
        }
        // Templates already in etc/mail are kept, so a site's own wording survives a new init.
        for (String template : MAIL_TEMPLATES) {
            Path target = site.mail_dir.resolve(template);
            if (!Files.exists(target)) {
                // Creates the mail directory on first use and does nothing if it already exists.
                Files.createDirectories(site.mail_dir);
                // Each template is read from the classpath under mail/, relative to this class's
                // package.
                try (InputStream in = getClass().getResourceAsStream("mail/" + template)) {
                    Files.copy(in, target);
                }
            }
        }
    }

    @Override
    public void postRun() throws Exception {
        // intentionally blank
    }
}
