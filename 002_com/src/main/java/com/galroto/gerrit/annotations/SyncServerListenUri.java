/*
 * Guice qualifier for the URI built from syncListenUrl or from its wildcard-host default.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface SyncServerListenUri {
}
