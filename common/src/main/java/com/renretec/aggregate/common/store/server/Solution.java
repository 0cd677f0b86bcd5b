/*
 * Defines a bean for a named solution with a description and a nested table of module ids,
 * together with the static table formats that describe it. The static block builds the module-id
 * format first, since the moduleIds field of VFT_SOLUTIONS uses it for its default table. Lists of
 * solutions convert to and from a DataTable through DataTableConversion, always with
 * VFT_SOLUTIONS. Equality and hashing look only at the three bean fields.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.List;
import java.util.Objects;

public class Solution extends AggreGateBean {

    public static final String VF_SOLUTIONS_MODULE_IDS_ID = "id";

    public static final String VF_SOLUTIONS_NAME = "name";

    public static final String VF_SOLUTIONS_DESCRIPTION = "description";

    public static final String VF_SOLUTIONS_MODULE_IDS = "moduleIds";

    /**
     * Both formats start empty and are filled by the static block below, which runs after these
     * initializers because it comes later in the class.
     */
    public static final TableFormat VFT_SOLUTIONS = new TableFormat();

    public static final TableFormat VFT_SOLUTIONS_MODULE_IDS = new TableFormat();

    public static final String V_SOLUTIONS = "solutions";

    private String name; // name of the solution

    private String description; // description of the solution

    private DataTable moduleIds; // list of module ids

    static {
        FieldFormat id = FieldFormat.create(VF_SOLUTIONS_MODULE_IDS_ID, FieldFormat.STRING_FIELD, Cres.get().getString("id"), "", false);
        id.setExtendableSelectionValues(true);
        VFT_SOLUTIONS_MODULE_IDS.addField(id);
        String ref = VF_SOLUTIONS_MODULE_IDS_ID + "#choices";
        // Traced through the escapes, this yields callFunction(\""+{.:}+"\",
        // 'getSelectionModules'). The escaped quotes keep it valid once it is wrapped in quotes
        // inside exp, and the inner call's first argument is built by joining the value of {.:}
        // between them.
        String tableExp = "callFunction(\\\"" + "\"+{.:}+\"" + "\\\", 'getSelectionModules')";
        String valueExp = "{value}";
        String descriptionExp = "{description}";
        // Passes tableExp, {value} and {description} as quoted string arguments, so the value and
        // description columns of the table that tableExp returns supply the choices.
        String exp = "callFunction(\"utilities\", \"selectionValues\", \"" + tableExp + "\",  \"" + valueExp + "\",  \"" + descriptionExp + "\")";
        // The binding target is the choices property of the id field, so its selectable values
        // come from evaluating exp.
        VFT_SOLUTIONS_MODULE_IDS.addBinding(ref, exp);

        FieldFormat name = FieldFormat.create(VF_SOLUTIONS_NAME, FieldFormat.STRING_FIELD, Cres.get().getString("name"), "", false);
        VFT_SOLUTIONS.addField(name);

        // Unlike name, which has an empty-string default and a false final flag, description has a
        // null default and the flag set to true.
        FieldFormat description = FieldFormat.create(VF_SOLUTIONS_DESCRIPTION, FieldFormat.STRING_FIELD, Cres.get().getString("description"), null, true);
        VFT_SOLUTIONS.addField(description);

        // Field type 'T' with a table built on VFT_SOLUTIONS_MODULE_IDS as its default, so each
        // solution record carries its module ids as a nested table.
        FieldFormat moduleIds = FieldFormat.create(VF_SOLUTIONS_MODULE_IDS, 'T', Cres.get().getString("modules"), new SimpleDataTable(VFT_SOLUTIONS_MODULE_IDS), false);
        VFT_SOLUTIONS.addField(moduleIds);
    }

    public Solution() {
        super(VFT_SOLUTIONS);
    }

    public Solution(TableFormat format) {
        super(format);
    }

    /**
     * moduleIds stays null here until setModuleIds is called.
     */
    public Solution(String name, String description) {
        super(VFT_SOLUTIONS);
        this.name = name;
        this.description = description;
    }

    /**
     * The record is handed to AggreGateBean together with VFT_SOLUTIONS; no field is assigned in
     * this class.
     */
    public Solution(DataRecord data) {
        super(VFT_SOLUTIONS, data);
    }

    public Solution(TableFormat format, DataRecord data) {
        super(format, data);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataTable getModuleIds() {
        return moduleIds;
    }

    public void setModuleIds(DataTable moduleIds) {
        // Stores the given table reference as is, so later changes to that table show through this
        // bean.
        this.moduleIds = moduleIds;
    }

    @Override
    public String toString() {
        return "Solution{" + "name='" + name + '\'' + ", description='" + description + '\'' + ", moduleIds=" + moduleIds + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Solution.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Solution solution = (Solution) o;
        return Objects.equals(name, solution.name) && Objects.equals(description, solution.description) && Objects.equals(moduleIds, solution.moduleIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, moduleIds);
    }

    /**
     * Reads with VFT_SOLUTIONS whatever format the given table carries, returning one Solution per
     * record.
     */
    public static List<Solution> fromDataTable(DataTable solutions) throws DataTableException {
        return DataTableConversion.beansFromTable(solutions, Solution.class, VFT_SOLUTIONS);
    }

    /**
     * Builds the table in VFT_SOLUTIONS, so a Solution created with another format is still
     * written with these fields.
     */
    public static DataTable toDataTable(List<Solution> solutions) throws DataTableException {
        return DataTableConversion.beansToTable(solutions, VFT_SOLUTIONS);
    }
}
