package com.renretec.aggregate.common.binding;

/**
 * Evaluates the bindings of some target and writes their results, from start() until stop().
 */
public interface BindingProcessor
{
    void start();

    void stop();
}
