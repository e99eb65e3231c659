/*
 * Guice qualifier for the Boolean combining supportOrchestrateNotifications with a version code of
 * 81 or higher.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface OrcNotificationsSupported {
}
