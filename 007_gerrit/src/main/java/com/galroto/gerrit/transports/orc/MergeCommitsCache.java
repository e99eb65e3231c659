/*
 * Caches merge descriptors per patch set and loads them through MergeCommitDescriptorProvider on a
 * miss. The cache is installed under the name merge_commits by the helper module and injected by
 * that name. Absent results are returned but evicted at once, so the next lookup retries the load.
 * Present results stay cached until invalidateByChangeId removes the entries of every revision of
 * that change.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Map;
import java.util.Objects;

/**
 * A cache containing information about commits' merges.
 *
 */
@Singleton
public class MergeCommitsCache {
  private static final String CACHE_NAME = "merge_commits";

  static final AbstractModule MODULE = new AbstractModule() {
    @Override
    protected void configure() {
      install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
          Key.class,
          new TypeLiteral<Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>>() {},
          Loader.class));
    }
  };

  private final LoadingCache<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>> cache;

  @Inject
  MergeCommitsCache(@Named(CACHE_NAME) LoadingCache<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>> cache) {
    this.cache = cache;
  }

  public Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> get(PatchSetEvent event) {
    final Key key = new Key(event);
    final Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> descriptor = cache.getUnchecked(key);
    // Evicting absent results keeps a failed load, such as a repository that could not be opened,
    // from being remembered.
    if (!descriptor.isPresent()) {
      cache.invalidate(key);
    }
    return descriptor;
  }

  public void invalidateByChangeId(String changeId) {
    // Removing through the asMap entry-set view removes the entries from the cache itself; every
    // entry is tested, so the cost grows with the cache size.
    Iterables.removeIf(cache.asMap().entrySet(), new IsChangeKey(changeId));
  }

  private static class Loader extends CacheLoader<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>> {
    private final MergeCommitDescriptorProvider mergeCommitsProvider;

    @Inject
    Loader(MergeCommitDescriptorProvider mergeCommitsProvider) {
      this.mergeCommitsProvider = mergeCommitsProvider;
    }

    @Override
    public Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> load(Key input) throws Exception {
      return mergeCommitsProvider.get(input.project, input.revision);
    }
  }

  /**
   * Equality and hashing use only changeId and revision. The project is carried for the loader but
   * ignored, so two keys differing only by project share one entry.
   */
  private static class Key {
    final String changeId;
    final String project;
    final String revision;

    private Key(PatchSetEvent event) {
      this.changeId = event.getChangeKey().get();
      this.project = event.change.get().project;
      this.revision = event.patchSet.get().revision;
    }

    @Override
    public int hashCode() {
      return Objects.hash(changeId, revision);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Key) {
        final Key o = (Key) obj;
        return Objects.equals(changeId, o.changeId) && Objects.equals(revision, o.revision);
      }
      return false;
    }
  }

  private static class IsChangeKey implements Predicate<Map.Entry<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>>> {
    private final String changeId;

    IsChangeKey(String changeId) {
      this.changeId = changeId;
    }

    @Override
    public boolean apply(Map.Entry<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>> input) {
      // The stored changeId must be non-null, because equals is called on it; entry keys may hold
      // a null id.
      return changeId.equals(input.getKey().changeId);
    }
  }
}
