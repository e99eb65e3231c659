/*
 * Checked exception type whose four constructors hand an optional message and cause straight to
 * Exception.
 */
package com.google.gerrit.common.auth;

public class AuthException extends Exception {
  private static final long serialVersionUID = -8946302676525580372L;

  public AuthException() {
  }

  public AuthException(String msg) {
    super(msg);
  }

  public AuthException(Throwable ex) {
    super(ex);
  }

  public AuthException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
