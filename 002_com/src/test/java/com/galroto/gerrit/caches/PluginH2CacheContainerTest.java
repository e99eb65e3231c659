/*
 * Checks that the H2-backed queue container keeps its entries across restarts of the cache
 * lifecycle on one site directory. The test writes a gerrit.config whose cache directory is cache,
 * then starts, uses and stops a PluginCacheInitializer lifecycle three times. Each start reassigns
 * the initializer field, so every container must be built after the start it belongs to.
 */
package com.galroto.gerrit.caches;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The queue container behind the commit-object queue, on the H2 store of a site, across a
 * restart.
 */
public class PluginH2CacheContainerTest {
  private static final String QUEUE = "test_queue";

  private PluginCacheInitializer initializer;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void entriesAfterAGapSurviveARestart() throws Exception {
    Path site = tmp.getRoot().toPath();
    Files.createDirectories(site.resolve("etc"));
    Files.write(site.resolve("etc/gerrit.config"), "[cache]\n\tdirectory = cache\n".getBytes(UTF_8));
    // Creating the injector runs configure, which declares the queue name with String keys and
    // values. The injector itself is not kept.
    Guice.createInjector(new GerritVisiblePersistentCacheModule() {
      @Override
      protected void configure() {
        cache(QUEUE, String.class, String.class);
      }
    });

    // H2 stores in the background; a stop waits for it.
    PluginCacheInitializer.Lifecycle run = start(site);
    new PluginH2CacheContainer<>(initializer, QUEUE, String.class).addToCache(ImmutableList.of("a", "b", "c"));
    run.stop();
    run = start(site);
    // The three entries were added together, and key "1" must yield b, the second of them, read
    // back after a restart.
    assertEquals("b", new PluginH2CacheContainer<>(initializer, QUEUE, String.class).getIfPresent("1"));
    run.stop();

    run = start(site);
    PluginH2CacheContainer<String> queue = new PluginH2CacheContainer<>(initializer, QUEUE, String.class);
    queue.addToCache("d");
    // The expected list has no b: the test expects the entry read by key in the previous run to be
    // gone, and d to come after that gap.
    assertEquals(ImmutableList.of("a", "c", "d"), queue.getAllAndInvalidate());
    run.stop();
  }

  private PluginCacheInitializer.Lifecycle start(Path site) {
    initializer = new PluginCacheInitializer(site, "") {
      @Override
      protected void addModules() {
        addModule(PluginH2CacheContainer.module(String.class, QUEUE, Integer.MAX_VALUE));
      }
    };
    PluginCacheInitializer.Lifecycle lifecycle = new PluginCacheInitializer.Lifecycle(initializer);
    lifecycle.start();
    return lifecycle;
  }
}
