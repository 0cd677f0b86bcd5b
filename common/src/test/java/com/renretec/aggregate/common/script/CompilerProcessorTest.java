/*
 * Exercises CompilerProcessor on script sources. compile returns one record whose nested tables
 * list problems, suggested imports, local methods and variables. getHintList gives either the
 * names of loaded classes or the members of one named class. Both tests read the nested tables
 * through column, which gathers one string field from each record.
 */
package com.renretec.aggregate.common.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CompilerProcessorTest {

    /**
     * Gathers the given field of every record, in table order, as strings.
     */
    private static List<String> column(DataTable table, String field) {
        List<String> values = new ArrayList<>();
        for (DataRecord rec : table) {
            values.add(rec.getString(field));
        }
        return values;
    }

    @Test
    public void compileReportsProblemsImportsMethodsAndVariables() {
        // Calling a static method of Util makes the JVM load that class, so the refresh below
        // finds it among the loaded classes.
        Util.parseVersion("1.0.0");
        CompilerProcessor processor = new CompilerProcessor();
        processor.getHintList(null); // refreshes the class list, Util now included
        DataTable in = new SimpleDataTable(CompilerProcessor.FIFT_COMPILE);
        in.addRecord().setValue("sourceText", "public class %ScriptClassNamePattern% {\n  int count;\n"
                + "  public int sum(int a, int b) { int total = a + b; return total; }\n"
                + "  Util helper() { return null; }\n}\n");
        DataRecord out = processor.compile(in).rec();

        List<String> problems = column(out.getDataTable("problems"), "problemText");
        assertEquals(1, problems.size()); // the trailer's syntax error is removed
        // Loading Util does not help the source itself: with no import, the name still cannot be
        // resolved.
        assertEquals("Util cannot be resolved to a type", problems.get(0));
        String imports = out.getDataTable("imports").rec().getString("importName");
        // The suggested import is the loaded class's full name, ending in a semicolon.
        assertTrue(imports, imports.contains("com.renretec.aggregate.common.util.Util;"));
        // A method hint is the name, a space, then each parameter name followed by two spaces,
        // inside parentheses.
        assertTrue(column(out.getDataTable("localMethods"), "hintName").contains("sum (a  b  )"));
        List<String> vars = column(out.getDataTable("var"), "hintName");
        // Both the field and the local variable inside sum count as variables.
        assertTrue(vars.toString(), vars.contains("count") && vars.contains("total"));
        // a second class of the same name is never resolved: its locals keep their type as written
        in.rec().setValue("sourceText", "public class %ScriptClassNamePattern% {}\nclass %ScriptClassNamePattern% { void n() { int z = 0; } }\n");
        assertEquals("int", processor.compile(in).rec().getDataTable("var").rec().getString("hintPass"));
    }

    @Test
    public void hintListsClassesLoadedSoFarOrMembersOfOneClass() {
        CompilerProcessor processor = new CompilerProcessor();
        assertTrue(column(processor.getHintList(null), "hintPass").contains(CompilerProcessor.class.getName()));

        DataTable in = new SimpleDataTable(CompilerProcessor.FIFT_GET_HINT);
        in.addRecord().setValue("class", "com.renretec.aggregate.common.util.Util");
        List<String> names = column(processor.getHintList(in), "hintName");
        // Member hints put each parameter's full type name after a space inside the parentheses.
        assertTrue(names.toString(), names.contains("parseVersion( java.lang.String)") && names.contains("equals( java.lang.Object java.lang.Object)"));
        in.rec().setValue("class", CompilerProcessor.class.getName());
        assertTrue(column(processor.getHintList(in), "hintName").contains("IMPORT_DEFAULT_SEP")); // public field
    }
}
