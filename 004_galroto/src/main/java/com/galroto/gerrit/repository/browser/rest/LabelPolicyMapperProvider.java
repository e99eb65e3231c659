/*
 * Uses reflection to find the copy-policy flags of LabelType and builds a LabelPolicyMapper for
 * each one, keyed by a snake_case policy name. Every boolean field whose name starts with "copy"
 * is turned into getter and setter method handles. Fields whose accessors cannot be found are
 * logged and skipped. The map is built once in the constructor and then serves name lookups and
 * the full list of mappers.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.Optionals;
import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.gerrit.common.data.LabelType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LabelPolicyMapperProvider {

  private static final Logger LOG = LoggerFactory.getLogger(LabelPolicyMapper.class);

  private final IsCopyPolicyField isCopyPolicyField;
  private final ToPolicyMapper toPolicyMapper;
  private final LabelPolicyMapperToUniqueIndex toUniqueIndex;

  private final Map<String, LabelPolicyMapper> mapping;

  @Inject
  LabelPolicyMapperProvider(final IsCopyPolicyField isCopyPolicyField,
                            final ToPolicyMapper toPolicyMapper,
                            final LabelPolicyMapperToUniqueIndex toUniqueIndex) {
    this.isCopyPolicyField = isCopyPolicyField;
    this.toPolicyMapper = toPolicyMapper;
    this.toUniqueIndex = toUniqueIndex;

    // Built eagerly, so the predicate and function fields must be assigned before this call.
    this.mapping = buildMapping();
  }

  Set<String> getAvailablePolicies() {
    return mapping.keySet();
  }

  LabelPolicyMapper parse(final String policyName) {
    return mapping.get(policyName);
  }

  Collection<LabelPolicyMapper> getAllMappers() {
    return mapping.values();
  }

  private Map<String, LabelPolicyMapper> buildMapping() {
    // Keeps only the copy fields, maps each to an optional mapper, drops the absent ones and
    // unwraps the rest.
    List<LabelPolicyMapper> policies = FluentIterable.of(LabelType.class.getDeclaredFields())
            .filter(isCopyPolicyField)
            .transform(toPolicyMapper)
            .filter(Optionals.isPresent())
            .transform(Optionals.getValue())
            .toList();

    // uniqueIndex throws IllegalArgumentException if two mappers share a policy name, and the
    // resulting map is immutable.
    return Maps.uniqueIndex(policies, toUniqueIndex);
  }

  static class IsCopyPolicyField implements Predicate<Field> {

    @Override
    public boolean apply(final Field input) {
      // Both the "copy" prefix and a primitive boolean type are required, so a Boolean wrapper
      // field is ignored.
      return input != null && input.getName().startsWith("copy")
              && boolean.class.equals(input.getType());
    }
  }

  static class ToPolicyMapper implements Function<Field, Optional<LabelPolicyMapper>> {

    @Override
    public Optional<LabelPolicyMapper> apply(final Field input) {
      if (input == null) {
        return Optional.absent();
      }

      // For example, field copyMinScore becomes CopyMinScore, giving the getter isCopyMinScore,
      // the setter setCopyMinScore and the policy name copy_min_score.
      String fieldName = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, input.getName());
      String getterName = "is" + fieldName;
      String setterName = "set" + fieldName;

      try {
        MethodHandle getter = retrieveGetterMethodHandle(getterName);
        MethodHandle setter = retrieveSetterMethodHandle(setterName);
        String policyName = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, input.getName());

        return Optional.of(new LabelPolicyMapper(policyName,
                new LabelPolicyMapper.IsPolicyDisabled(getter),
                new LabelPolicyMapper.PolicySetter(setter)));
      } catch (IllegalAccessException | NoSuchMethodException e) {
        // A field without a matching public accessor pair yields no mapper instead of failing the
        // whole build.
        LOG.error("Getting access to label type scores copy policy [{}] failed", input.getName(), e);

        return Optional.absent();
      }
    }
  }

  static class LabelPolicyMapperToUniqueIndex implements Function<LabelPolicyMapper, String> {

    @Override
    public String apply(final LabelPolicyMapper input) {
      return input.policy;
    }
  }

  private static MethodHandle retrieveGetterMethodHandle(final String methodName)
          throws NoSuchMethodException, IllegalAccessException {
    // findVirtual adds the LabelType receiver, so the handle type becomes (LabelType) boolean,
    // which is what IsPolicyDisabled invokes.
    MethodType type = MethodType.methodType(boolean.class);

    return getMethodHandle(methodName, type);
  }

  private static MethodHandle retrieveSetterMethodHandle(final String methodName)
          throws NoSuchMethodException, IllegalAccessException {
    // With its receiver this handle becomes (LabelType, boolean) void, as PolicySetter requires.
    MethodType type = MethodType.methodType(void.class, boolean.class);

    return getMethodHandle(methodName, type);
  }

  private static MethodHandle getMethodHandle(final String methodName, final MethodType type)
          throws NoSuchMethodException, IllegalAccessException {
    // The lookup has this class's access, so only LabelType methods visible from this package can
    // be found.
    MethodHandles.Lookup lookup = MethodHandles.lookup();

    return lookup.findVirtual(LabelType.class, methodName, type);
  }
}
