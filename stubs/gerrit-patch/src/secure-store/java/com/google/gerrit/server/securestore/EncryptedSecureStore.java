// Stand-in for the secure store of the maker's patched Gerrit, which stock Gerrit 2.14 lacks: it keeps
// etc/secure.config (and etc/<plugin>.secure.config) through com.tornevan.crypto.EncryptedFileBasedConfig,
// so values that its tool encrypted are read decrypted. Stock 2.14 loads it from the site's lib/ when
// gerrit.secureStoreClass names it. 002_com builds it into its jar with the classifier "secure-store",
// together with the crypto classes.
package com.google.gerrit.server.securestore;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.ProvisionException;
import com.tornevan.crypto.EncryptedFileBasedConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

public class EncryptedSecureStore extends SecureStore {
  private final SitePaths site;
  private final FileBasedConfig sec;
  private final Map<String, FileBasedConfig> pluginSec = new HashMap<>();

  static {
    // Bouncy Castle 1.56, which Gerrit 2.14 puts in a site's lib/, fails as the first SecureRandom provider:
    // installed last here, it stays last when the crypto classes insert it first.
    Security.addProvider(new BouncyCastleProvider());
  }

  @Inject
  EncryptedSecureStore(SitePaths site) {
    this.site = site;
    this.sec = load(site.secure_config.toFile());
  }

  private static FileBasedConfig load(File file) {
    FileBasedConfig cfg = new EncryptedFileBasedConfig(file, FS.DETECTED);
    try {
      cfg.load();
    } catch (IOException | ConfigInvalidException e) {
      throw new ProvisionException("Cannot load " + file, e);
    }
    return cfg;
  }

  @Override
  public String[] getList(String section, String subsection, String name) {
    return sec.getStringList(section, subsection, name);
  }

  @Override
  public synchronized String[] getListForPlugin(String pluginName, String section, String subsection,
      String name) {
    File file = site.etc_dir.resolve(pluginName + ".secure.config").toFile();
    if (!pluginSec.containsKey(pluginName) && file.exists()) {
      pluginSec.put(pluginName, load(file));
    }
    FileBasedConfig cfg = pluginSec.get(pluginName);
    return cfg != null ? cfg.getStringList(section, subsection, name) : null;
  }

  @Override
  public void setList(String section, String subsection, String name, List<String> values) {
    if (values != null) {
      sec.setStringList(section, subsection, name, values);
    } else {
      sec.unset(section, subsection, name);
    }
    save();
  }

  @Override
  public void unset(String section, String subsection, String name) {
    sec.unset(section, subsection, name);
    save();
  }

  @Override
  public Iterable<EntryKey> list() {
    List<EntryKey> result = new ArrayList<>();
    for (String section : sec.getSections()) {
      for (String subsection : sec.getSubsections(section)) {
        for (String name : sec.getNames(section, subsection)) {
          result.add(new EntryKey(section, subsection, name));
        }
      }
      for (String name : sec.getNames(section)) {
        result.add(new EntryKey(section, null, name));
      }
    }
    return result;
  }

  @Override
  public boolean isOutdated() {
    return sec.isOutdated();
  }

  @Override
  public void reload() {
    try {
      sec.load();
    } catch (IOException | ConfigInvalidException e) {
      throw new ProvisionException("Couldn't reload secure.config", e);
    }
  }

  private void save() {
    try {
      sec.save();
    } catch (IOException e) {
      throw new RuntimeException("Cannot save secure.config", e);
    }
  }
}
