package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the TeamForge host URL.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeUrl {
}
