/*
 * Base for script parameters, given as a token-to-value map by params().
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.common.collect.ImmutableMap;

public abstract class PythonScriptParams {
  abstract ImmutableMap<String, String> params();
}
