/*
 * Tests that secure.config values survive encryption in place and are read back as clear text
 * through ConfigurationModule. Each test writes a fresh file with two entries in the teamforge
 * section and may encrypt it with EncryptedFileBasedConfig. It then reads the file through a
 * SecureStore built over that same file. Two tests swap the encrypter's static scheme field by
 * reflection and put the old value back afterwards, so the change never reaches later tests.
 */
package com.galroto.gerrit.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gerrit.server.securestore.SecureStore;
import com.tornevan.crypto.EncryptedFileBasedConfig;
import com.tornevan.crypto.SharedkeyAesEncrypter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jgit.util.FS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The crypto tools: EncryptedFileBasedConfig encrypts a secure.config in place, and the secrets
 * ConfigurationModule reads through the host's secure store come back decrypted.
 */
public class CryptoToolsTest {
    /**
     * Gives each test its own folder, so every test creates secure.config fresh and no test sees
     * another's file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's secure store, reading the file the way the patched Gerrit did. */
    private static SecureStore storeOver(File file) throws Exception {
        // The file is loaded once, here, and the store never reloads it, so it must be built after
        // the file is in its final state, as every caller does.
        final EncryptedFileBasedConfig cfg = new EncryptedFileBasedConfig(file, FS.DETECTED);
        cfg.load();
        // Only getList answers, from the loaded config. Writes and listing throw, so a test fails
        // at once if ConfigurationModule does more than read values.
        return new SecureStore() {
            @Override
            public String[] getList(String section, String subsection, String name) {
                return cfg.getStringList(section, subsection, name);
            }

            @Override
            public String[] getListForPlugin(String pluginName, String section, String subsection,
                    String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setList(String section, String subsection, String name, List<String> values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void unset(String section, String subsection, String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Iterable<EntryKey> list() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isOutdated() {
                return false;
            }

            @Override
            public void reload() {
            }
        };
    }

    private File secureConfig() throws Exception {
        File file = tmp.newFile("secure.config");
        Files.write(file.toPath(),
                "[teamforge]\n\tpassword = s3cret\n\tscmSharedSecret = shh\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** What EncryptedFileBasedConfig.main does with its argument. */
    private static void encryptInPlace(File file) throws Exception {
        EncryptedFileBasedConfig config = new EncryptedFileBasedConfig(file, FS.DETECTED);
        config.load();
        // encryptAndSave rewrites the loaded file in place, so a second pass loads values that are
        // already encrypted.
        config.encryptAndSave();
    }

    @Test
    public void encryptedFileIsReadBackDecrypted() throws Exception {
        File file = secureConfig();
        encryptInPlace(file);

        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The clear value must be gone from the bytes on disk, and the stored value must now start
        // with a brace, like the scheme prefix checked in a later test.
        assertFalse(stored, stored.contains("s3cret"));
        assertTrue(stored, stored.contains("password = {"));

        ConfigurationModule module = new ConfigurationModule();
        SecureStore store = storeOver(file);
        assertEquals("s3cret", module.getTeamForgeIntegrationPassword(store));
        assertEquals("shh", module.getTeamForgeSharedSecret(store));
    }

    @Test
    public void encryptingAgainDoesNotEncryptTwice() throws Exception {
        File file = secureConfig();
        encryptInPlace(file);
        // The second pass sees values the first pass already encrypted. Reading back the clear
        // password shows they were not wrapped a second time.
        encryptInPlace(file);

        assertEquals("s3cret", new ConfigurationModule().getTeamForgeIntegrationPassword(storeOver(file)));
    }

    @Test
    public void plainValueIsReadAsStored() throws Exception {
        File file = secureConfig();
        // Without encryptInPlace the value stays plain, and ConfigurationModule must return it
        // unchanged.
        assertEquals("s3cret", new ConfigurationModule().getTeamForgeIntegrationPassword(storeOver(file)));
    }

    /** Runs the call while the encrypter writes with the given scheme, as after a fallback. */
    private static <T> T withScheme(String scheme, Callable<T> call) throws Exception {
        // encryptionScheme is read and set with a null target, so it is a static field shared by
        // every SharedkeyAesEncrypter in the JVM.
        Field field = SharedkeyAesEncrypter.class.getDeclaredField("encryptionScheme");
        field.setAccessible(true);
        Object current = field.get(null);
        field.set(null, scheme);
        try {
            return call.call();
        } finally {
            // The restore sits in finally, so a call that throws, like the one with an unknown
            // scheme, still leaves the original scheme for later tests.
            field.set(null, current);
        }
    }

    @Test
    public void valueWrittenWithTheOtherSchemeStillDecrypts() throws Exception {
        final SharedkeyAesEncrypter crypter = new SharedkeyAesEncrypter();
        // The value is encrypted under PBEWITHMD5ANDRC2. It is decrypted after withScheme has
        // restored the original scheme, so decrypt must work from what the value itself carries.
        String weak = withScheme("PBEWITHMD5ANDRC2", () -> crypter.encrypt("s3cret"));

        assertTrue(weak, weak.startsWith("{PBEWITHMD5ANDRC2}"));
        assertEquals("s3cret", crypter.decrypt(weak));
    }

    @Test
    public void failedEncryptionIsReported() throws Exception {
        final File file = secureConfig();
        try {
            // An unknown scheme must make encryptInPlace throw IllegalStateException. fail is
            // inside the try, but it throws an AssertionError, which this catch does not swallow.
            withScheme("NoSuchScheme", () -> {
                encryptInPlace(file);
                return null;
            });
            fail("clear text saved as if encrypted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void sharedKeyRoundTripsAndRejectsOtherText() {
        SharedkeyAesEncrypter crypter = new SharedkeyAesEncrypter();
        String encrypted = crypter.encrypt("Hello, world!");

        assertEquals("Hello, world!", crypter.decrypt(encrypted));
        assertTrue(crypter.isEncrypted(encrypted));
        assertFalse(crypter.isEncrypted("Hello, world!"));
        // The test expects isEncrypted to reject a value whose tail was replaced, so a matching
        // prefix alone does not count as encrypted.
        String tampered = encrypted.substring(0, encrypted.length() - 6) + "AAAAA=";
        assertFalse(crypter.isEncrypted(tampered));
    }
}
