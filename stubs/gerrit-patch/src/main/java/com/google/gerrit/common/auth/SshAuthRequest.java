// Stand-in for the patched Gerrit's SSH authentication request (user name plus the public key
// or passphrase the client offered), which stock Gerrit 2.14 lacks. Called members only.
package com.google.gerrit.common.auth;

import com.google.gerrit.server.auth.AuthRequest;
import java.security.PublicKey;

public class SshAuthRequest extends AuthRequest {
  private final PublicKey pubKey;

  public SshAuthRequest(String username, String password, PublicKey pubKey) {
    super(username, password);
    this.pubKey = pubKey;
  }

  public PublicKey getPubKey() {
    return pubKey;
  }
}
