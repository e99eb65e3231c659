/*
 * Guice qualifier usable only on fields, parameters and methods, for the Boolean read from
 * allowPushIfTeamForgeConnectionIsDown, which defaults to false.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@BindingAnnotation
public @interface TeamForgeAllowPushIfConnectionIsDown {
}
