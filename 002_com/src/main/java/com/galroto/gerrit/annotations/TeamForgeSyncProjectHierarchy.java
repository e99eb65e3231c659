package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for toggle indicating if groups relationships (based on
 * projects) should be synced for TeamForge hierarchical projects
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeSyncProjectHierarchy {
}
