/*
 * Guice binding annotation, kept at runtime, that marks the injected master server URL value.
 */
package com.galroto.gerrit.replication.slave.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface GerritMasterUrl {

}
