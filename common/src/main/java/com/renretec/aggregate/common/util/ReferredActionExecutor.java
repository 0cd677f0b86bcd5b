package com.renretec.aggregate.common.util;

/**
 * Runs, for a widget, an action that the widget refers to by the path of its context and its name.
 */
public interface ReferredActionExecutor
{
}
