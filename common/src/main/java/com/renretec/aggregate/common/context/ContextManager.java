package com.renretec.aggregate.common.context;

/**
 * Finds contexts of one tree by absolute path ("" is the root).
 */
public interface ContextManager
{
    /** The context at the path, or null if absent or denied to the caller. */
    Context get(String path, CallerController caller);

    Context get(String path);

    Context getRoot();

    /** The caller this manager acts for (may be null). */
    CallerController getCallerController();
}
