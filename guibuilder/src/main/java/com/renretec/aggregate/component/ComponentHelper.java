package com.renretec.aggregate.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the client components share.
 */
public class ComponentHelper
{
  private static final ExecutorService IO_THREAD_POOL = Executors.newCachedThreadPool();

  /**
   * The pool that components use for server calls and other slow input/output.
   */
  public static ExecutorService getIoThreadPool()
  {
    return IO_THREAD_POOL;
  }
}
