/*
 * Subtype of AuthException, so any handler catching AuthException also catches it; its four
 * constructors forward message and cause unchanged.
 */
package com.google.gerrit.common.auth;

public class InvalidCredentialsException extends AuthException {
  private static final long serialVersionUID = 3709201042080444276L;

  public InvalidCredentialsException() {
  }

  public InvalidCredentialsException(String msg) {
    super(msg);
  }

  public InvalidCredentialsException(Throwable ex) {
    super(ex);
  }

  public InvalidCredentialsException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
