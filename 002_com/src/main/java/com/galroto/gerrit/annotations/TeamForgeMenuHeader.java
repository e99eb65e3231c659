package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Bind Teamforge menu header.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeMenuHeader {
}
