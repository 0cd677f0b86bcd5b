package com.renretec.aggregate.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the client components share.
 */
public class ComponentHelper
{
  private static final AtomicInteger THREADS = new AtomicInteger();

  private static final ExecutorService IO_THREAD_POOL = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "ComponentIO-" + THREADS.incrementAndGet());
    t.setDaemon(true);
    return t;
  });

  /**
   * The pool (daemon threads) that components use for server calls and other slow input/output.
   */
  public static ExecutorService getIoThreadPool()
  {
    return IO_THREAD_POOL;
  }
}
