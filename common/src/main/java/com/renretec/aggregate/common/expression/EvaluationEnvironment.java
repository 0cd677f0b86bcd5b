package com.renretec.aggregate.common.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values an evaluation can read: {@code {env/name}} gives the value of name.
 */
public class EvaluationEnvironment
{
    private final Map<String, Object> variables = new HashMap<String, Object>();

    public Object getVariable(String name)
    {
        return variables.get(name);
    }

    public void setVariable(String name, Object value)
    {
        variables.put(name, value);
    }
}
