/*
 * Holds the map that a script template is filled from. Each key is the literal ${...} token in the
 * template, and each value is the text that replaces it. The Builder's setters write straight into
 * one instance, and build() returns that same instance. params() gives an immutable copy, and the
 * getters read single values back for task equality.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class MultiMailParams extends PythonScriptParams {
  /**
   * Python output is split into single mails at lines consisting of exactly this text.
   */
  public static final String MAIL_DELIMITER =
      "===========================================================================";

  // Python script parameters
  private static final String REF = "${ref}";
  private static final String USER = "${user}";
  private static final String OLD_REF = "${oldRev}";
  private static final String NEW_REF = "${newRev}";
  private static final String REPO_DIR = "${repoDir}";
  private static final String REPO_CONFIG_PATH = "${repoConfigPath}";

  /**
   * Setting a key twice keeps the last value. A key that is never set is absent, so its getter
   * returns null.
   */
  private final Map<String, String> params = Maps.newHashMap();

  public static class Builder {
    private final MultiMailParams params;

    private Builder() {
      params = new MultiMailParams();
    }

    public Builder setRef(String ref) {
      params.params.put(REF, ref);
      return this;
    }

    public Builder setUser(String username) {
      params.params.put(USER, username);
      return this;
    }

    public Builder setOldRef(String oldRef) {
      params.params.put(OLD_REF, oldRef);
      return this;
    }

    public Builder setNewRef(String newRef) {
      params.params.put(NEW_REF, newRef);
      return this;
    }

    public Builder setRepositoryDir(String repoDir) {
      params.params.put(REPO_DIR, repoDir);
      return this;
    }

    public Builder setRepositoryConfigPath(String repoPath) {
      params.params.put(REPO_CONFIG_PATH, repoPath);
      return this;
    }

    public MultiMailParams build() {
      return params;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  private MultiMailParams() {
    // Do nothing
  }

  @Override
  ImmutableMap<String, String> params() {
    // ImmutableMap.copyOf rejects null values, so a setter given null makes this call throw.
    return ImmutableMap.copyOf(params);
  }

  String getNewRef() {
    return params.get(NEW_REF);
  }

  String getOldRef() {
    return params.get(OLD_REF);
  }

  String getUser() {
    return params.get(USER);
  }

  String getRef() {
    return params.get(REF);
  }
}
