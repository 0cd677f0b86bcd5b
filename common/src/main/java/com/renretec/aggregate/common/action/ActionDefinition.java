package com.renretec.aggregate.common.action;

/**
 * An action a context offers; the event log only asks whether a context has a default one.
 */
public class ActionDefinition
{
}
