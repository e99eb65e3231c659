package com.galroto.gerrit;

import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.InitFlags;
import com.google.gerrit.pgm.init.api.InitStep;
import com.google.inject.Inject;

public class HistoryProtectionInitStep implements InitStep {
    private final ConsoleUI ui;
    private final InitFlags flags;

    @Inject
    HistoryProtectionInitStep(ConsoleUI ui, InitFlags flags) {
        this.ui = ui;
        this.flags = flags;
    }

    @Override
    public void run() throws Exception {
        // The current setting, defaulting to false, becomes the prompt's default answer.
        boolean oldValue = flags.cfg.getBoolean("gerrit",
                "forceHistoryProtection", false);
        boolean newValue = ui.yesno(oldValue,
                "Force History Protection for all repositories on this server");
        // Only a true answer is written. Answering no removes the key, so readers fall back to the
        // false default.
        if (newValue) {
            flags.cfg.setBoolean("gerrit", null,
                "forceHistoryProtection", newValue);
        } else {
            flags.cfg.unset("gerrit", null,
                "forceHistoryProtection");
        }
    }

    @Override
    public void postRun() throws Exception {
        // intentionally blank
    }
}
