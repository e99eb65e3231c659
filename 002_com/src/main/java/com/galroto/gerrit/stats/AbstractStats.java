/*
 * Registers a listener on the given notifier at construction and routes each notification to the
 * protected hook chosen by its state. Subclasses therefore override only the hooks for the events
 * they count, since every hook does nothing by default. The incrementValue helpers give subclasses
 * counters that restart at 1 instead of overflowing.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier.Listener;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier.Notification;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractStats {
  public AbstractStats(DroppingSchedulerNotifier firer) {
    firer.registerListener(new AbstractListener());
  }

  /**
   * If the counter is at its maximum or negative, it is set to zero first, so Long.MAX_VALUE
   * becomes 1 rather than wrapping to Long.MIN_VALUE. Otherwise 41 becomes 42. Returns the new
   * value.
   */
  protected long incrementValue(AtomicLong al) {
    long prev = al.get();
    if (Long.MAX_VALUE == prev || prev < 0) {
      al.set(0);
    }
    return al.incrementAndGet();
  }

  /**
   * Same restart rule for int gauges: Integer.MAX_VALUE or -1 becomes 1.
   */
  protected long incrementValue(AtomicInteger al) {
    int prev = al.get();
    if (Integer.MAX_VALUE == prev || prev < 0) {
      al.set(0);
    }
    return al.incrementAndGet();
  }

  protected void addRequest(Notification data) {
  }

  protected void dropRequest(Notification data) {
  }

  protected void scheduleRequest(Notification data) {
  }

  protected void startProcessing(Notification data) {
  }

  protected void stopProcessing(Notification data) {
  }

  protected void startTask(Notification data) {
  }

  protected void stopTask(Notification data) {
  }

  private class AbstractListener implements Listener {
    @Override
    public void signal(Notification data) {
      // A state not listed here matches no case, so the notification is ignored.
      switch (data.state) {
        case REQUESTED:
          addRequest(data);
          break;
        case DROPPED:
          dropRequest(data);
          break;
        case SCHEDULED:
          scheduleRequest(data);
          break;
        case PROCESSING_STARTED:
          startProcessing(data);
          break;
        case PROCESSING_FINISHED:
          stopProcessing(data);
          break;
        case TASK_STARTED:
          startTask(data);
          break;
        case TASK_FINISHED:
          stopTask(data);
          break;
      }
    }

  }
}
