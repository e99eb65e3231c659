/*
 * Runtime-retained Guice qualifier for the commitProcessingTimeOut long that ConfigurationModule
 * provides.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CommitProcessingTimeout {
}
