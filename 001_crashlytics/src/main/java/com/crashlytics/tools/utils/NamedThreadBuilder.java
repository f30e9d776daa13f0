package com.crashlytics.tools.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool "name-1", "name-2", ... so they can be told apart in thread dumps.
 */
public class NamedThreadBuilder implements ThreadFactory {
  private final String _name;
  /**
   * Atomic because a pool may ask for threads from several threads at once. The first thread gets
   * number 1.
   */
  private final AtomicInteger _count = new AtomicInteger(0);

  public NamedThreadBuilder(String name) {
    _name = name;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // The first thread is named "name-1".
    return new Thread(runnable, _name + "-" + _count.incrementAndGet());
  }
}
