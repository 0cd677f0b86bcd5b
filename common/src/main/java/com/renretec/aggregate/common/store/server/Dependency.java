/*
 * A bean for one module dependency: id and version are held as plain fields, FORMAT gives them as
 * two string fields, and equality and hashing use both values, so dependencies can be compared or
 * kept in hash sets.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Objects;

/**
 * A dependency of a module version on another module: the module's id and the version needed
 * (empty for any).
 */
public class Dependency extends AggreGateBean
{
    public static final TableFormat FORMAT = new TableFormat();

    static
    {
        // Each field's description is looked up through Cres by the field's own name, and its
        // default value is the empty string.
        FORMAT.addField(FieldFormat.create("id", FieldFormat.STRING_FIELD, Cres.get().getString("id"), "", false));
        FORMAT.addField(FieldFormat.create("version", FieldFormat.STRING_FIELD, Cres.get().getString("version"), "", false));
    }

    private String id;
    private String version;

    public Dependency()
    {
        super(FORMAT);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // The exact class check means an instance of a subclass never equals a plain Dependency,
        // even with the same id and version.
        if (o == null || getClass() != o.getClass())
            return false;
        Dependency that = (Dependency) o;
        // Objects.equals treats two null ids, or two null versions, as equal, so two fresh beans
        // are equal; hashCode hashes the same two fields, which keeps it consistent with this.
        return Objects.equals(id, that.id) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, version);
    }
}
