/*
 * Runs the teamforge-slave plug-in inside a Gerrit acceptance server and calls its hooks directly.
 * It tests the authentication backend with HTTP and SSH requests, the realm's user data, and the
 * capability and ref controllers taken from the plug-in's injector. A StandIn server answers the
 * plug-in's remote calls; it is started once per class, from the data the teamforge.data property
 * names. teamForgeConfig builds the server config that points at it, and setUp writes the secrets
 * before the framework's own setup runs. User alice gets a newly generated SSH key so the key
 * check can be tested.
 */
package com.galroto.gerrit.replication.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.auth.SshAuthRequest;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.systemstatus.MessageOfTheDay;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.AuthException;
import com.google.gerrit.server.auth.AuthRequest;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.InvalidCredentialsException;
import com.google.gerrit.server.auth.RealmBackend;
import com.google.gerrit.server.auth.UserData;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.gerrit.server.account.UserCapabilityController;
import com.google.gerrit.server.account.UserCapabilityControllerFactory;
import com.google.gerrit.server.plugins.TestServerPlugin;
import com.google.gerrit.server.project.DefaultRefController;
import com.google.gerrit.server.project.EffectiveControl;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.RefController;
import com.google.gerrit.server.project.RefControllerFactory;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.eclipse.jgit.lib.Config;
import org.junit.Before;
import org.junit.Test;

import standin.teamforge.StandIn;
import standin.teamforge.State;

/**
 * The hooks of the maker's patched Gerrit that stock Gerrit 2.14 never calls (authentication by
 * the TeamForge backend, the realm's user data, the capability and ref controllers) and the replica
 * banner: the plug-in runs in Gerrit, and the test makes the calls the patched host made.
 */
@TestPlugin(name = "teamforge-slave",
        sysModule = "com.galroto.gerrit.replication.slave.ReplicationSlaveModule",
        httpModule = "com.galroto.gerrit.replication.slave.ReplicationSlaveHttpModule",
        sshModule = "com.galroto.gerrit.replication.slave.ReplicationSlaveSshModule")
public class SlaveHooksIT extends LightweightPluginDaemonTest {
    /**
     * These fields are static because teamForgeConfig is static and runs before any instance
     * exists. It fills both only on its first call.
     */
    private static StandIn teamForge;
    private static KeyPair aliceKey;

    @Inject
    private SecureStore secureStore;

    @Inject
    private DynamicSet<AuthBackend> authBackends;

    @Inject
    private DynamicSet<MessageOfTheDay> messages;

    @Inject
    private ProjectControl.GenericFactory projectControls;

    public SlaveHooksIT() throws IOException {
        // The acceptance framework starts the server in one rule and makes its site folder in
        // another; on Java 17 the server rule may run first. A site without etc/gerrit.config
        // would name the default secure store class, which Gerrit then loads by extending the class
        // path of Java 8's class loader.
        tempSiteDir.create();
        Path etc = Files.createDirectories(tempSiteDir.getRoot().toPath().resolve("etc"));
        // An empty file is enough: the file only has to exist, for the reason given above.
        Files.write(etc.resolve("gerrit.config"), new byte[0]);
    }

    @ConfigSuite.Default
    public static Config teamForgeConfig() throws Exception {
        // The guard makes repeat calls reuse the one server and key instead of starting more.
        if (teamForge == null) {
            State state = State.load(Paths.get(System.getProperty("teamforge.data")));
            aliceKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
            for (State.User u : state.users) {
                if ("alice".equals(u.username)) {
                    u.sshKeys.clear();
                    // alice's keys are replaced by the single generated key, so the SSH request
                    // built from aliceKey matches and any other key does not.
                    u.sshKeys.add("ssh-rsa "
                            + Base64.getEncoder().encodeToString(aliceKey.getPublicKeyBlob()) + " alice@test");
                }
            }
            teamForge = new StandIn(state);
            // Port 0 lets the system choose the port. url() is read afterwards, so the config
            // carries the chosen port.
            teamForge.start(0);
        }
        Config cfg = new Config();
        cfg.setString("teamforge", null, "url", teamForge.url());
        cfg.setString("teamforge", null, "username", "admin");
        cfg.setString("teamforge", null, "externalSystemId", "exsy1001");
        cfg.setString("teamforge", null, "replicationMode", "SLAVE");
        cfg.setBoolean("teamforge", null, "replicationEnabled", true);
        cfg.setString("plugin", "teamforge-slave", "allowGroup", "Administrators");
        // The socket binds port 0 only to learn a free port number. It is closed at once, leaving
        // that port for the plug-in's sync listener.
        try (ServerSocket s = new ServerSocket(0)) {
            cfg.setString("teamforge", null, "syncListenUrl", "http://127.0.0.1:" + s.getLocalPort() + "/");
        }
        return cfg;
    }

    @Override
    @Before
    public void setUp() throws Exception {
        // secure.config of the site, as TeamForge's installer writes it
        secureStore.set("teamforge", null, "password", "admin-secret");
        // The shared secret is copied from the StandIn state, so both sides use the same value.
        // Both entries are stored before super.setUp runs.
        secureStore.set("teamforge", null, "scmSharedSecret", teamForge.state().scmSharedSecret);
        super.setUp();
    }

    private Injector pluginInjector() throws Exception {
        // The framework keeps the loaded plug-in in a private field, read here by reflection. Its
        // sys injector holds the bindings of ReplicationSlaveModule named in the annotation.
        Field f = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
        f.setAccessible(true);
        return ((TestServerPlugin) f.get(this)).getSysInjector();
    }

    private AuthBackend teamForgeBackend() {
        // Takes the first registered backend whose domain is teamforge. If none is registered, an
        // AssertionError says so.
        for (AuthBackend backend : authBackends) {
            if ("teamforge".equals(backend.getDomain())) {
                return backend;
            }
        }
        throw new AssertionError("no teamforge auth backend");
    }

    private static HttpAuthRequest http(String user, String password, Map<String, String> params) {
        // A dynamic proxy serves as the servlet request: getParameter answers from params, and
        // every other method answers null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
        return new HttpAuthRequest(user, password, req, null);
    }

    private void refused(AuthRequest req, Class<? extends AuthException> expected) {
        try {
            teamForgeBackend().authenticate(req);
            // fail throws an AssertionError, not an AuthException, so it escapes the catch. The
            // getClass check requires the exact exception class, not a subclass.
            fail("authenticated " + req.getUsername());
        } catch (AuthException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void authBackendChecksPasswordsTokensSessionsAndKeys() throws Exception {
        AuthBackend backend = teamForgeBackend();
        AuthUser alice = backend.authenticate(http("alice", "alice-secret", ImmutableMap.of()));
        // The UUID carries the teamforge: prefix, which realmGivesTeamForgeUserData expects the
        // realm to handle.
        assertEquals("teamforge:alice", alice.getUUID().uuid());
        refused(http("alice", "wrong", ImmutableMap.of()), InvalidCredentialsException.class);
        // TeamForge refuses to log in a disabled user
        refused(http("carol", "carol-secret", ImmutableMap.of()), InvalidCredentialsException.class);

        String token = teamForge.sessions().newLoginToken("bob");
        assertEquals("bob", backend.authenticate(http(null, null,
                ImmutableMap.of("sfUsername", "bob", "sfLoginToken", token))).getUsername());
        // The same login token, sent a second time, must be refused, so each token works only
        // once.
        refused(http(null, null, ImmutableMap.of("sfUsername", "bob", "sfLoginToken", token)),
                InvalidCredentialsException.class);
        String session = teamForge.sessions().open("dave");
        // A session id passed in the us parameter is enough to log in, with no user name or
        // password.
        assertEquals("dave", backend.authenticate(http(null, null, ImmutableMap.of("us", session))).getUsername());

        // The raw key is rebuilt from alice's public key blob, the one teamForgeConfig placed in
        // the StandIn state. A second, newly generated key must be refused.
        PublicKey key = new ByteArrayBuffer(aliceKey.getPublicKeyBlob()).getRawPublicKey();
        assertEquals("alice", backend.authenticate(new SshAuthRequest("alice", null, key)).getUsername());
        PublicKey other = new ByteArrayBuffer(KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048)
                .getPublicKeyBlob()).getRawPublicKey();
        refused(new SshAuthRequest("alice", null, other), InvalidCredentialsException.class);
    }

    @Test
    public void realmGivesTeamForgeUserData() throws Exception {
        RealmBackend realm = pluginInjector().getInstance(RealmBackend.class);
        // Only the teamforge: scheme is handled; the same user name under gerrit: is not.
        assertTrue(realm.handles(AuthUser.UUID.create("teamforge:alice")));
        assertFalse(realm.handles(AuthUser.UUID.create("gerrit:alice")));
        UserData data = realm.getUserData(new AuthUser(AuthUser.UUID.create("teamforge:alice"), "alice"));
        assertEquals("Alice Developer", data.getDisplayName());
        assertEquals("alice@example.com", data.getEmailAddress());
        // The alternate addresses must include the extra address and leave out the primary, so the
        // primary is not listed twice.
        assertTrue(data.getAlternateEmails().contains("alice.dev@example.com"));
        assertFalse(data.getAlternateEmails().contains("alice@example.com"));
    }

    @Test
    public void nonAdminsKeepOnlyListedCapabilitiesAndRefPermissions() throws Exception {
        // granted in Gerrit: one capability on the replica's list, one not; a ref permission not
        // on its list
        allowGlobalCapabilities(SystemGroupBackend.REGISTERED_USERS, "createProject", "viewCaches");
        // Gerrit itself grants both capabilities and the push right. The assertions below compare
        // what the plug-in's controllers keep with what Gerrit allows.
        allow(Permission.PUSH, SystemGroupBackend.REGISTERED_USERS, "refs/heads/*");
        Injector plugin = pluginInjector();
        CurrentUser admin = identifiedUserFactory.create(this.admin.getId());
        CurrentUser user = identifiedUserFactory.create(this.user.getId());

        UserCapabilityControllerFactory capabilities = plugin.getInstance(UserCapabilityControllerFactory.class);
        UserCapabilityController adminCaps = capabilities.create(admin);
        UserCapabilityController userCaps = capabilities.create(user);
        // Gerrit's own capabilities still allow createProject, so the false answer on the next
        // line comes from the plug-in's controller alone.
        assertTrue(user.getCapabilities().canPerform("createProject"));
        assertFalse(userCaps.canPerform("createProject"));
        assertTrue(userCaps.canPerform("viewCaches"));
        assertTrue(adminCaps.canPerform("createProject"));
        // The casts require the factory to return SlaveUserCapabilityController. canEmailReviewers
        // is granted only to the admin.
        assertTrue(((SlaveUserCapabilityController) adminCaps).canEmailReviewers());
        assertFalse(((SlaveUserCapabilityController) userCaps).canEmailReviewers());

        RefControllerFactory refs = plugin.getInstance(RefControllerFactory.class);
        RefController adminRefs = refs.create(
                new EffectiveControl(projectControls.controlFor(project, admin), "refs/heads/master"));
        RefController userRefs = refs.create(
                new EffectiveControl(projectControls.controlFor(project, user), "refs/heads/master"));
        // Gerrit's default controller lets the user push, so the refusal below comes from the
        // plug-in's RefController. Read is still allowed, and push is also force blocked.
        assertTrue(new DefaultRefController.Factory().create(new EffectiveControl(
                projectControls.controlFor(project, user), "refs/heads/master")).doCanPerform("push", false));
        assertTrue(userRefs.doCanPerform("read", false));
        assertFalse(userRefs.doCanPerform("push", false));
        assertTrue(userRefs.isForceBlocked("push"));
        assertTrue(adminRefs.doCanPerform("push", false));
    }

    @Test
    public void onlyAllowedGroupsPushBesidesTheReplicationUser() throws Exception {
        allow(Permission.PUSH, SystemGroupBackend.REGISTERED_USERS, "refs/heads/*");
        // The admin's push succeeds. The user has the same push right, yet must be refused by the
        // replica.
        pushFactory.create(db, admin.getIdent(), testRepo).to("refs/heads/master").assertOkStatus();
        // the user may push in Gerrit: the replica refuses it
        pushFactory.create(db, user.getIdent(), cloneProject(project, user)).to("refs/heads/master")
                .assertErrorStatus();
    }

    @Test
    public void bannerLinksToTheMaster() throws Exception {
        for (MessageOfTheDay message : messages) {
            // The first SlaveUiWarning found decides the test, and other messages of the day are
            // skipped. fail runs only when no warning is registered.
            if (message instanceof com.galroto.gerrit.replication.slave.client.SlaveUiWarning) {
                assertTrue(message.getHtmlMessage(), message.getHtmlMessage().contains("http://127.0.0.1:8080"));
                return;
            }
        }
        fail("no replica banner");
    }
}
