/*
 * Binding annotation that marks the mail-specific Velocity runtime and template factory bindings.
 */
package com.galroto.gerrit.template;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface MailVelocityRuntime {
}
