/*
 * Runtime-retained Guice binding annotation, so injection points can request a value qualified by
 * it.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface GerritSshAddress {
}
