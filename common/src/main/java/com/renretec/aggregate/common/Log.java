/*
 * Holds shared log4j loggers, one per area, all named under the "ag." prefix, so log4j
 * configuration can set levels for every area at once through "ag" or for one area alone.
 */
package com.renretec.aggregate.common;

import org.apache.log4j.Logger;

public class Log
{
    public static final Logger BINDINGS = Logger.getLogger("ag.bindings");
    public static final Logger CONVERTER = Logger.getLogger("ag.converter");
    public static final Logger CORE = Logger.getLogger("ag.core");
    public static final Logger DATATABLE = Logger.getLogger("ag.datatable");
    public static final Logger DATATABLEEDITOR = Logger.getLogger("ag.datatableeditor");
    public static final Logger EVENTLOG = Logger.getLogger("ag.eventlog");
    public static final Logger GUIBUILDER = Logger.getLogger("ag.gui_builder");
    public static final Logger SCRIPTS = Logger.getLogger("ag.scripts");
}
