/*
 * Guice qualifier for the Boolean read from gerrit.forceHistoryProtection, which defaults to
 * false.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface ForceHistoryProtection {
}
