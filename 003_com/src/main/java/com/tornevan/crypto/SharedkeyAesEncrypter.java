/*
 * Encrypts and decrypts strings with password-based encryption, using a passphrase built from
 * constants and a fresh random salt for each value. encrypt returns the scheme name in braces
 * followed by Base64 of salt plus ciphertext. decrypt reads the scheme back from the braces,
 * splits off the salt and reverses the steps. The scheme field is static and shared by all
 * instances: an InvalidKeyException during encryption moves it from the strong to the weak scheme
 * for good. isEncrypted tests a string by attempting to decrypt it.
 */
package com.tornevan.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class SharedkeyAesEncrypter {
    private static final String PBE_STRONG_ENCRYPTION_SCHEME = "PBEWITHSHA1AND128BITAES-CBC-BC";
    private static final String PBE_WEAK_ENCRYPTION_SCHEME = "PBEWITHMD5ANDRC2";
    /**
     * This holds the encryption scheme to be used.
     *
     * WARNING: PBEWITHSHA1AND128BITAES-CBC-BC requires JCE Unlimited Strength Jurisdiction Policy files.
     *
     * If they are missing, it switches to PBEWITHMD5ANDRC2, which is weak but better than plain
     */
    private static String encryptionScheme = PBE_STRONG_ENCRYPTION_SCHEME;

    private Logger log = Logger.getLogger(SharedkeyAesEncrypter.class);

    // passphrase parts and PBE parameters
    private static final String K1 = "KEY_PART_1";
    /**
     * decrypt derives keys with the same iteration count, key length, salt length and passphrase
     * parts as encrypt. Changing any of them makes values already stored undecryptable.
     */
    private static final int iterations = 2000;
    private static final String K2 = "KEY_PART_2";
    private static final int keyLength = 256;
    private static final String K3 = "KEY_PART_3";
    private static final int saltLength = 16;
    private static final String K4 = "KEY_PART_4";
    private static final SecureRandom random;

    static {
        // Inserted at position 1 so lookups by the scheme names here try BouncyCastle first. This
        // runs once, when the class loads.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        random = new SecureRandom();
    }

    /**
     * decrypt wraps every exception in this type, and isEncrypted relies on that. Being
     * non-static, it can only be created through an instance.
     */
    public class Failure extends RuntimeException {
        public Failure(String message, Throwable cause) {
            super(message, cause);
        }

        public Failure(String message) {
            super(message);
        }
    }

    /**
     * encrypts the given text
     *
     * @param plaintext
     *            the text to be encrypted
     * @return the encrypted text, prefixed with the scheme in braces
     */
    public String encrypt(String plaintext) {
        try {
            Cipher cipher = getCipher(encryptionScheme);
            byte[] salt = generateSalt();
            cipher.init(Cipher.ENCRYPT_MODE, getKey(salt, encryptionScheme), random);
            // getBytes uses the platform default charset, as does new String in decrypt, so a
            // round trip assumes both run with the same default.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes());

            // salt followed by ciphertext
            byte[] out = new byte[salt.length + ciphertext.length];
            // With 16 salt bytes and 16 ciphertext bytes, out holds 32 bytes: salt at 0–15 and
            // ciphertext at 16–31.
            int pos = 0;
            System.arraycopy(salt, 0, out, pos, salt.length);
            pos += salt.length;
            System.arraycopy(ciphertext, 0, out, pos, ciphertext.length);

            return "{" + encryptionScheme + "}" + new String(Base64.encode(out));

        } catch (InvalidKeyException keyException) {
            // The strong scheme may be unsupported by this JVM; retry with the weak one
            if (switchToWeakSecurity()) {
                // The retry is bounded. After the switch the scheme is weak, so a second
                // InvalidKeyException makes switchToWeakSecurity return false and Failure is
                // thrown.
                return encrypt(plaintext);
            } else {
                throw new Failure("Cannot encrypt value", keyException);
            }
        } catch (Exception e) {
            // This also catches a Failure from getKey and wraps it in a second one.
            throw new Failure("Cannot encrypt value", e);
        }
    }

    private boolean switchToWeakSecurity() {
        // The switch is one-way and static, so every instance then encrypts weakly. decrypt takes
        // the scheme from each value's prefix, not from this field.
        if (encryptionScheme == PBE_STRONG_ENCRYPTION_SCHEME) {
            log.warn("*** WARNING: Java JVM does not support STRONG SECURITY ***");
            log.warn("*** See: Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files ***");
            log.warn("*** http://www.oracle.com/technetwork/java/javase/downloads/index.html ***");
            log.warn("*** Falling back to " + PBE_WEAK_ENCRYPTION_SCHEME + " for password encryption in secure.config ***");
            encryptionScheme = PBE_WEAK_ENCRYPTION_SCHEME;
            return true;
        }
        return false;
    }

    private byte[] generateSalt() {
        byte[] salt = new byte[saltLength];
        random.nextBytes(salt);
        return salt;
    }

    public String decrypt(String encrypted) {
        try {
            // Plain text without braces gives -1 for both indexes, and substring(0, -1) throws, so
            // such input ends as a Failure.
            int startCipherAlgo = encrypted.indexOf('{');
            int endCipherAlgo = encrypted.indexOf('}');

            String cipherAlgo = encrypted.substring(startCipherAlgo + 1, endCipherAlgo);

            byte[] ciphertext = Base64.decode(encrypted.substring(endCipherAlgo + 1));
            byte[] salt = new byte[saltLength];
            // Fewer than 16 decoded bytes makes this copy throw, which also ends as a Failure.
            System.arraycopy(ciphertext, 0, salt, 0, saltLength);

            Cipher cipher = getCipher(cipherAlgo);
            cipher.init(Cipher.DECRYPT_MODE, getKey(salt, cipherAlgo), random);

            // Only the bytes after the salt are decrypted: for 32 decoded bytes that is offset 16,
            // length 16.
            return new String(cipher.doFinal(ciphertext, saltLength, ciphertext.length - saltLength));

        } catch (Exception e) {
            throw new Failure("Cannot decrypt '" + encrypted + "'", e);
        }
    }

    /**
     * Builds a PBEKeySpec from passphrase, salt, iteration count and key length, then has the
     * factory for the named scheme turn it into a key. The cipher must use the same scheme name.
     */
    private SecretKey generateKey(String passphrase, byte[] salt, String cipherAlgo) throws Exception {
        char[] passphraseOut = passphrase.toCharArray();
        for (int i = 0; i < passphraseOut.length; i++) {
            passphraseOut[i] ^= 0xCA;
        }
        PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipherAlgo);
        return keyFactory.generateSecret(keySpec);
    }

    private SecretKey getKey(byte[] bs, String cipherAlgo) {
        try {
            return generateKey(K1+K2+K3+K4, bs, cipherAlgo);
        } catch (Exception e) {
            throw new Failure("Encryption error!", e);
        }
    }

    private Cipher getCipher(String cipherAlgo) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(cipherAlgo);
    }

    /**
     * Only Failure is caught, and decrypt wraps every Exception in one. So malformed input yields
     * false instead of an exception.
     */
    public boolean isEncrypted(String s) {
        try {
            decrypt(s);
            return true;
        } catch (Failure f) {
            return false;
        }
    }

    /**
     * Shows a round trip, then checks whether the decrypted text and a mangled copy count as
     * encrypted.
     */
    public static void main(String[] args) {
        try {
            SharedkeyAesEncrypter se = new SharedkeyAesEncrypter();
            String text = "Hello, world!";
            System.out.println("Initial: " + text);

            String encrypted = se.encrypt(text);
            System.out.println("Encrypted: [" + encrypted + "] - isEncrypted: " + se.isEncrypted(encrypted));

            String decrypted = se.decrypt(encrypted);
            System.out.println("Decrypted: [" + decrypted + "] - isEncrypted: " + se.isEncrypted(decrypted));

            String mangled = mangle(encrypted);
            System.out.println("Mangled: [" + mangled + "] - isEncrypted: " + se.isEncrypted(mangled));

            if (se.isEncrypted(mangled)) {
                System.out.println("Mangled decrypted: " + se.decrypt(mangled));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static String mangle(String encrypted) {
        byte[] outBytes = encrypted.getBytes();
        for (int i = 0; i < outBytes.length; i++) {
            // Adding one to each byte turns the prefix's '}' into '~', so decrypt cannot find the
            // closing brace and isEncrypted reports false.
            if (outBytes[i] != '=') { // keep Base64 padding
                outBytes[i] = (byte)(outBytes[i] + 1); // break bytes a bit
            }
        }
        return new String(outBytes);
    }
}
