/*
 * Client-side form of a solution. The solution table format is cloned, every inherited field is
 * marked read-only, and an editable boolean selected column is appended. Equality extends
 * Solution's check by also comparing the selected flag, and hashCode mixes that flag into the
 * parent hash so that equal objects keep equal hashes.
 */
package com.renretec.aggregate.common.store.client;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.store.server.Solution;

import java.util.Objects;

public class ClientSolution extends Solution
{

    public static TableFormat FORMAT =  VFT_SOLUTIONS.clone();
    public static final String FIELD_SELECTED = "selected";

    private boolean isSelected;

    static {
        for (FieldFormat ff : FORMAT.getFields())
        {
            ff.setReadonly(true);
        }

        // Appended after the loop, so this is the only editable field in FORMAT.
        FORMAT.addField(FieldFormat.create(FIELD_SELECTED, 'B'));
    }

    public ClientSolution()
    {
        super(FORMAT);
    }

    public ClientSolution(DataRecord data)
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
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Because classes are compared rather than tested with instanceof, this method returns
        // false for a plain Solution even when all shared fields match.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        ClientSolution that = (ClientSolution) o;
        // Two solutions equal by Solution's rules still differ here when one is selected and the
        // other is not.
        return isSelected == that.isSelected;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), isSelected);
    }
}
