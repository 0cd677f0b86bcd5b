package com.renretec.aggregate.common.util;

/**
 * Where a docked client frame is placed in its window.
 */
public enum WindowLocation
{
    LEFT, RIGHT, TOP, BOTTOM, CENTER
}
