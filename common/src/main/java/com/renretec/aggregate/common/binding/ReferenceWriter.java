package com.renretec.aggregate.common.binding;

/**
 * Receives the results of bindings. A target has the form {@code field#property}; row is the
 * 0-based record the binding was evaluated for.
 */
public interface ReferenceWriter
{
    void writeReference(String target, int row, Object value);
}
