/*
 * Guice qualifier for the int parallelRemoteCallLimit, which ConfigurationModule defaults to 9.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface ParallelRemoteCallLimit {
}
