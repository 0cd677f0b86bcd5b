/*
 * Evaluates expression texts against a small tree: root, users and users.admin, where admin holds
 * the variable info and a function echo that returns its input. Every eval call uses a fresh
 * Evaluator on rows with the custom function twice and an environment level of 4. The tests cover
 * operators, references, function calls, syntax errors versus evaluation errors, and
 * DataTableFilter over the same rows.
 */
package com.renretec.aggregate.common.expression;

import static com.renretec.aggregate.common.event.EventLogHelperTest.table;
import static org.junit.Assert.*;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import org.junit.Test;

public class EvaluatorTest
{
    private final ContextManager cm;
    private final Context admin;
    private final DataTable rows;

    public EvaluatorTest()
    {
        AbstractContext root = new AbstractContext("") {};
        AbstractContext users = new AbstractContext("users") {};
        AbstractContext a = new AbstractContext("admin") {};
        root.addChild(users);
        users.addChild(a);
        // Two records: (true, 2) and (false, 5); a plain field reference reads the first unless a
        // default row is set.
        rows = table("<remote><B> <level><I>", true, 2, false, 5);
        a.addVariableDefinition(new VariableDefinition("info", rows.getFormat(), true, false), rows);
        TableFormat in = table("<text><S> <more><S><F=N>").getFormat();
        // echo gives its input back
        a.addFunctionDefinition(new FunctionDefinition("echo", in, in, (con, caller, input) -> input));
        cm = new DefaultContextManager(root);
        admin = a;
    }

    private Object eval(String text) throws Exception
    {
        // A new evaluator per text keeps resolver or row changes in one test from reaching
        // another.
        Evaluator ev = new Evaluator(cm, admin, rows, null);
        ev.registerCustomFunction("twice", (evaluator, env, params) -> ((Integer) params[0]) * 2);
        EvaluationEnvironment env = new EvaluationEnvironment();
        env.setVariable("level", 4);
        return ev.evaluate(new Expression(text), env);
    }

    @Test
    public void operatorsAndPrecedence() throws Exception
    {
        assertEquals(7, eval("1 + 2 * 3"));
        assertEquals(9, eval("(1 + 2) * 3"));
        // Integer operands give integer division, so 7 / 2 is 3; a double operand gives 3.5.
        assertEquals(3, eval("7 / 2"));
        assertEquals(1, eval("7 - 2 * 3 - -0"));
        assertEquals(3.5, eval("7.0 / 2"));
        // A product past the int range comes back as a long.
        assertEquals(5000000000L, eval("2500000000 * 2"));
        // + is evaluated left to right, so a string on the left makes 'a1' then 'a12', while 1 + 2
        // is added first to give "3a".
        assertEquals("a12", eval("'a' + 1 + 2"));
        assertEquals("3a", eval("1 + 2 + \"a\""));
        assertEquals("say \"hi\"", eval("\"say \\\"hi\\\"\""));
        assertEquals(true, eval("1 < 2 && !(1 == 2) || false"));
        assertEquals(true, eval("1 == 1.0 && 'b' > 'a' && 2 >= 2 && 1 <= 1 && null == null"));
        assertEquals(false, eval("true && 1 != 1"));
        assertEquals("small", eval("3 > 4 ? 'big' : 1 > 4 ? 'mid' : 'small'"));
        // short-circuit: the unknown function is never called
        assertEquals(false, eval("false && nothing()"));
        assertEquals(1, eval("true ? 1 : nothing()"));
    }

    @Test
    public void references() throws Exception
    {
        // Reads remote from the first record, which is true.
        assertEquals(false, eval("{remote} != true"));
        // {.:} and {path:} both give the full name of the context.
        assertEquals("users.admin", eval("{.:}"));
        assertEquals("users.admin", eval("{users.admin:}"));
        // The info variable's first record has level 2.
        assertEquals(2, eval("{users.admin:info$level}"));
        assertEquals(2, ((DataTable) eval("{.:info}")).getRecordCount());
        // The env resolver reads the evaluation environment, not the table.
        assertEquals(4, eval("{env/level}"));

        Evaluator ev = new Evaluator(cm, admin, rows, null);
        assertNotNull(ev.getResolver("env"));
        assertNull(ev.getResolver("custom"));
        // A resolver registered under a new prefix gets the reference; here it returns the
        // upper-cased field text.
        ev.setResolver("custom", (ref, env) -> ref.getField().toUpperCase());
        assertEquals("ABC", ev.evaluateToString(new Expression("{custom/abc}")));
        // The default resolver now reads record 1, whose level is 5.
        ev.getDefaultResolver().setDefaultRow(1);
        assertEquals("5", ev.evaluateToString(new Expression("{level}")));
    }

    @Test
    public void functionCalls() throws Exception
    {
        assertEquals(6, eval("twice(1 + 2)"));
        // Only the {.:} outside the quotes is resolved, giving "users.admin". echo returns its two
        // arguments as text, so the inner callFunction is never run and "{value}" stays literal.
        DataTable t = (DataTable) eval("callFunction(\"users.admin\", 'echo', \"callFunction(\\\"\" + {.:} + \"\\\", 'list')\", \"{value}\")");
        assertEquals("callFunction(\"users.admin\", 'list')", t.rec().getString("text"));
        assertEquals("{value}", t.rec().getString("more"));

        Evaluator ev = new Evaluator(cm, admin, rows, null);
        assertEquals("x", ev.evaluateToDataTable(new Expression("callFunction({.:}, 'echo', 'x')")).rec().getString("text"));
    }

    @Test
    public void errors() throws Exception
    {
        // Incomplete operators, unclosed strings, parentheses or braces, two operands in a row,
        // empty text and a stray sign all fail at syntax level.
        for (String text : new String[] { "1 +", "'abc", "(1", "1 2", "{level", "f(1,", "", "#" })
        {
            try
            {
                eval(text);
                fail(text);
            }
            catch (SyntaxErrorException expected)
            {
            }
        }
        // These parse but fail when run: unknown functions and contexts, division by zero, mixed
        // types and a missing variable or field.
        for (String text : new String[] { "nothing()", "1 / 0", "'a' - 1", "{missing}", "{users.nobody:}", "{.:none}", "1 && true", "'a' < 1",
                "{other/x}", "callFunction({.:}, 'none')", "callFunction('x')" })
        {
            try
            {
                eval(text);
                fail(text);
            }
            catch (EvaluationException expected)
            {
            }
        }
        try
        {
            // The result 1 is not a table, so asking for a table fails.
            new Evaluator(cm, admin, rows, null).evaluateToDataTable(new Expression("1"));
            fail();
        }
        catch (EvaluationException expected)
        {
        }
    }

    @Test
    public void filterPassesOnSomeOrAllRecords()
    {
        // The last argument decides between any record and all records: levels 2 and 5 give true
        // for "any > 4", false for "all > 4", and true for "all > 1".
        assertTrue(new DataTableFilter("{level} > 4").pass(rows, null, null, cm, admin, false));
        assertFalse(new DataTableFilter("{level} > 4").pass(rows, null, null, cm, admin, true));
        assertTrue(new DataTableFilter("{level} > 1").pass(rows, null, null, cm, admin, true));
        // A blank filter passes; an unknown field fails instead of throwing.
        assertTrue(new DataTableFilter(" ").pass(rows, null, null, cm, admin, false));
        assertFalse(new DataTableFilter("{nofield} > 1").pass(rows, null, null, cm, admin, false));
        // The context reference needs no records, so an empty table still passes.
        assertTrue(new DataTableFilter("{.:} == 'users.admin'").pass(new SimpleDataTable(), null, null, cm, admin, false));
    }
}
