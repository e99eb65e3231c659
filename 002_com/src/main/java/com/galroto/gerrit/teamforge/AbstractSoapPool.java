/*
 * Wraps a commons-pool GenericObjectPool of service stubs that the provider creates, with active
 * objects capped at poolSizeLimit, and fills it completely at construction. acquire turns any
 * borrow failure into a PoolAcquireException, which AbstractRemote catches and retries. giveBack
 * logs failures instead of propagating them, so synchronization continues.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AbstractSoapPool<T> {
  static class PoolAcquireException extends Exception {
    private static final long serialVersionUID = 7779330148953818302L;

    private PoolAcquireException(Class<?> clazz, Exception e) {
      super(String.format("Cannot acquire object from pool of %s", clazz.getName()), e);
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(AbstractSoapPool.class);

  private final GenericObjectPool<T> pool;

  AbstractSoapPool(ServiceStubProvider<T> provider, @ParallelRemoteCallLimit int poolSizeLimit) {
    pool = new GenericObjectPool<>(provider, poolSizeLimit);
    pool.setMaxIdle(poolSizeLimit);
    // A non-positive interval means commons-pool starts no evictor, so idle stubs are kept
    // indefinitely.
    pool.setTimeBetweenEvictionRunsMillis(0);
    pool.setSoftMinEvictableIdleTimeMillis(0);

    // A stub that fails to pre-load is logged and skipped; borrowObject can still create it on
    // demand later, within the cap.
    allocateAll(poolSizeLimit);
  }

  T acquire() throws PoolAcquireException {
    try {
      return pool.borrowObject();
    } catch (Exception e) {
      // getClass() reports the runtime subclass, so the message names the concrete pool that
      // failed.
      throw new PoolAcquireException(getClass(), e);
    }
  }

  void giveBack(T obj) {
    try {
      pool.returnObject(obj);
    } catch (Exception e) {
      LOG.error(String.format("Cannot return object to pool of %s."
                + "Synchronization will continue.%n"
                + "There is still %d idle instances in pool.",
            this.getClass().getName(), pool.getNumIdle()), e);
    }
  }

  private void allocateAll(int poolSizeLimit) {
    for (int i = 0; i < poolSizeLimit; i++) {
      try {
        pool.addObject();
      } catch (Exception e) {
        LOG.error(
            String.format(
                "Failed to pre-load stub number %d for pool: %s",
                i, this.getClass().getName()),
            e);
      }
    }
  }
}
