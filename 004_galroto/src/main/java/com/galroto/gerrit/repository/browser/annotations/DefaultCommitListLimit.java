/*
 * Guice binding annotation, kept at runtime, that qualifies which binding an injection point
 * receives.
 */
package com.galroto.gerrit.repository.browser.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultCommitListLimit {
}
