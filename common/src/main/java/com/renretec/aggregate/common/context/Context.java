package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.List;

/**
 * A node of the context tree: a dot-separated path, a parent and children, and the variables,
 * functions, events and actions it defines. Lookups return null for what is not there; reads,
 * writes and calls throw ContextException. A short form without a caller controller passes null.
 */
public interface Context
{
    String getName();

    /** Full path: the names from the root down joined with '.'; the root's path is "". */
    String getPath();

    String getDescription();

    String getIconId();

    /** Null when the context reports no status. */
    ContextStatus getStatus();

    Context getParent();

    List<Context> getChildren();

    Context getChild(String name);

    /** A context by a path relative to this one, else by an absolute path; null if none. */
    Context get(String path);

    ContextManager getContextManager();

    VariableDefinition getVariableDefinition(String name);

    VariableDefinition getVariableDefinition(String name, CallerController caller);

    FunctionDefinition getFunctionDefinition(String name);

    FunctionDefinition getFunctionDefinition(String name, CallerController caller);

    EventDefinition getEventDefinition(String name, CallerController caller);

    ActionDefinition getDefaultActionDefinition(CallerController caller);

    DataTable getVariable(String name) throws ContextException;

    DataTable getVariable(String name, CallerController caller) throws ContextException;

    void setVariable(String name, CallerController caller, DataTable value) throws ContextException;

    /** The values fill one record of the function's input format in field order; a single DataTable value is the input itself. */
    DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException;

    DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException;

    DataTable callFunction(String name, DataTable parameters) throws ContextException;
}
