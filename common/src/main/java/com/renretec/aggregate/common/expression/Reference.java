package com.renretec.aggregate.common.expression;

/**
 * The text between braces in an expression: {@code [schema/][context:][entity][$field]}.
 * Without ':' the whole text (after the schema) is a field name: {@code {remote}}. With ':' the
 * part before it is a context path ("." is the default context), then a variable name and,
 * after '$', a field of its first record: {@code {users.admin:childInfo$name}}. An empty entity,
 * as in {@code {.:}}, stands for the context itself.
 */
public class Reference
{
    private final String image;
    private final String schema;
    private final String context;
    private final String entity;
    private final String field;

    public Reference(String image)
    {
        this.image = image;
        String rest = image;
        int slash = rest.indexOf('/');
        schema = slash >= 0 ? rest.substring(0, slash) : null;
        rest = rest.substring(slash + 1);
        int colon = rest.indexOf(':');
        if (colon < 0)
        {
            context = null;
            entity = null;
            field = rest;
            return;
        }
        context = rest.substring(0, colon);
        rest = rest.substring(colon + 1);
        int dollar = rest.indexOf('$');
        String ent = dollar >= 0 ? rest.substring(0, dollar) : rest;
        entity = ent.isEmpty() ? null : ent;
        field = dollar >= 0 ? rest.substring(dollar + 1) : null;
    }

    public String getImage()
    {
        return image;
    }

    /** Null for the default resolver. */
    public String getSchema()
    {
        return schema;
    }

    public String getContext()
    {
        return context;
    }

    public String getEntity()
    {
        return entity;
    }

    public String getField()
    {
        return field;
    }

    @Override
    public String toString()
    {
        return "{" + image + "}";
    }
}
