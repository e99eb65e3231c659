/*
 * Base for scripts whose full source text get() returns.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

public abstract class PythonScript {
  abstract String get();
}
