/*
 * Guice qualifier for the externalSystemId String, which is null when the key is unset.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeExternalSystemId {
}
