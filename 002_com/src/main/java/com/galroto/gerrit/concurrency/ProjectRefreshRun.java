/*
 * Guice binding annotation kept at runtime; it marks methods, fields or parameters so bindings of
 * one type stay distinct.
 */
package com.galroto.gerrit.concurrency;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@BindingAnnotation
public @interface ProjectRefreshRun {
}
