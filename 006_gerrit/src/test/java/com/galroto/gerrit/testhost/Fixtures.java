package com.galroto.gerrit.testhost;

import com.galroto.gerrit.host.GerritHost;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.teamforge.StandIn;
import standin.teamforge.State;

/**
 * The servers the jobs talk to in the tests: the Gerrit host filled by the host example's seed script,
 * and the TeamForge stand-in with the host example's data, its SCM viewer URLs pointed at the servers of
 * the test.
 */
public final class Fixtures {

    private static final Path EXAMPLE = Paths.get(System.getProperty("eclipse.example"));

    private Fixtures() {
    }

    /**
     * A fresh Gerrit host with the example's projects and changes (seed-gerrit.sh).
     */
    public static GerritHost gerrit(String name) throws Exception {
        GerritHost gerrit = GerritHost.builder(Paths.get("target", "gerrit-" + name).toAbsolutePath()).fresh()
                .httpPort(0).sshPort(-1).start();
        Process seed = new ProcessBuilder("bash", EXAMPLE.resolve("seed-gerrit.sh").toString(), url(gerrit))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (seed.waitFor() != 0) {
            gerrit.stop();
            throw new IOException("seed-gerrit.sh failed");
        }
        return gerrit;
    }

    /**
     * The host's URL without the trailing "/".
     */
    public static String url(GerritHost gerrit) {
        return gerrit.getHttpUrl().replaceAll("/$", "");
    }

    /**
     * The TeamForge stand-in with the example data; the external systems' SCM viewer URLs are the Gerrit
     * server, the same server under its other name (for the project with two servers) and the repository
     * browser's Gerrit URL.
     */
    public static StandIn teamForge(String gerritUrl, String browserGerritUrl) throws IOException {
        State state = State.load(EXAMPLE.resolve("teamforge-data.json"));
        for (State.ExternalSystem system : state.externalSystems) {
            if (system.id.equals("exsy2001")) {
                system.adapterParams.put("ScmViewerUrl", gerritUrl);
            } else if (system.id.equals("exsy2002")) {
                system.adapterParams.put("ScmViewerUrl", gerritUrl.replace("127.0.0.1", "localhost"));
            } else if (system.id.equals("exsy2003")) {
                system.adapterParams.put("ScmViewerUrl", browserGerritUrl);
            }
        }
        StandIn teamForge = new StandIn(state);
        teamForge.start(0);
        return teamForge;
    }

    /**
     * A seeded Gerrit host and the TeamForge stand-in pointing at it.
     */
    public static Servers servers(String name) throws Exception {
        GerritHost gerrit = gerrit(name);
        return new Servers(gerrit, teamForge(url(gerrit), "http://127.0.0.1:1/gerrit"));
    }

    public static final class Servers implements AutoCloseable {

        public final GerritHost gerrit;

        public final StandIn teamForge;

        Servers(GerritHost gerrit, StandIn teamForge) {
            this.gerrit = gerrit;
            this.teamForge = teamForge;
        }

        public String gerritUrl() {
            return url(gerrit);
        }

        @Override
        public void close() {
            teamForge.stop();
            gerrit.stop();
        }
    }
}
