package com.renretec.aggregate.common.protocol;

/**
 * Supplies server connections to a component that a host embeds (e.g. a table editor that opens
 * entities of other servers). The table editor model only holds it for its host.
 */
public interface ServerConnectorProvider
{
}
