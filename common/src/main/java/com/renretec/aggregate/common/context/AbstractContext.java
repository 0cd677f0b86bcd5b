package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A working context: subclass it (an empty anonymous subclass will do) and fill it.
 * <ul>
 * <li>Tree: {@code new MyContext("name")}, then {@code parent.addChild(child)}. The path is the
 * parent's path + "." + name; the root is named "" and its children's paths are their names.
 * {@code new DefaultContextManager(root)} makes the tree reachable by path ({@link #get} and
 * {@link ContextManager#get}).</li>
 * <li>Variables: {@code addVariableDefinition(new VariableDefinition(name, format, readable, writable), value)}.
 * The base class keeps the values (a null value starts as an empty table of the format) and hands
 * out copies; to compute or store values elsewhere, override {@link #getVariableImpl} /
 * {@link #setVariableImpl}. getVariable refuses unreadable, setVariable unwritable variables.</li>
 * <li>Functions: {@code addFunctionDefinition(new FunctionDefinition(name, inputFormat, outputFormat,
 * (context, caller, parameters) -> result))}, or override {@link #callFunctionImpl}. The input
 * reaches the implementation as a table of the input format: callFunction with values fills one
 * record in field order (fields left over keep their defaults); a single DataTable value is passed
 * as it is.</li>
 * <li>Events and actions: {@code addEventDefinition(new EventDefinition(name, description, iconId))},
 * {@code setDefaultActionDefinition(new ActionDefinition())}.</li>
 * <li>Looks: {@code setDescription}, {@code setIconId}, {@code setStatus(new ContextStatus(code))}.</li>
 * </ul>
 * An unknown variable or function gives ContextException from getVariable/setVariable/callFunction
 * and null from getVariableDefinition/getFunctionDefinition. Caller controllers are passed on to
 * the hooks but not checked here.
 */
public abstract class AbstractContext implements Context
{
    /** Recipients of copied properties: one record per target context path. */
    public static final TableFormat FIFT_GET_COPY_DATA_RECIPIENTS = new TableFormat();

    /** Input of getCopyData: a group name (nullable) and a table of recipients. */
    public static final TableFormat FIFT_GET_COPY_DATA = new TableFormat();

    static
    {
        FIFT_GET_COPY_DATA_RECIPIENTS.addField(FieldFormat.create("<recipient><S>"));
        FIFT_GET_COPY_DATA.addField(FieldFormat.create("<group><S><F=N>"));
        FIFT_GET_COPY_DATA.addField(FieldFormat.create("recipients", 'T').setDefault(new SimpleDataTable(FIFT_GET_COPY_DATA_RECIPIENTS)));
    }

    private final String name;
    private AbstractContext parent;
    private ContextManager contextManager;
    private String description;
    private String iconId;
    private ContextStatus status;
    private ActionDefinition defaultAction;
    private final Map<String, Context> children = Collections.synchronizedMap(new LinkedHashMap<String, Context>());
    private final Map<String, VariableDefinition> variableDefinitions = Collections.synchronizedMap(new LinkedHashMap<String, VariableDefinition>());
    private final Map<String, DataTable> variables = Collections.synchronizedMap(new LinkedHashMap<String, DataTable>());
    private final Map<String, FunctionDefinition> functionDefinitions = Collections.synchronizedMap(new LinkedHashMap<String, FunctionDefinition>());
    private final Map<String, EventDefinition> eventDefinitions = Collections.synchronizedMap(new LinkedHashMap<String, EventDefinition>());

    protected AbstractContext(String name)
    {
        this.name = name;
    }

    public void addChild(AbstractContext child)
    {
        child.parent = this;
        children.put(child.getName(), child);
    }

    public void removeChild(String childName)
    {
        children.remove(childName);
    }

    /** Set by DefaultContextManager on the root; the other contexts ask their parent. */
    public void setContextManager(ContextManager contextManager)
    {
        this.contextManager = contextManager;
    }

    @Override
    public ContextManager getContextManager()
    {
        return parent != null ? parent.getContextManager() : contextManager;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPath()
    {
        return parent == null || parent.getPath().isEmpty() ? name : parent.getPath() + "." + name;
    }

    @Override
    public Context getParent()
    {
        return parent;
    }

    @Override
    public List<Context> getChildren()
    {
        synchronized (children)
        {
            return new ArrayList<Context>(children.values());
        }
    }

    @Override
    public Context getChild(String childName)
    {
        return children.get(childName);
    }

    /** Looks the path up below this context first, then as an absolute path. */
    @Override
    public Context get(String path)
    {
        Context con = getDescendant(path);
        if (con == null && getContextManager() != null)
        {
            con = getContextManager().get(path);
        }
        return con;
    }

    Context getDescendant(String path)
    {
        Context con = this;
        for (String part : path.split("\\."))
        {
            con = con.getChild(part);
            if (con == null)
            {
                return null;
            }
        }
        return con;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String getIconId()
    {
        return iconId;
    }

    public void setIconId(String iconId)
    {
        this.iconId = iconId;
    }

    @Override
    public ContextStatus getStatus()
    {
        return status;
    }

    public void setStatus(ContextStatus status)
    {
        this.status = status;
    }

    public void addVariableDefinition(VariableDefinition def, DataTable value)
    {
        variableDefinitions.put(def.getName(), def);
        variables.put(def.getName(), value != null || def.getFormat() == null ? value : new SimpleDataTable(def.getFormat()));
    }

    public void addFunctionDefinition(FunctionDefinition def)
    {
        functionDefinitions.put(def.getName(), def);
    }

    public void addEventDefinition(EventDefinition def)
    {
        eventDefinitions.put(def.getName(), def);
    }

    public void setDefaultActionDefinition(ActionDefinition defaultAction)
    {
        this.defaultAction = defaultAction;
    }

    @Override
    public VariableDefinition getVariableDefinition(String variable)
    {
        return getVariableDefinition(variable, null);
    }

    @Override
    public VariableDefinition getVariableDefinition(String variable, CallerController caller)
    {
        return variableDefinitions.get(variable);
    }

    /** The variable definitions in the order they were added. */
    public List<VariableDefinition> getVariableDefinitions()
    {
        return new ArrayList<VariableDefinition>(variableDefinitions.values());
    }

    public List<FunctionDefinition> getFunctionDefinitions()
    {
        return new ArrayList<FunctionDefinition>(functionDefinitions.values());
    }

    public List<EventDefinition> getEventDefinitions()
    {
        return new ArrayList<EventDefinition>(eventDefinitions.values());
    }

    @Override
    public FunctionDefinition getFunctionDefinition(String function)
    {
        return getFunctionDefinition(function, null);
    }

    @Override
    public FunctionDefinition getFunctionDefinition(String function, CallerController caller)
    {
        return functionDefinitions.get(function);
    }

    @Override
    public EventDefinition getEventDefinition(String event, CallerController caller)
    {
        return eventDefinitions.get(event);
    }

    @Override
    public ActionDefinition getDefaultActionDefinition(CallerController caller)
    {
        return defaultAction;
    }

    @Override
    public DataTable getVariable(String variable) throws ContextException
    {
        return getVariable(variable, null);
    }

    @Override
    public DataTable getVariable(String variable, CallerController caller) throws ContextException
    {
        VariableDefinition def = variable(variable, caller);
        if (!def.isReadable())
        {
            throw new ContextException("Variable is not readable: " + variable);
        }
        return getVariableImpl(def, caller);
    }

    @Override
    public void setVariable(String variable, CallerController caller, DataTable value) throws ContextException
    {
        VariableDefinition def = variable(variable, caller);
        if (!def.isWritable())
        {
            throw new ContextException("Variable is not writable: " + variable);
        }
        setVariableImpl(def, caller, value);
    }

    private VariableDefinition variable(String variable, CallerController caller) throws ContextException
    {
        VariableDefinition def = getVariableDefinition(variable, caller);
        if (def == null)
        {
            throw new ContextException(Cres.get().getString("conVarNotAvail") + variable);
        }
        return def;
    }

    private FunctionDefinition function(String function, CallerController caller) throws ContextException
    {
        FunctionDefinition def = getFunctionDefinition(function, caller);
        if (def == null)
        {
            throw new ContextException(Cres.get().getString("conFuncNotAvail") + function);
        }
        return def;
    }

    /** Gives a copy of the kept value (null if none). */
    protected DataTable getVariableImpl(VariableDefinition def, CallerController caller) throws ContextException
    {
        DataTable value = variables.get(def.getName());
        return value != null ? value.clone() : null;
    }

    protected void setVariableImpl(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
    {
        variables.put(def.getName(), value);
    }

    @Override
    public DataTable callFunction(String function, CallerController caller, Object... parameters) throws ContextException
    {
        if (parameters.length == 1 && parameters[0] instanceof DataTable)
        {
            return callFunction(function, caller, (DataTable) parameters[0]);
        }
        return callFunction(function, caller, ContextUtils.fillTable(function(function, caller).getInputFormat(), parameters, function));
    }

    @Override
    public DataTable callFunction(String function, DataTable parameters) throws ContextException
    {
        return callFunction(function, null, parameters);
    }

    @Override
    public DataTable callFunction(String function, CallerController caller, DataTable parameters) throws ContextException
    {
        return callFunctionImpl(function(function, caller), caller, parameters);
    }

    /** Runs the definition's implementation. */
    protected DataTable callFunctionImpl(FunctionDefinition def, CallerController caller, DataTable parameters) throws ContextException
    {
        return def.getImplementation().execute(this, caller, parameters);
    }

    /** The description, or the path when there is none. */
    @Override
    public String toString()
    {
        return description != null ? description : getPath();
    }
}
