/*
 * Exercises the context tree and its helpers. tree() builds a fresh four-node hierarchy, and each
 * test calls it, so changes made in one test never reach another. Tests look nodes up by dotted
 * path and call the sum function with separate values, with a ready input table, or with no
 * caller. They also read and write variables, and check mask matching, string-to-table conversion
 * and replication between tables whose formats differ.
 */
package com.renretec.aggregate.common.context;

import static com.renretec.aggregate.common.event.EventLogHelperTest.table;
import static org.junit.Assert.*;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ContextTest
{
    /** root "" - users - admin (variable info, function sum(a, b)), users - guest. */
    static DefaultContextManager tree()
    {
        // The root is named by the empty string, so paths below it start with the child name, as
        // users.admin, with no leading dot.
        AbstractContext root = new AbstractContext("") {};
        AbstractContext users = new AbstractContext("users") {};
        AbstractContext admin = new AbstractContext("admin") {};
        root.addChild(users);
        users.addChild(admin);
        users.addChild(new AbstractContext("guest") {});
        DataTable info = table("<name><S> <level><I>", "Ann", 3);
        // The variable's format and its starting one-record value both come from the same table.
        admin.addVariableDefinition(new VariableDefinition("info", info.getFormat(), true, true), info);
        // This definition has no format and both boolean flags false; the variable test requires
        // both reading and writing it to fail.
        admin.addVariableDefinition(new VariableDefinition("secret", null, false, false), null);
        // The input has fields a, nullable b and nullable table t. The body adds a and b, treating
        // a null b as 0, and reports the caller's type, or null when there is no caller. So sum(2,
        // 5) from a caller of type web gives result 7 and caller web.
        admin.addFunctionDefinition(new FunctionDefinition("sum", table("<a><I> <b><I><F=N> <t><T><F=N>").getFormat(), null, (con, caller, in) -> {
            return table("<result><I> <caller><S><F=N>", in.rec().getInt("a") + (in.rec().getInt("b") == null ? 0 : in.rec().getInt("b")), caller != null ? caller.getType() : null);
        }));
        return new DefaultContextManager(root);
    }

    @Test
    public void treeAndCallForms() throws ContextException
    {
        DefaultContextManager cm = tree();
        // A dotted path from the manager, a relative name from a parent, or the full path from any
        // node all resolve to the same instance.
        Context admin = cm.get("users.admin");
        assertEquals("users.admin", admin.getPath());
        assertSame(cm.getRoot(), cm.get(""));
        assertSame(admin, cm.get("users").get("admin"));
        assertSame(admin, admin.get("users.admin"));
        // The two-argument lookup yields null for a path that does not exist.
        assertNull(cm.get("users.nobody", null));
        assertSame(cm, admin.getContextManager());

        DefaultCallerController caller = new DefaultCallerController(null);
        caller.setType("web");
        DataTable byValues = admin.callFunction("sum", caller, 2, 5);
        assertEquals(7, (int) byValues.rec().getInt("result"));
        assertEquals("web", byValues.rec().getString("caller"));

        // A table built on the function's own input format is taken as the whole input, whether
        // passed directly or as the single element of an Object array; 4 plus 4 gives 8.
        DataTable input = new SimpleDataTable(admin.getFunctionDefinition("sum").getInputFormat());
        input.addRecord().addInt(4).addInt(4);
        assertEquals(8, (int) admin.callFunction("sum", caller, input).rec().getInt("result"));
        assertEquals(8, (int) admin.callFunction("sum", caller, new Object[] { input }).rec().getInt("result"));
        // Without a caller controller the body sees a null caller, so the caller field is null.
        assertNull(admin.callFunction("sum", input).rec().getString("caller"));
        // Fields beyond the values keep their defaults (b is nullable, so null)
        assertEquals(1, (int) admin.callFunction("sum", null, 1).rec().getInt("result"));
    }

    @Test
    public void variablesAreCopiedAndChecked() throws ContextException
    {
        Context admin = tree().get("users.admin", null);
        // getVariable hands back a copy: changing Ann to Bob on it leaves the stored value
        // unchanged until setVariable stores it.
        DataTable info = admin.getVariable("info");
        info.rec().setValue("name", "Bob");
        assertEquals("Ann", admin.getVariable("info", null).rec().getString("name"));
        admin.setVariable("info", null, info);
        assertEquals("Bob", admin.getVariable("info").rec().getString("name"));
        assertNull(admin.getVariableDefinition("none"));
        assertNull(admin.getFunctionDefinition("none", null));
        // Reading an undefined variable and reading the flagless secret must both throw
        // ContextException.
        for (String var : new String[] { "none", "secret" })
        {
            try
            {
                admin.getVariable(var);
                fail(var);
            }
            catch (ContextException expected)
            {
            }
        }
        try
        {
            admin.setVariable("secret", null, info);
            fail();
        }
        catch (ContextException expected)
        {
        }
    }

    @Test
    public void badCallsThrow()
    {
        Context admin = tree().get("users.admin");
        // Each call must fail: an unknown function, four values for a three-field input, and a
        // string where a is an int.
        Object[][] calls = { { "none" }, { "sum", 1, 2, null, 4 }, { "sum", "x" } };
        for (Object[] call : calls)
        {
            try
            {
                // The elements after the function name are sliced off and passed as the values.
                admin.callFunction((String) call[0], null, Arrays.copyOfRange(call, 1, call.length));
                fail(Arrays.toString(call));
            }
            catch (ContextException expected)
            {
            }
        }
    }

    @Test
    public void masks()
    {
        // A * stands for exactly one path segment: users.* matches users.admin, but not users
        // itself and not the deeper users.admin.jobs.
        assertTrue(ContextUtils.matchesToMask("users.*", "users.admin"));
        assertTrue(ContextUtils.matchesToMask("users.admin", "users.admin"));
        assertFalse(ContextUtils.matchesToMask("users.*", "users.admin.jobs"));
        assertFalse(ContextUtils.matchesToMask("users.*", "users"));
        assertFalse(ContextUtils.matchesToMask("*.guest", "users.admin"));
        assertEquals("users.admin.jobs.j1", ContextUtils.jobContextName("admin", "j1"));
        assertEquals("a.b", ContextUtils.createName(new String[] { "a", "b" }));

        DefaultContextManager cm = tree();
        // Expansion returns matching paths in the order the children were added, admin before
        // guest; a mask with no match gives an empty list.
        assertEquals(Arrays.asList("users.admin", "users.guest"), ContextUtils.expandMaskToPaths("users.*", cm, null));
        assertEquals(Arrays.asList("users.admin"), ContextUtils.expandMaskToPaths("*.admin", cm, null));
        assertEquals(Collections.emptyList(), ContextUtils.expandMaskToPaths("users.*.jobs", cm, null));
        assertEquals(Collections.emptyList(), ContextUtils.expandMaskToPaths("other", cm, null));
    }

    @Test
    public void constructTableConvertsStrings() throws ContextException
    {
        TableFormat tf = table("<name><S> <level><I> <on><B> <note><S><F=N>").getFormat();
        // The three strings fill the first three fields in order, each converted to its field's
        // type. The fourth field, the nullable note, gets no value and stays null, and the single
        // list yields one record.
        DataTable t = ContextUtils.constructTable(Arrays.asList("x", "12", "true"), tf);
        assertEquals(1, t.getRecordCount());
        assertEquals(12, (int) t.rec().getInt("level"));
        assertTrue(t.rec().getBoolean("on"));
        assertNull(t.rec().getString("note"));
        try
        {
            // twelve cannot become an int, so the conversion fails with ContextException.
            ContextUtils.constructTable(Arrays.asList("x", "twelve"), tf);
            fail();
        }
        catch (ContextException expected)
        {
        }
    }

    @Test
    public void replicationCopiesSameNamedFields()
    {
        // The source has two records, and gone is a string here but an int in the target.
        DataTable from = table("<name><S> <level><I> <gone><S>", "a", 1, "z", "b", 2, "z");
        DataTable to = table("<level><I> <name><S> <gone><I>");
        to.addRecord();
        // Fields are matched by name, not position. The target's existing record takes the first
        // source record and a second one is added, giving 2, while gone keeps its int default 0.
        DataTableReplication.copy(from, to);
        assertEquals(2, to.getRecordCount());
        assertEquals("b", to.getRecord(1).getString("name"));
        assertEquals(1, (int) to.rec().getInt("level"));
        assertEquals(0, (int) to.rec().getInt("gone"));
    }
}
