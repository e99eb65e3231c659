package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * a qualifier for the {@code int} entry
 * used to specify the maximum size of a notification.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface NotificationMaxSize {
}
