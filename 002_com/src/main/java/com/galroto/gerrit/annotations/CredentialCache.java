/*
 * Guice qualifier for the boolean credentialsCache flag, which ConfigurationModule defaults to
 * true.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CredentialCache {
}
