package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * a qualifier for the {@code String} entry
 * used to specify the path that holds the python GitMultiMail script.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface GitMultiMailPyPath {
}
