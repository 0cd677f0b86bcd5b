package com.renretec.aggregate.common.context;

/**
 * Context manager over a tree of AbstractContexts built in memory.
 */
public class DefaultContextManager implements ContextManager
{
    private final AbstractContext root;

    public DefaultContextManager(AbstractContext root)
    {
        this.root = root;
        root.setContextManager(this);
    }

    @Override
    public Context get(String path, CallerController caller)
    {
        return path.isEmpty() ? root : root.getDescendant(path);
    }

    @Override
    public Context get(String path)
    {
        return get(path, null);
    }

    @Override
    public Context getRoot()
    {
        return root;
    }

    /** None: the tree is the caller's own. */
    @Override
    public CallerController getCallerController()
    {
        return null;
    }
}
