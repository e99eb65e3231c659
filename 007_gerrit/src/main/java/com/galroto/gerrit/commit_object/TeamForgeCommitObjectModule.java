/*
 * Wires the commit-object feature into the injector. It installs the cache, queue-flusher and
 * periodic-scheduler modules, and registers factories for the creators and transformers. It also
 * adds the commit validation listener to Gerrit's validation listeners and adds the periodic
 * cache-flush scheduler with an eager binding.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.DynamicSetModule;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicSchedulersRunner;
import com.google.gerrit.server.git.validators.CommitValidationListener;

public class TeamForgeCommitObjectModule extends DynamicSetModule {
  @Override
  protected void configure() {
    install(new GerritRevUpdatesCacheHandler.Module());
    install(new TeamForgeCommitObjectsQueueFlusher.Module());
    install(PeriodicSchedulersRunner.MODULE);

    factory(TeamForgeCommitObjectAsyncCreator.Factory.class);
    factory(CommitObjectSpecificationCreator.Factory.class);
    factory(GerritRevCommitTransformer.Factory.class);
    factory(GerritRefUpdateTransformer.Factory.class);
    bindDynamicSet(CommitValidationListener.class, CommitObjectValidationListener.class);
    bindEagerlyDynamicSet(PeriodicScheduler.class, FlushCommitObjectsCachePeriodicScheduler.class);
  }
}
