package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotations for user creation synchronizer cache.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface UserCreationSynchronizerCache {
}
