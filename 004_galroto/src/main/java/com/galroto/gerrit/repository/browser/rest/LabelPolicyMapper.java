/*
 * Pairs a label copy-policy name with two method handles: one reads the policy flag from a
 * LabelType and the other writes it. Both handles are invoked with invokeExact, so their types
 * must match exactly. Any failure is logged and rethrown as RuntimeException.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.common.base.Predicate;
import com.google.gerrit.common.data.LabelType;

import java.lang.invoke.MethodHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LabelPolicyMapper {

  public final String policy;
  public final IsPolicyDisabled predicate;
  public final PolicySetter setter;

  static class PolicySetter {

    private static final Logger LOG = LoggerFactory.getLogger(PolicySetter.class);

    private final MethodHandle method;

    PolicySetter(final MethodHandle method) {
      this.method = method;
    }

    void setPolicy(final LabelType input, final boolean value) {
      try {
        // invokeExact needs the handle's type to be exactly (LabelType, boolean) void, matching
        // the static types of these arguments.
        method.invokeExact(input, value);
      } catch (Throwable e) {
        LOG.error("Setting label policy {} failed on {} with error", method, input, e);

        throw new RuntimeException(e); // Re-throwing checked exception
      }
    }
  }

  static class IsPolicyDisabled implements Predicate<LabelType> {

    private static final Logger LOG = LoggerFactory.getLogger(IsPolicyDisabled.class);

    private final MethodHandle method;

    IsPolicyDisabled(final MethodHandle method) {
      this.method = method;
    }

    @Override
    public boolean apply(final LabelType input) {
      // A null label counts as not disabled and is never passed to the handle.
      if (input == null) {
        return false;
      }

      try {
        // Negates the getter's result. A getter that returns false makes the policy disabled
        // (true), and one that returns true makes it enabled (false).
        return !(boolean) method.invokeExact(input);
      } catch (Throwable e) {
        LOG.error("Checking label policy {} failed on {} with error", method, input, e);

        throw new RuntimeException(e); // Re-throwing checked exception
      }
    }
  }

  LabelPolicyMapper(final String policy, final IsPolicyDisabled predicate,
                    final PolicySetter setter) {
    this.policy = policy;
    this.predicate = predicate;
    this.setter = setter;
  }

}
