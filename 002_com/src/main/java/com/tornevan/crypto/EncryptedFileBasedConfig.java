/*
 * Wraps a JGit file-based config so that values are encrypted with SharedkeyAesEncrypter when
 * written and decrypted when read. A second, plain FileBasedConfig read from the same file decides
 * which keys are handled: any key that has a value there is managed. The string getters and
 * setters check this through isManaged. encryptAndSave rewrites every such key and saves the file,
 * and main runs that on one file from the command line.
 */
package com.tornevan.crypto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

public final class EncryptedFileBasedConfig extends FileBasedConfig {
	private final static Logger log = Logger.getLogger(EncryptedFileBasedConfig.class);
	
	private SharedkeyAesEncrypter crypter;
	/**
	 * Plain copy of the same file, read again on each load() and only asked whether a key has a
	 * value.
	 */
	private FileBasedConfig encryptedConfig;
	private FS fs;
	
	public EncryptedFileBasedConfig(final File cfgLocation, final FS fs) {
		super(cfgLocation, fs);
		init(fs);
	}
	
	public EncryptedFileBasedConfig(final Config base, final File cfgLocation, final FS fs) {
		super(base, cfgLocation, fs);
		init(fs);
	}

	private void init(final FS fs) {
		this.fs = fs;
		crypter = new SharedkeyAesEncrypter();
		// Exceptions from this first read are dropped; a later load() reads the file again and
		// lets them propagate.
		try {
			loadEncryptedConfig();
		} catch (Exception ignoreAndHopeForTheBest){}
		
	}

	@Override
	public String getString(final String section, final String subsection, final String name) {
		String result = super.getString(section, subsection, name);
		
		// A managed value that cannot be decrypted comes back as stored, so a plaintext secret
		// still reads as its clear value.
		if (isManaged(section, subsection, name))
			result = decrypt(result, section, name);
		
		return result;
	}
	
	@Override
	public String[] getStringList(final String section, final String subsection, final String name) {
		String[] result = super.getStringList(section, subsection, name);
		
		if (isManaged(section, subsection, name)) {
			for (int i=0; i<result.length; i++)
				result[i] = decrypt(result[i], section, name);
		}
		
		return result;
	}
	
	@Override
	public void setStringList(final String section, final String subsection, final String name, List<String> values) {
		if (isManaged(section, subsection, name)) {
			// Builds a new list rather than changing the caller's list, which may be fixed-size,
			// as the Arrays.asList list from encryptAndSave is.
			List<String> newValues = new ArrayList<String>(values.size());
			for (String value : values) {
				newValues.add(encrypt(value , section, name));
			}
			values = newValues;
		}
				
		super.setStringList(section, subsection, name, values);
	}
	
	@Override
	public void setString(final String section, final String subsection, final String name, String value) {
		if (isManaged(section, subsection, name))
			value = encrypt(value, section, name);
		super.setString(section, subsection, name, value);
	}
	
	@Override
	public void load() throws IOException, ConfigInvalidException {
		// Rereads the plain copy before the parent parses the file, so isManaged matches the file
		// as it is loaded now.
		loadEncryptedConfig();
		super.load();
	}

	/**
	 * Checks if the secrets stored in the managed sections are already encrypted
	 */
	public boolean isEncrypted() {
		// Collects the raw, undecrypted values of every managed key; if there are none, the method
		// returns true.
		List<String> values = new ArrayList<String>();
		for (String section: encryptedConfig.getSections()) {
			Set<String> subsections = new HashSet<String>(encryptedConfig.getSubsections(section));
			// Null stands for keys that sit directly under the section, with no subsection.
			subsections.add(null);
			for (String subsection: subsections) {
				Set<String> names = getNames(section, subsection);
				
				for (String name: names) {
					if (isManaged(section, subsection, name))
						values.addAll(Arrays.asList(super.getStringList(section, subsection, name)));
				}
			}
		}
		
		for (String value: values) {
			if (!crypter.isEncrypted(value))
				return false;
		}
		
		return true;
	}
	
	public void encryptAndSave() throws IOException {
		for (String section: encryptedConfig.getSections()) {
			Set<String> subsections = new HashSet<String>(encryptedConfig.getSubsections(section));
			subsections.add(null);
			for (String subsection: subsections) {
				Set<String> names = encryptedConfig.getNames(section, subsection)	;
				
				for (String name: names) {
					// The getter decrypts a value or passes plaintext through, and the setter
					// encrypts it again with a fresh salt, so values that were already encrypted
					// are rewritten too.
					String[] values = getStringList(section, subsection, name);
					setStringList(section, subsection, name, Arrays.asList(values));
				}
			}
		}
		super.save();
	}
	
	/**
	 * A value that fails to decrypt is logged and returned unchanged.
	 */
	private String decrypt(final String cryptedText, final String section, final String name) {
		try {
			return crypter.decrypt(cryptedText);
		} catch (SharedkeyAesEncrypter.Failure ex) {
			log.warn("Field "+name+" of section "+section+" was not encrypted!");
			return cryptedText;
		}
	}
	
	private String encrypt(final String clearText, final String section, final String name) {
		// Starts from the input, so a value that already decrypts is stored as-is rather than
		// encrypted twice.
		String result = clearText;
		try {
			// If encryption fails, a warning is logged and an exception is thrown.
			if (!crypter.isEncrypted(clearText)) {
				result = crypter.encrypt(clearText);
			}
		} catch (SharedkeyAesEncrypter.Failure ex) {
			log.warn("Unable to encrypt Field "+name+" of section "+section, ex);
			throw new IllegalStateException("Unable to encrypt Field "+name+" of section "+section, ex);
		}
		
		return result;
	}
	
	private void loadEncryptedConfig() throws IOException, ConfigInvalidException {
		encryptedConfig = new FileBasedConfig(getFile(), fs);
		encryptedConfig.load();
	}
	
	private boolean isManaged(final String section, final String subsection, final String name) {
		// Before any copy exists, no key is managed and values pass through untouched.
		if (encryptedConfig == null)
			return false;
		
		final boolean managed = encryptedConfig.getString(section, subsection, name) != null;
		return  managed;
	}
	
	/**
	 * Loads the named file, encrypts every managed value, saves and exits with 0; it exits with 1
	 * when no argument is given or the file does not exist.
	 */
	public static void main(final String[] args) throws IOException, ConfigInvalidException {
		
		if (args.length == 0) {
			System.out.println("Please specify a config file to encrypt");
			System.exit(1);
		}
		
		final File target = new File(args[0]);
		if (!target.exists()){
			System.out.println("File "+target+" not found");
			System.exit(1);
		}
		
		final EncryptedFileBasedConfig config = new EncryptedFileBasedConfig(target, FS.detect());
		config.load();
		config.encryptAndSave();
		System.out.println("File encryption successful");
		System.exit(0);
	}
}
