/*
 * Pairs a target with its expression, fixed at construction, and compares bindings by both
 * strings.
 */
package com.renretec.aggregate.common.binding;

import java.util.Objects;

/**
 * Binds a target ("field#property", e.g. "id#enabled") to an expression that computes it.
 */
public class Binding
{
    private final String target;
    private final String expression;

    public Binding(String target, String expression)
    {
        this.target = target;
        this.expression = expression;
    }

    public String getTarget()
    {
        return target;
    }

    public String getExpression()
    {
        return expression;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Binding))
            return false;
        Binding other = (Binding) o;
        // Objects.equals lets either part be null without throwing; hashCode uses the same two
        // fields, so equal bindings hash alike.
        return Objects.equals(target, other.target) && Objects.equals(expression, other.expression);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(target, expression);
    }

    @Override
    public String toString()
    {
        // For example, "id#enabled = x > 0"; a null part prints as "null".
        return target + " = " + expression;
    }
}
