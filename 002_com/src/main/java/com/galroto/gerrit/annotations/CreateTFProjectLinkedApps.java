/*
 * Guice qualifier for the Boolean read from createTFProjectLinkedApps and gated on version code
 * 80.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CreateTFProjectLinkedApps {
}
