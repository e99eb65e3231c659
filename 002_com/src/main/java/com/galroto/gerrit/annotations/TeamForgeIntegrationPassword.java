/*
 * Guice qualifier for the integration password String, read from the secure store instead of
 * gerrit.config.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeIntegrationPassword {
}
