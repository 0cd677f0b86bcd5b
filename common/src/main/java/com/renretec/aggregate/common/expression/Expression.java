/*
 * Wraps expression text as a value: equals and hashCode both use only the text, null included, so
 * equal texts work as the same map key, and toString gives the text.
 */
package com.renretec.aggregate.common.expression;

import java.util.Objects;

/**
 * The text of an expression.
 */
public class Expression
{
    private final String text;

    public Expression(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Expression && Objects.equals(text, ((Expression) o).text);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(text);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
