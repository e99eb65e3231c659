package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for injecting the Gerrit site directory.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface GerritSitePath {
}
