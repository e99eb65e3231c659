/*
 * Runs the history-protection plug-in end to end in one Gerrit host started once for the class,
 * together with a TeamForge server process and a GreenMail SMTP server, and checks the backup
 * refs, stream events, mails, REST endpoints and top menu it produces. start() builds the state
 * every test shares: the host, a stream-events reader filling eventLines, the projects "guarded"
 * and "plain", and one local repository on the orphan branch "work". Tests push from that
 * repository to ssh URLs, then read the remote refs with ls-remote, search the collected event
 * lines and poll the received mails. Since host, repository and mailbox are shared, each test uses
 * its own branch names and looks for its own ref, event or subject rather than counting.
 */
package com.galroto.gerrit.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.host.GerritHost;
import com.galroto.gerrit.it.Hosts.Result;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The history-protection plug-in in the Gerrit host, with the TeamForge stand-in and an SMTP sink:
 * protection is off server-wide and on for the project "guarded" through its refs/meta/teamforge.
 */
public class HistoryProtectionIT {
    /**
     * Root of everything the class writes; the site and the clone below it are deleted and
     * recreated in start(), so a run never sees an earlier run's repositories.
     */
    private static final Path WORK = Paths.get("target/it-history-protection");
    private static Process standIn;
    private static GreenMail smtp;
    private static GerritHost gerrit;
    private static Process events;
    /**
     * Appended to by a background reader thread while tests search it, which is why it is the
     * copy-on-write list from Hosts.lines().
     */
    private static final List<String> eventLines = Hosts.lines();
    /**
     * The one working repository all tests commit in; it has no remote configured, so every push
     * and ls-remote names an ssh URL explicitly.
     */
    private static Path clone;

    @BeforeClass
    public static void start() throws Exception {
        // One-element array through which startStandIn hands back the URL it read from the process
        // output.
        String[] tfUrl = new String[1];
        standIn = Hosts.startStandIn(WORK.resolve("teamforge"), tfUrl);
        // The port is picked before GreenMail starts so the same number can be passed to Gerrit as
        // sendemail.smtpServerPort.
        int smtpPort = Hosts.freePort();
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Path jar = Hosts.jar("history.protection.jar");
        // gerrit.forceHistoryProtection=false switches protection off server-wide, so only
        // projects whose own settings enable it get backups; unprotectedProjectGetsNoBackup
        // depends on this. The sendemail settings send the plug-in's mails to the GreenMail server
        // on 127.0.0.1.
        gerrit = GerritHost.builder(Hosts.prepareSite(WORK.resolve("site"), jar))
                .plugin(jar)
                .config("teamforge.url", tfUrl[0])
                .config("teamforge.username", Hosts.TF_ADMIN)
                .config("teamforge.externalSystemId", "exsy1001")
                .config("gerrit.forceHistoryProtection", "false")
                .config("sendemail.enable", "true")
                .config("sendemail.smtpServer", "127.0.0.1")
                .config("sendemail.smtpServerPort", Integer.toString(smtpPort))
                .config("sendemail.from", "gerrit@example.com")
                .start();
        // Every later push relies on the admin being allowed to create and force-push any ref,
        // including the push to refs/meta/teamforge and the deletion of backup refs.
        Hosts.grantAdminAllRefs(gerrit);
        // Started before the first push so no history-protection event can be missed; events
        // arrive asynchronously and are found with Hosts.await.
        events = Hosts.streamEvents(gerrit, eventLines);

        // Deleting first and then creating the directory gives git init an empty directory even
        // when a previous run left a clone there.
        Hosts.deleteTree(WORK.resolve("clone"));
        clone = Files.createDirectories(WORK.resolve("clone"));
        Hosts.gitOk(gerrit, clone, "init", "-q");
        // Both projects are created empty through REST with an empty JSON body; only "guarded"
        // receives protection settings below.
        for (String project : new String[] {"guarded", "plain"}) {
            Hosts.gerritRest(gerrit, "PUT", "projects/" + project, "{}");
        }
        // the guarded project's TeamForge settings switch protection on
        Hosts.gitOk(gerrit, clone, "checkout", "-q", "--orphan", "meta");
        Files.write(clone.resolve("project.config"), "[project]\n\thistoryProtection = true\n"
                .getBytes(StandardCharsets.UTF_8));
        Hosts.gitOk(gerrit, clone, "add", "project.config");
        Hosts.gitOk(gerrit, clone, "commit", "-qm", "TeamForge settings");
        // Pushed only to "guarded", where the plug-in finds historyProtection = true in
        // refs/meta/teamforge; "plain" never gets this ref.
        Hosts.gitOk(gerrit, clone, "push", "-q", Hosts.sshUrl(gerrit, "guarded"), "HEAD:refs/meta/teamforge");
        // Removing project.config before switching to the new orphan branch "work" keeps the
        // settings file out of every test commit, and "work" starts with no parent.
        Hosts.gitOk(gerrit, clone, "rm", "-q", "project.config");
        Hosts.gitOk(gerrit, clone, "checkout", "-q", "--orphan", "work");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each step checks for null, directly or inside Hosts.stop, so a failure partway through
        // start() still lets this release what did start.
        Hosts.stop(events);
        if (gerrit != null) {
            gerrit.stop();
        }
        if (smtp != null) {
            smtp.stop();
        }
        Hosts.stop(standIn);
    }

    /**
     * The file's content is its own name, so each new name yields a new commit; returns the full
     * SHA-1 of HEAD with git's trailing newline trimmed.
     */
    private static String commit(String file) throws Exception {
        Files.write(clone.resolve(file), file.getBytes(StandardCharsets.UTF_8));
        Hosts.gitOk(gerrit, clone, "add", file);
        Hosts.gitOk(gerrit, clone, "commit", "-qm", "Add " + file);
        return Hosts.gitOk(gerrit, clone, "rev-parse", "HEAD").trim();
    }

    private static String remoteRefs(String project) throws Exception {
        // ls-remote prints one line per ref of the project: the SHA-1, a tab, then the ref name.
        return Hosts.gitOk(gerrit, clone, "ls-remote", Hosts.sshUrl(gerrit, project));
    }

    private static String backupOf(String project, String kind, String branch) throws Exception {
        // With (?m), ^ and $ match at each line, so this finds the first ref named refs/<kind>/,
        // then 14 digits, a dash, the branch and another dash. It returns the SHA and ref joined
        // by one space, which callers split on to get the ref name. The branch is put into the
        // regex unescaped, so it must be a plain word; "gone1" matches "refs/delete/<14
        // digits>-gone1--admin" but not a ref of branch "gone10".
        Matcher m = Pattern.compile("(?m)^(\\w+)\\s+(refs/" + kind + "/\\d{14}-" + branch + "-.*)$")
                .matcher(remoteRefs(project));
        assertTrue("no backup of " + branch + " in " + project, m.find());
        return m.group(1) + " " + m.group(2);
    }

    private static String mailSubjects() throws Exception {
        // One line per received message, "subject -> first recipient"; awaitMail and the recipient
        // check search this text, and it also serves as the failure message.
        StringBuilder sb = new StringBuilder();
        for (MimeMessage m : smtp.getReceivedMessages()) {
            sb.append(m.getSubject()).append(" -> ").append(m.getAllRecipients()[0]).append('\n');
        }
        return sb.toString();
    }

    private static void awaitMail(String subject) throws Exception {
        // Mail may arrive after the push has returned, so this polls up to 100 times at 100 ms,
        // about 10 seconds; if the subject never appears the final assertTrue reports every
        // subject seen.
        for (int i = 0; i < 100 && !mailSubjects().contains(subject); i++) {
            Thread.sleep(100);
        }
        assertTrue(mailSubjects(), mailSubjects().contains(subject));
    }

    @Test
    public void forcePushKeepsTheOldHistoryAnnouncesAndMailsIt() throws Exception {
        String url = Hosts.sshUrl(gerrit, "guarded");
        // Push the tip "old" to rw, drop it locally, commit something else and force-push: the
        // plug-in must keep "old" under refs/rewrite/ with a name ending in the branch, the new
        // tip and the pusher.
        String old = commit("rewrite-a");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "HEAD:refs/heads/rw");
        // Resetting past the pushed commit and committing anew makes the next push
        // non-fast-forward, so it needs the '+' prefix and counts as a history rewrite.
        Hosts.gitOk(gerrit, clone, "reset", "-q", "--hard", "HEAD~1");
        String rewritten = commit("rewrite-b");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "+HEAD:refs/heads/rw");

        String backup = backupOf("guarded", "rewrite", "rw");
        assertTrue(backup, backup.startsWith(old + " "));
        assertTrue(backup, backup.endsWith("-rw-" + rewritten + "-admin"));
        // The event must carry the REWRITE operation and the overwritten tip as hpSha1 together in
        // one line.
        Hosts.await(eventLines, "\"type\":\"history-protection\"", "\"operation\":\"REWRITE\"",
                "\"hpSha1\":\"" + old + "\"");
        awaitMail("[History Protection] history rewrite on guarded rw");
        // The admin's address appears among the recipients listed by mailSubjects, so the rewrite
        // mail reached it.
        assertTrue(mailSubjects().contains(GerritHost.ADMIN_EMAIL));
    }

    @Test
    public void deletedBranchesAreKeptEachUnderItsOwnName() throws Exception {
        // Two branches at the same commit are deleted in one push; both backups must hold that
        // commit yet be different refs, each named after its own branch.
        String url = Hosts.sshUrl(gerrit, "guarded");
        String tip = commit("delete-a");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "HEAD:refs/heads/gone1", "HEAD:refs/heads/gone2");
        // A refspec with an empty source, ":ref", deletes that ref on the remote.
        Hosts.gitOk(gerrit, clone, "push", "-q", url, ":refs/heads/gone1", ":refs/heads/gone2");

        String first = backupOf("guarded", "delete", "gone1");
        String second = backupOf("guarded", "delete", "gone2");
        assertTrue(first.startsWith(tip + " ") && second.startsWith(tip + " "));
        assertNotEquals(first, second);
        // For a deletion the slot between the branch and the pusher is empty, hence "--admin",
        // where a rewrite puts the new tip there.
        assertTrue(first, first.endsWith("-gone1--admin"));
        Hosts.await(eventLines, "\"operation\":\"DELETE\"", "refs/heads/gone2");
        awaitMail("[History Protection] branch deletion on guarded gone1");
    }

    @Test
    public void unprotectedProjectGetsNoBackup() throws Exception {
        String url = Hosts.sshUrl(gerrit, "plain");
        commit("plain-a");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "HEAD:refs/heads/free");
        Hosts.gitOk(gerrit, clone, "reset", "-q", "--hard", "HEAD~1");
        commit("plain-b");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "+HEAD:refs/heads/free");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, ":refs/heads/free");
        String refs = remoteRefs("plain");
        assertFalse(refs, refs.contains("refs/rewrite/") || refs.contains("refs/delete/"));
    }

    @Test
    public void backupRefsRefusePushesButAServerAdminMayDeleteThem() throws Exception {
        String url = Hosts.sshUrl(gerrit, "guarded");
        // Creating refs under refs/rewrite/ or refs/delete/ and force-pushing over an existing
        // backup must all fail with the plug-in's message, while the admin may delete the backup,
        // which is then reported as PERMANENT_DELETE by event and mail.
        commit("validator-a");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "HEAD:refs/heads/val");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, ":refs/heads/val");
        String backup = backupOf("guarded", "delete", "val").split(" ")[1];
        // A second commit gives the force-push over the backup a different value than the one the
        // backup holds.
        commit("validator-b");

        for (String ref : new String[] {"HEAD:refs/rewrite/made-up", "HEAD:refs/delete/made-up", "+HEAD:" + backup}) {
            Result r = Hosts.git(gerrit, clone, "push", url, ref);
            // code is git's exit status; out holds stdout and stderr together, which is where the
            // remote's rejection text shows up.
            assertNotEquals(r.out, 0, r.code);
            assertTrue(r.out, r.out.contains("Rejected by History Protection plugin"));
        }

        Hosts.gitOk(gerrit, clone, "push", "-q", url, ":" + backup);
        assertFalse(remoteRefs("guarded").contains(backup));
        Hosts.await(eventLines, "\"operation\":\"PERMANENT_DELETE\"", backup);
        awaitMail("[History Protection] permanent branch deletion on guarded " + backup);
    }

    @Test
    public void restListsBackupsAndLetsOnlyServerAdminsDeleteThem() throws Exception {
        String url = Hosts.sshUrl(gerrit, "guarded");
        // The list endpoint must show the backup with its tip and that commit's subject,
        // can_delete must follow the caller's rights, and deletion goes through the operations
        // endpoint only for backup refs.
        String tip = commit("rest-a");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, "HEAD:refs/heads/api");
        Hosts.gitOk(gerrit, clone, "push", "-q", url, ":refs/heads/api");
        String backup = backupOf("guarded", "delete", "api").split(" ")[1];

        Result list = Hosts.gerritRest(gerrit, "GET", "projects/guarded/history-protection~rewrites", null);
        assertEquals(list.out, 200, list.code);
        assertTrue(list.out, list.out.contains("\"ref\":\"" + backup + "\""));
        assertTrue(list.out, list.out.contains("\"old_rev\":\"" + tip + "\""));
        assertTrue(list.out, list.out.contains("\"old_rev_comment\":\"Add rest-a\""));
        assertTrue(list.out, list.out.contains("\"can_delete\":true"));

        // Creating "viewer" with an HTTP password lets the test call the REST API with Basic
        // authentication as a user who is not an administrator.
        Hosts.gerritRest(gerrit, "PUT", "accounts/viewer",
                "{\"name\":\"Viewer\",\"email\":\"viewer@example.com\",\"http_password\":\"viewerpw\"}");
        String viewer = "Basic " + java.util.Base64.getEncoder()
                .encodeToString("viewer:viewerpw".getBytes(StandardCharsets.UTF_8));
        // Hosts.http is called directly because gerritRest always sends the admin's credentials;
        // the leading ")]}'" line stays in this reply, which the contains checks tolerate.
        Result asViewer = Hosts.http("GET", gerrit.getHttpUrl() + "a/projects/guarded/history-protection~rewrites",
                viewer, null, null);
        assertTrue(asViewer.out, asViewer.out.contains("\"can_delete\":false"));
        Result refused = Hosts.http("POST", gerrit.getHttpUrl() + "a/projects/guarded/history-protection~operations",
                viewer, "application/json", "{\"backup_name\":\"" + backup + "\"}");
        assertEquals(refused.out, 400, refused.code);

        // Even for the admin, a ref outside the two backup namespaces is refused with 400 and the
        // plug-in's message.
        Result branch = Hosts.gerritRest(gerrit, "POST", "projects/guarded/history-protection~operations",
                "{\"backup_name\":\"refs/heads/master\"}");
        assertEquals(400, branch.code);
        assertTrue(branch.out, branch.out.contains("Can only delete refs from refs/rewrite/ and refs/delete/"));

        Result deleted = Hosts.gerritRest(gerrit, "POST", "projects/guarded/history-protection~operations",
                "{\"backup_name\":\"" + backup + "\"}");
        assertEquals(deleted.out, 200, deleted.code);
        assertTrue(deleted.out, deleted.out.contains("\"status\":\"OK\""));
        // After a 200 with status OK the ref is gone from the remote.
        assertFalse(remoteRefs("guarded").contains(backup));
    }

    @Test
    public void topMenuLeadsToTheHistoryRewrites() throws Exception {
        // The plug-in's "History Rewrites" menu entry must link to its list page with
        // ${projectName} still unexpanded in the server's reply.
        Result menus = Hosts.gerritRest(gerrit, "GET", "config/server/top-menus", null);
        assertTrue(menus.out, menus.out.contains("\"name\":\"History Rewrites\""));
        assertTrue(menus.out, menus.out.contains("#/x/history-protection/list/${projectName}"));
    }
}
