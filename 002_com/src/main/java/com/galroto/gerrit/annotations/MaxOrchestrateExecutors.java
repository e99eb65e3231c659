/*
 * Guice qualifier for the int read from notificationMaxOrchestrateExecutors, with a Constants
 * default.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface MaxOrchestrateExecutors {
}
