package com.renretec.aggregate.common.script;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines compiled script classes from their bytes. A null parent stands for the thread's context
 * class loader, the one the script was compiled against.
 */
public class ByteClassLoader extends ClassLoader {
    private final Map<String, byte[]> classes = new HashMap<>();

    public ByteClassLoader(ClassLoader parent) {
        super(parent != null ? parent : Thread.currentThread().getContextClassLoader());
    }

    public void addClass(String name, byte[] bytes) {
        classes.put(name, bytes);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classes.get(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
