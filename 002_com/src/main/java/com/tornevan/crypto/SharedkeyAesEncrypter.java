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

/**
 * Password-based encryption with a built-in passphrase. Output is "{scheme}" followed by Base64 of
 * the salt and then the ciphertext.
 */
public class SharedkeyAesEncrypter {
	private final static String PBE_STRONG_ENCRYPTION_SCHEME="PBEWITHSHA1AND128BITAES-CBC-BC";
	private final static String PBE_WEAK_ENCRYPTION_SCHEME="PBEWITHMD5ANDRC2";
	
	/**
	 * Static, so after one fallback every instance in the JVM uses the weak scheme.
	 */
	private static String encryptionScheme = PBE_STRONG_ENCRYPTION_SCHEME;
	
	private final Logger log = Logger.getLogger(SharedkeyAesEncrypter.class);
	
	public class Failure extends RuntimeException {
    	public Failure(final String message, final Throwable cause) {
    		super(message, cause);
    	}
    	
    	public Failure(final String message) {
    		super(message);
    	}
    }
	
	private final static String PASSPHRASE_PART1 = "<PASSPHRASE_PART_1>";
	/**
	 * saltLength is used by both encrypt and decrypt; changing it makes stored values unreadable.
	 */
	private final static int iterations=2000;
	private final static String PASSPHRASE_PART2 = "<PASSPHRASE_PART_2>";
	private final static int keyLength=256;
	private final static String PASSPHRASE_PART3 = "<PASSPHRASE_PART_3>";
	private final static int saltLength = 16;
	private final static String PASSPHRASE_PART4 = "<PASSPHRASE_PART_4>";
	private final static SecureRandom random;
	
	static {
		// Position 1 makes BouncyCastle the first provider, so the BC scheme names resolve.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		random = new SecureRandom((""+System.currentTimeMillis()).getBytes());
	}
	
	/**
	 * This method can be used to encrypt some text with a symmetric password based key
	 * @return A base64 byte array encoded as a cryptic String for safe storage
	 */
	public String encrypt(final String plaintext) {
		try {
			// encrypt using the current PBE scheme
			final Cipher cipher = getCipher(encryptionScheme);
			final byte[] salt = generateSalt();
			cipher.init( Cipher.ENCRYPT_MODE, getKey(salt, encryptionScheme));

			final byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));
			
			// Pack up salt + ciphertext where the salt is at the front of the packet
			final byte[] out = new byte[salt.length + ciphertext.length];
			int pos=0;
			System.arraycopy(salt, 0, out, pos, salt.length);
			pos+=salt.length;
			System.arraycopy(ciphertext, 0, out, pos, ciphertext.length);
			
			// The prefix names the scheme used for the key. For example, 16 salt bytes plus 16
			// ciphertext bytes give 32 bytes, which is 44 Base64 characters.
			return "{"+encryptionScheme+"}"+new String(Base64.encode(out));
		} catch (InvalidKeyException keyException) {
			// The retry happens once: switchToWeakSecurity() returns false on the second call, so
			// the recursion stops.
			if (switchToWeakSecurity())
				return encrypt(plaintext);
			
			throw new Failure("Cannot encrypt value", keyException);
			
		}catch (Exception e) {
			throw new Failure("Cannot encrypt value", e);
		}
	}
	
	/**
	 * This method can be used to decrypt a cryptic (base64) encoded array of bytes as a text string
	 * @param encrypted Text representation of the base64 encoded and encrypted data
	 * @return The plain value of the decrypted password 
	 */
	public String decrypt(final String encrypted) {
		try {
			// Text without braces makes substring throw, which becomes a Failure; isEncrypted()
			// relies on this.
			final int startCipherAlgo = encrypted.indexOf('{');
			final int endCipherAlgo = encrypted.indexOf('}');
			
			final String cipherAlgo = encrypted.substring(startCipherAlgo+1, endCipherAlgo);
			
			final byte [] ciphertext = Base64.decode(encrypted.substring(endCipherAlgo+1).getBytes("UTF-8"));
			
			final byte[] salt = new byte[saltLength];
			// Input shorter than 16 decoded bytes fails here and becomes a Failure.
			System.arraycopy(ciphertext, 0, salt, 0, saltLength);
			
			// Initialise the cipher for decryption
			final Cipher cipher=getCipher(cipherAlgo);
			cipher.init(Cipher.DECRYPT_MODE, getKey(salt, cipherAlgo));
			
			// Decrypt the text
			return new String(cipher.doFinal(ciphertext, saltLength, ciphertext.length - saltLength), "UTF-8");
		} catch (Exception e) {
			throw new Failure("Cannot decrypt '"+encrypted+"'", e);
		}
	}
	
	/**
	 * This method is used by java cypher to generate a secret key
	 * 
	 * @param passphrase Seed for generating the secret key
	 * @param salt a random salt for generating the key
	 * @return key used for encrypting and decrypting the secret
	 * @throws Exception
	 */
	private SecretKey generateKey(final String passphrase, final byte[] salt, final String cipherAlgo) throws Exception {
		final char[] passphraseOut = passphrase.toCharArray();
		for (int i=0; i<passphraseOut.length; i++)
			passphraseOut[i]=(char)(passphraseOut[i]^0xca);

	    // build the password key according to PKCS#5
	    final PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keyLength);
	    final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipherAlgo);
	    return keyFactory.generateSecret(keySpec);
	}
	
	/**
	 * Derives the key from the built-in passphrase parts and the given salt.
	 * 
	 * @return A key for encrypting and decrypting; it is the same for the same salt on every call, so it is not stored anywhere
	 */
	private SecretKey getKey(final byte[] salt, final String cipherAlgo) {
		try {
		    // build the password key according to the passphrase
		    return generateKey( PASSPHRASE_PART1+PASSPHRASE_PART2+PASSPHRASE_PART3+PASSPHRASE_PART4, salt, cipherAlgo);
		} catch (Exception e) {
			throw new Failure("Encryption error!", e);
		}
	}
	
	private Cipher getCipher(final String cipherAlgo) throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance(cipherAlgo);
	}
	
	private boolean switchToWeakSecurity() {
		// A reference comparison is enough because encryptionScheme only ever holds one of the two
		// constants. Returns true only on the first switch.
		if (encryptionScheme == PBE_STRONG_ENCRYPTION_SCHEME) {
			log.warn("*** WARNING: Java JVM does not support STRONG SECURITY ***");
			log.warn("*** See: Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files ***");
			log.warn("*** http://www.oracle.com/technetwork/java/javase/downloads/index.html ***");
			log.warn("*** Falling back to "+PBE_WEAK_ENCRYPTION_SCHEME+" for password encryption in secure.config ***");
			encryptionScheme = PBE_WEAK_ENCRYPTION_SCHEME;
			return true;
		} else
			return false;
	}
	
	/**
	 * This method is used by java cypher to generate a salt
	 * @return salt used for generating the secret key
	 */
	private byte[] generateSalt() {
	    final byte[] salt = new byte[saltLength];
	    // Each call gets a new salt, so the same plaintext encrypts differently every time.
	    random.nextBytes(salt);

	    return salt;
	}	
	
	/**
	 * Check if a text is encrypted or not
	 * @return true for encrypted text, false otherwise
	 */
	public boolean isEncrypted(final String text) {
		// Encrypted here means it decrypts with this key. Each check costs a full key derivation
		// of 2000 iterations.
		try {
			decrypt(text);
			return true;
		} catch (Failure cannotDecrypt) {
			return false;
		}
	}
	
	public static void main(final String[] args) {
		try {
			final SharedkeyAesEncrypter se = new SharedkeyAesEncrypter();
			String text = "Hello, world!";
			
			System.out.println("Initial: "+text);
			
			String encrypted = se.encrypt(text);
			System.out.println("Encrypted: ["+encrypted+"] - isEncrypted: "+se.isEncrypted(encrypted));
			
			String decrypted = se.decrypt(encrypted);
			System.out.println("Decrypted: ["+decrypted+"] - isEncrypted: "+se.isEncrypted(decrypted));
			
			String mangled = mangle(encrypted);
			System.out.println("Mangled: ["+mangled+"] - isEncrypted: "+se.isEncrypted(mangled));
			if (se.isEncrypted(mangled))
				System.out.println("Mangled decrypted: "+se.decrypt(mangled));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private static String mangle(final String encrypted) {
		// Each byte except '=' padding is shifted by one, so the output keeps its length and
		// serves as a corrupted sample.
		final byte[] outBytes = encrypted.getBytes();
		for (int i=0; i<outBytes.length; i++) {
			if (outBytes[i]!='=')
				outBytes[i]++;
		}
		return new String(outBytes);
	}

}
