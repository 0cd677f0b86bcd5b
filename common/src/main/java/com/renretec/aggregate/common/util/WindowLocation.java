package com.renretec.aggregate.common.util;

/**
 * Where a docked client frame is placed in its window.
 */
public enum WindowLocation
{
    RIGHT, CENTER
}
