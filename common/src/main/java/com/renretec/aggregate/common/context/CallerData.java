package com.renretec.aggregate.common.context;

/**
 * What the host knows about a caller (its user after login); the host implements it.
 */
public interface CallerData
{
}
