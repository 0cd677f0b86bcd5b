/*
 * Value object keying on both parts: equality and hashing compare the path and the entity
 * together, so two references match only when both agree, and the pair can serve as a map or set
 * key.
 */
package com.renretec.aggregate.common.context;

import java.util.Objects;

/**
 * A context path and an entity (variable, function or event) in it; the entity may be null.
 */
public class EntityReference
{
    private final String context;
    private final String entity;

    public EntityReference(String context, String entity)
    {
        this.context = context;
        this.entity = entity;
    }

    public String getContext()
    {
        return context;
    }

    public String getEntity()
    {
        return entity;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EntityReference))
        {
            return false;
        }
        EntityReference other = (EntityReference) o;
        // Objects.equals allows null on either side, so two references with the same path and no
        // entity are equal.
        return Objects.equals(context, other.context) && Objects.equals(entity, other.entity);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(context, entity);
    }

    @Override
    public String toString()
    {
        // With context "a.b" and entity "x" the text is "a.b:x"; with a null entity it is just
        // "a.b".
        return entity != null ? context + ":" + entity : context;
    }
}
