/*
 * Builds a bare repository under a temporary site, pushes three commits in two steps, then runs
 * MultiMailPythonTask through a PythonDispatcher whose executor counts real Python runs. Each task
 * gets a config with a basePath of git and a Mails callback that records subjects and messages;
 * await polls until the expected count arrives or a minute passes. The tests check that two equal
 * pushes share one Python run, that the same revisions pushed to another project run separately,
 * and that PythonExecutor returns standard output even when standard error is large.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.events.PushNotificationEvent;
import com.google.common.base.Suppliers;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefUpdatedEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Forum mails of a push: the multimail task runs the executor template with git-multimail (the
 * stand-in in stubs/git-multimail) on a real repository under the site's gerrit.basePath.
 */
public class PythonDispatcherTest {
    /**
     * Absolute git-multimail directory handed to PythonExecutor, so it does not depend on the
     * working directory of the Python process.
     */
    private static final String PY_PATH = Paths.get(System.getProperty("notify.basedir", "."))
            .resolve("../stubs/git-multimail").toAbsolutePath().normalize().toString();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Incremented from dispatcher threads and read by the test thread, hence atomic.
     */
    private final AtomicInteger pythonRuns = new AtomicInteger();
    private PythonDispatcher dispatcher;
    private Path site;
    private PushNotificationEvent push;

    @Before
    public void setUp() throws Exception {
        site = tmp.getRoot().toPath();
        // Placed at git/project.git, so a basePath of git and the project name project find it.
        File bare = site.resolve("git/project.git").toFile();
        Git.init().setBare(true).setDirectory(bare).call().close();
        ObjectId old;
        ObjectId head;
        try (Git work = Git.cloneRepository().setURI(bare.toURI().toString())
                .setDirectory(tmp.newFolder("work")).call()) {
            // old is the first commit pushed, so the event spans second and third, which become
            // mails 01/02 and 02/02.
            old = commit(work, "first");
            work.push().setRemote("origin").add("HEAD:refs/heads/master").call();
            commit(work, "second");
            head = commit(work, "third");
            work.push().setRemote("origin").add("HEAD:refs/heads/master").call();
        }
        push = push("project", old.name(), head.name());

        // Counts each real run before delegating to the actual execution.
        PythonExecutor executor = new PythonExecutor(PY_PATH) {
            @Override
            public String execute(PythonScript script) throws IOException, InterruptedException {
                pythonRuns.incrementAndGet();
                return super.execute(script);
            }
        };
        dispatcher = new PythonDispatcher(executor, new MultiMailPythonScript.Factory() {
            @Override
            public MultiMailPythonScript create(MultiMailParams params) {
                return new MultiMailPythonScript(new MultiMailWrapperProvider(), params);
            }
        }, 2);
        // Must run before any dispatch; tearDown stops the dispatcher after each test.
        dispatcher.start();
    }

    @After
    public void tearDown() {
        dispatcher.stop();
    }

    @Test
    public void equalPushTasksRunGitMultimailOnceAndEachGetsTheMails() throws Exception {
        // Three mails expected per callback: one branch-update summary plus one per new commit.
        Mails first = new Mails(3);
        Mails second = new Mails(3);

        dispatcher.dispatch(task(30, first));
        dispatcher.dispatch(task(30, second));

        first.await();
        second.await();
        // Two tasks for the same push and project ran git-multimail once, yet each callback
        // received all three mails.
        assertEquals(1, pythonRuns.get());
        assertEquals(3, first.subjects.size());
        assertTrue(first.subjects.get(0),
                first.subjects.get(0).startsWith("project: [project] branch master updated"));
        assertEquals("project: [project] 01/02: second", first.subjects.get(1));
        assertEquals("project: [project] 02/02: third", first.subjects.get(2));
        assertTrue(first.messages.get(2).contains("+third"));
        assertEquals(first.subjects, second.subjects);
    }

    @Test
    public void theSamePushToAnotherProjectGetsThatProjectsMails() throws Exception {
        // A bare clone at git/other.git holds the same revisions under another project name.
        Git.cloneRepository().setBare(true).setURI(site.resolve("git/project.git").toUri().toString())
                .setDirectory(site.resolve("git/other.git").toFile()).call().close();
        Mails first = new Mails(3);
        Mails other = new Mails(3);

        dispatcher.dispatch(task(30, first));
        dispatcher.dispatch(task(30, other, push("other", push.getCommand().oldRev, push.getCommand().newRev)));

        first.await();
        other.await();
        // The same revisions in a different project need a separate run, and each mail names its
        // own project.
        assertEquals(2, pythonRuns.get());
        assertEquals("project: [project] 01/02: second", first.subjects.get(1));
        assertEquals("other: [other] 01/02: second", other.subjects.get(1));
    }

    /**
     * The script writes 200000 bytes to standard error before its output; the timeout turns a hang
     * into a failure.
     */
    @Test(timeout = 60000)
    public void aScriptThatWritesMuchToStandardErrorStillGivesItsOutput() throws Exception {
        String out = new PythonExecutor(PY_PATH).execute(new PythonScript() {
            @Override
            String get() {
                return "import sys\nsys.stderr.write('w' * 200000)\nprint('mails')\n";
            }
        });
        // Only standard output comes back; none of the standard error text appears.
        assertEquals("mails\n", out);
    }

    private MultiMailPythonTask task(int jumboPushThreshold, Mails callback) {
        return task(jumboPushThreshold, callback, push);
    }

    private MultiMailPythonTask task(int jumboPushThreshold, Mails callback, PushNotificationEvent event) {
        Config config = new Config();
        // basePath is resolved against the site passed below, so git points at site/git, where the
        // repositories live.
        config.setString("gerrit", null, "basePath", "git");
        return new MultiMailPythonTask(config, site,
                new FakeRepoConfigProvider(jumboPushThreshold), event, callback);
    }

    private static PushNotificationEvent push(String project, String oldRev, String newRev) {
        RefUpdatedEvent event = new RefUpdatedEvent();
        RefUpdateAttribute refUpdate = new RefUpdateAttribute();
        refUpdate.project = project;
        refUpdate.refName = "master";
        refUpdate.oldRev = oldRev;
        refUpdate.newRev = newRev;
        // The event's fields are suppliers, so the attributes are wrapped with
        // Suppliers.ofInstance.
        event.refUpdate = Suppliers.ofInstance(refUpdate);
        AccountAttribute submitter = new AccountAttribute();
        submitter.username = "admin";
        event.submitter = Suppliers.ofInstance(submitter);
        return new PushNotificationEvent(null, event) {};
    }

    private static ObjectId commit(Git work, String name) throws Exception {
        // Each commit adds one file named after it, containing the name, and uses the name as its
        // message; that gives mail subjects like 02/02: third and the +third diff line.
        File file = new File(work.getRepository().getWorkTree(), name);
        java.nio.file.Files.write(file.toPath(), Collections.singletonList(name));
        work.add().addFilepattern(name).call();
        // Fixed author and committer keep the commits independent of the local git identity.
        RevCommit commit = work.commit().setMessage(name).setAuthor("A U Thor", "author@example.com")
                .setCommitter("A U Thor", "author@example.com").call();
        return commit.getId();
    }

    private static class Mails implements MultiMailPythonTask.Callback {
        /**
         * Copy-on-write lists, because the callback may run on dispatcher threads while the test
         * thread reads.
         */
        final List<String> subjects = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        private final int expected;

        Mails(int expected) {
            this.expected = expected;
        }

        @Override
        public boolean call(String project, String subject, String message) {
            subjects.add(project + ": " + subject);
            messages.add(message);
            return true;
        }

        void await() throws InterruptedException {
            // Gives up quietly after 60 seconds; the tests' size and index assertions then report
            // any missing mails.
            long end = System.currentTimeMillis() + 60000;
            while (subjects.size() < expected && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }
}
