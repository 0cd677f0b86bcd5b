/*
 * Client-side form of a module. It clones the module table format, marks every field except the
 * versions field read-only, and appends a boolean selected column. The selection flag and the
 * version list live in fields declared here, and getVersions and setVersions are overridden to use
 * them.
 */
package com.renretec.aggregate.common.store.client;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.store.server.Version;

import java.util.List;

public class ClientModule extends Module
{

    /**
     * Built from a clone of VFT_MODULES; the static block below edits this copy's fields and adds
     * the selected column to it.
     */
    public static TableFormat FORMAT =  VFT_MODULES.clone();
    public static final String FIELD_SELECTED = "selected";

    private boolean isSelected;
    private List<Version> versions;

    static
    {
        for (FieldFormat ff : FORMAT.getFields())
        {
            // The versions field is the one inherited field left editable.
            if (ff.getName().equals(Version.VF_VERSIONS))
            {
                continue;
            }
            ff.setReadonly(true);
        }

        // Added after the read-only loop, so selected stays editable along with versions.
        FORMAT.addField(FieldFormat.create(FIELD_SELECTED, 'B'));
    }
    public ClientModule()
    {
        super(FORMAT);
    }

    public ClientModule(DataRecord data)
    {
        super(FORMAT, data);
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean selected)
    {
        isSelected = selected;
    }

    @Override
    public List<Version> getVersions()
    {
        return versions;
    }

    @Override
    public void setVersions(List<Version> versions)
    {
        this.versions = versions;
    }
}
