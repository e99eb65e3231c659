/*
 * Guice qualifier for the reconnectInterval long, converted to Constants.DEFAULT_TIME_UNIT.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface ReconnectInterval {
}
