/*
 * Registers a PredicateProvider with Gerrit through Listen, naming the package "cn" as a source of
 * Prolog predicates.
 */
package com.galroto.gerrit.workflow;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.extensions.annotations.Listen;
import com.google.gerrit.rules.PredicateProvider;

@Listen
public class WorkflowPredicateProvider implements PredicateProvider {
    @Override
    public ImmutableSet<String> getPackages() {
        return ImmutableSet.of("cn");
    }
}
