/*
 * Guice qualifier for the credentialsCacheTimeOut long, converted to Constants.DEFAULT_TIME_UNIT.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CredentialCacheTimeOut {
}
