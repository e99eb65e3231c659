/*
 * Tests HistoryProtectionInitStep against a site in a temporary folder, driving it with a console
 * that gives the same answer to every yes/no question. One test runs the step twice on the same
 * InitFlags, answering yes and then no, and checks the gerrit.forceHistoryProtection setting and
 * the mail templates under etc/mail.
 */
package com.galroto.gerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.InitFlags;
import com.google.gerrit.server.config.SitePaths;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HistoryProtectionInitStepTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Answers every yes/no question with the given answer. */
    private static ConsoleUI answering(final boolean answer) {
        // All other prompts return their defaults and print nothing, so only the yes/no answer
        // steers the step.
        return new ConsoleUI() {
            @Override public boolean isBatch() { return false; }
            @Override public void header(String fmt, Object... args) { }
            @Override public void message(String fmt, Object... args) { }
            @Override public boolean yesno(Boolean def, String fmt, Object... args) { return answer; }
            @Override public void waitForUser() { }
            @Override public String readString(String def, String fmt, Object... args) { return def; }
            @Override public String readString(String def, Set<String> allowed, String fmt, Object... args) {
                return def;
            }
            @Override public String password(String fmt, Object... args) { return null; }
            @Override public <T extends Enum<?>, A extends EnumSet<? extends T>> T readEnum(T def, A all,
                    String fmt, Object... args) {
                return def;
            }
        };
    }

    @Test
    public void answerIsWrittenAndMailTemplatesArePutInPlace() throws Exception {
        Path root = tmp.getRoot().toPath();
        // The site gets an empty gerrit.config and an existing TemplateNotFound.vm containing
        // "own", so the test can tell whether the step overwrites templates the site already has.
        Files.createDirectories(root.resolve("etc/mail"));
        Files.write(root.resolve("etc/gerrit.config"), new byte[0]);
        Files.write(root.resolve("etc/mail/TemplateNotFound.vm"), "own".getBytes(StandardCharsets.UTF_8));
        SitePaths site = new SitePaths(root);
        InitFlags flags = new InitFlags(site, null,
                Collections.<String>emptyList(), false);

        new HistoryProtectionInitStep(answering(true), flags, site).run();
        // flags.cfg is checked in memory; the file on disk is not read back.
        assertEquals("true", flags.cfg.getString("gerrit", null, "forceHistoryProtection"));
        String template = new String(Files.readAllBytes(site.mail_dir.resolve("HistoryProtection.vm")),
                StandardCharsets.UTF_8);
        assertTrue(template.contains("Subject:"));
        // a template the site already has is kept
        assertEquals("own", new String(Files.readAllBytes(site.mail_dir.resolve("TemplateNotFound.vm")),
                StandardCharsets.UTF_8));

        // Reusing the same flags means the null shows that answering no removes the key the first
        // run set, not just that it was never written.
        new HistoryProtectionInitStep(answering(false), flags, site).run();
        assertNull(flags.cfg.getString("gerrit", null, "forceHistoryProtection"));
    }
}
