/*
 * Gives Guice modules shorthand for installing assisted-inject factories and for adding
 * implementations to Gerrit DynamicSets, either as singletons or as eager singletons.
 * bindDroppingSchedulerNotifier binds one DroppingSchedulerNotifier to an annotation and adds that
 * same keyed binding to the DynamicSet, so a lookup by annotation and a walk over the set reach
 * the same object.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.lang.annotation.Annotation;

public abstract class DynamicSetModule extends FactoryModule {

  protected void factory(TypeLiteral<?> type) {
      install(new FactoryModuleBuilder().build(type));
  }

  /**
   * Each annotation gets its own notifier, built with that annotation class; binding the same
   * annotation twice makes Guice fail with a duplicate binding.
   */
  protected void bindDroppingSchedulerNotifier(
      Class<? extends Annotation> annotationClass) {
    bind(DroppingSchedulerNotifier.class)
        .annotatedWith(annotationClass)
        .toInstance(new DroppingSchedulerNotifier(annotationClass));

    // The set entry is bound through the annotated Key rather than the class, so it reuses the
    // instance bound above instead of building a second one.
    bindDynamicSet(DroppingSchedulerNotifier.class,
        Key.get(DroppingSchedulerNotifier.class, annotationClass));
  }

  protected <T> void  bindDynamicSet(Class<T> clazz,
      Class<? extends T> implementationClazz) {
    DynamicSet
      .bind(binder(), clazz)
      .to(implementationClazz)
      .in(Scopes.SINGLETON);
  }

  protected <T> void  bindEagerlyDynamicSet(Class<T> clazz,
      Class<? extends T> implementationClazz) {
    DynamicSet
      .bind(binder(), clazz)
      .to(implementationClazz)
      .asEagerSingleton();
  }

  protected <T> void  bindDynamicSet(Class<T> clazz,
      Key<? extends T> implementationKey) {
    DynamicSet
      .bind(binder(), clazz)
      .to(implementationKey)
      .in(Scopes.SINGLETON);
  }

}
