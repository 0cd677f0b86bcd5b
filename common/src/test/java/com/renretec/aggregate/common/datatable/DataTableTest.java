/*
 * Checks the data table model. It covers field formats parsed from their bracketed text, records
 * that start at field defaults and either convert or refuse values, record-count limits, deep
 * cloning, per-record formats and the text encoding round trip. everyType() builds a format with
 * one field per type, plus selection values, a binding and a naming expression. filled() fills it
 * with one full record and one record left at defaults. Every helper call returns new objects, so
 * a test may change what it gets.
 */
package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.*;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.field.DateFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidationException;
import com.renretec.aggregate.common.expression.Expression;

import java.awt.Color;
import java.util.Date;

import org.junit.Test;

public class DataTableTest
{
    /**
     * A two-field format, a name string and a primaryKey boolean, used as the nested table format
     * and for the per-record format checks.
     */
    private static TableFormat inner()
    {
        TableFormat tf = new TableFormat();
        tf.addField(FieldFormat.create("name", 'S'));
        tf.addField(FieldFormat.create("primaryKey", 'B'));
        return tf;
    }

    /** One field of every type, with the flags, selection values and bindings the callers set. */
    private static TableFormat everyType()
    {
        // Zero to five records are allowed; the round-trip test reads the limit 5 back.
        TableFormat tf = new TableFormat(0, 5);
        // Nullable string s, whose description holds escaped brackets that read back as Text <1>
        // after a round trip.
        tf.addField(FieldFormat.create("<s><S><F=N><D=Text \\l1\\g>"));
        // The default 7 is what a new record holds in i.
        tf.addField(FieldFormat.create("i", 'I', "Int", 7, false).setExtendableSelectionValues(true));
        tf.addField(FieldFormat.create("l", 'L'));
        tf.addField(FieldFormat.create("b", FieldFormat.BOOLEAN_FIELD, "Bool", false, false));
        tf.addField(FieldFormat.create("d", Date.class).setNullable(true));
        // Its default is an empty table of the inner format, so each new record holds an empty
        // nested table with that format.
        tf.addField(FieldFormat.create("t", 'T', "Table", new SimpleDataTable(inner()), false));
        tf.addField(FieldFormat.create("<c><C><F=NHI>"));
        tf.addField(FieldFormat.create("a", 'A', "File", null, true));
        // p defaults to empty text and accepts only its listed selection values, so the record
        // test's linux32 is refused.
        FieldFormat p = FieldFormat.create("p", FieldFormat.STRING_FIELD, "Platform", "", false);
        p.addSelectionValue("", " ");
        p.addSelectionValue("win64", "Windows");
        p.setKeyField(true);
        p.setEditor("code");
        // The editor options are the text encoding of an empty inner table; the round-trip test
        // decodes them back to the inner format with no records.
        p.setEditorOptions(new SimpleDataTable(inner()).encode());
        tf.addField(p);
        // The binding and the naming expression are stored as text and must survive encoding
        // unchanged.
        tf.addBinding("i#enabled", "{b} != true");
        tf.setNamingExpression(new Expression("{s} + '>'"));
        return tf;
    }

    private static DataTable filled()
    {
        DataTable dt = new SimpleDataTable(everyType());
        DataTable nested = new SimpleDataTable(inner());
        nested.addRecord().addString("id").addBoolean(true);
        // A nested name holding a backslash sequence and a bracket must decode back as the same
        // literal text.
        nested.addRecord().addString("\\N>").addBoolean(false);
        // Values are appended in field order, s through p; the string mixes brackets and a
        // backslash to exercise escaping.
        dt.addRecord().addString("a<b>c\\d").addInt(-3).addLong(1L << 40).addBoolean(true).addDate(new Date(1297416600123L))
                .addDataTable(nested).addValue(new Color(1, 2, 3, 4)).addValue(new Data("f.bin", new byte[] {0, -1, 60}))
                .addString("win64");
        // The second record sets only s, to null; every later field keeps its default, and the
        // nullable a stays null.
        dt.addRecord().addString(null);
        dt.setQuality(192);
        dt.setTimestamp(new Date(5000));
        return dt;
    }

    @Test
    public void fieldFormatParsing()
    {
        FieldFormat ff = FieldFormat.create("<color><C><F=NHI><D=Colour>");
        assertEquals("color", ff.getName());
        assertEquals('C', ff.getType());
        assertTrue(ff.isNullable() && ff.isHidden() && ff.isInlineData());
        assertFalse(ff.isKeyField() || ff.isReadonly());
        assertEquals("Colour", ff.getDescription());

        FieldFormat plain = FieldFormat.create("<name><S>");
        assertFalse(plain.isNullable() || plain.isHidden());
        assertNull(plain.getDescription());
        assertTrue(FieldFormat.create("<when><D>") instanceof DateFieldFormat);
        // Encoding a parsed format and parsing it again gives an equal format.
        assertEquals(ff, FieldFormat.create(ff.encode()));

        // An unknown type, an unknown flag, an unclosed tag, text before the first tag and an
        // unknown tag letter each raise IllegalArgumentException.
        for (String bad : new String[] {"<x><Q>", "<x><S><F=Z>", "<x><S", "x<S>", "<x><S><Y=1>"})
        {
            try
            {
                FieldFormat.create(bad);
                fail(bad);
            }
            catch (IllegalArgumentException ex)
            {
                // expected
            }
        }
    }

    @Test
    public void recordsStartWithDefaultsAndConvertValues()
    {
        // A new record holds each field's default: null for nullable s, 7 for i, zero for l, false
        // for b, an empty inner-format table for t, null for the nullable colour and empty text
        // for p.
        DataRecord rec = new SimpleDataTable(everyType()).addRecord();
        assertNull(rec.getString("s"));
        assertEquals(Integer.valueOf(7), rec.getInt("i"));
        assertEquals(Long.valueOf(0), rec.getLong("l"));
        assertEquals(Boolean.FALSE, rec.getBoolean("b"));
        assertEquals(0, rec.getDataTable("t").getRecordCount());
        assertEquals(inner(), rec.getDataTable("t").getFormat());
        assertNull(rec.getColor("c"));
        assertEquals("", rec.getString("p"));

        // setValue converts to the field's type: int 5 becomes Long 5, text 12 becomes Integer 12,
        // text true becomes TRUE, and a long becomes a Date of that many milliseconds.
        rec.setValue("l", 5).setValue("i", "12").setValue("b", "true").setValue("d", 1000L);
        assertEquals(Long.valueOf(5), rec.getValue("l"));
        assertEquals(Integer.valueOf(12), rec.getValue("i"));
        assertEquals(Boolean.TRUE, rec.getBoolean("b"));
        assertEquals(new Date(1000), rec.getValue("d"));
        // getDataTable returns null for a field that does not exist.
        assertNull(rec.getDataTable("absent"));
    }

    @Test
    public void recordRefusesValuesBreakingFieldRules()
    {
        DataRecord rec = new SimpleDataTable(everyType()).addRecord();
        // not nullable, not an int, not one of fixed selection values, no such field
        for (String[] bad : new String[][] {{"l", null}, {"i", "twelve"}, {"p", "linux32"}, {"absent", "x"}})
        {
            try
            {
                // Null for the non-nullable l, text that is not an int, a value outside p's fixed
                // list and an unknown field all raise IllegalArgumentException, and p must still
                // hold its default afterwards.
                rec.setValue(bad[0], bad[1]);
                fail(bad[0]);
            }
            catch (IllegalArgumentException ex)
            {
                assertEquals("", rec.getString("p"));
            }
        }
    }

    @Test
    public void minAndMaxRecordsBoundTheTable() throws Exception
    {
        TableFormat single = new TableFormat(1, 1);
        single.addField(FieldFormat.create("sourceText", 'S'));
        DataTable dt = new SimpleDataTable(single);
        try
        {
            // With a minimum of 1, an empty table fails validation; one record later satisfies it.
            dt.validate();
            fail("no record under min 1");
        }
        catch (ValidationException ex)
        {
            // expected
        }
        dt.addRecord().addString("x");
        dt.validate();
        try
        {
            // Adding past the maximum of 1 throws IllegalStateException and leaves the count at 1.
            dt.addRecord();
            fail("past max 1");
        }
        catch (IllegalStateException ex)
        {
            assertEquals(1, dt.getRecordCount());
        }
        try
        {
            // Appending a second value to a one-field record also throws, and the record keeps x.
            dt.rec().addString("y");
            fail("record has one field");
        }
        catch (IllegalStateException ex)
        {
            assertEquals("x", dt.rec().getString("sourceText"));
        }
        // Removing at an index past the end returns null, and a format built without limits allows
        // Integer.MAX_VALUE records.
        assertNull(dt.removeRecord(3));
        assertEquals(Integer.MAX_VALUE, new TableFormat().getMaxRecords());
    }

    @Test
    public void cloneIsDeepAndEqual()
    {
        DataTable dt = filled();
        // The clone keeps the SimpleDataTable class and is equal, with the same hash code.
        DataTable copy = dt.clone();
        assertTrue(copy instanceof SimpleDataTable);
        assertEquals(dt, copy);
        assertEquals(dt.hashCode(), copy.hashCode());
        // Changing the copy's nested table leaves the original's id in place, so nested tables are
        // copied, and the two tables then differ.
        copy.rec().getDataTable("t").rec().setValue("name", "changed");
        assertEquals("id", dt.rec().getDataTable("t").rec().getString("name"));
        assertNotEquals(dt, copy);

        DataTable other = dt.clone();
        // The format is copied too: hiding s on the clone leaves the original alone, and that
        // format difference by itself breaks equality.
        other.getFormat().getField("s").setHidden(true);
        assertNotEquals(dt, other);
        assertFalse(dt.getFormat().getField("s").isHidden());
    }

    @Test
    public void splitFormatSelectAndFindIndex()
    {
        DataTable dt = new SimpleDataTable(inner());
        DataRecord first = dt.addRecord("a", false);
        DataRecord second = dt.addRecord("a", true);
        // After splitFormat each record owns its own format copy, so hiding name on the first
        // record changes neither the second record nor the table format.
        dt.splitFormat();
        first.getFormat().getField("name").setHidden(true);
        assertFalse(second.getFormat().getField("name").isHidden());
        assertFalse(dt.getFormat().getField("name").isHidden());
        // select returns the record whose field equals the value, or null when none does;
        // findIndex gives its position, 1 here.
        assertSame(second, dt.select("primaryKey", true));
        assertNull(dt.select("name", "b"));
        assertEquals(1, dt.findIndex(second));
        assertEquals("name=a, primaryKey=true", second.toString());
        assertEquals("false; a, true", dt.dataAsString(false, false, false));
    }

    @Test
    public void encodingRoundTripsEveryTypeAndNestedTables() throws Exception
    {
        DataTable dt = filled();
        String text = dt.encode();
        // The String constructor decodes; the result equals the source, and encoding it again
        // gives identical text.
        DataTable back = new DataTable(text);
        assertEquals(dt, back);
        assertEquals(text, back.encode());
        assertEquals(Integer.valueOf(192), back.getQuality());
        assertEquals(new Date(5000), back.getTimestamp());
        assertEquals("a<b>c\\d", back.rec().getString("s"));
        assertEquals(new Color(1, 2, 3, 4), back.rec().getColor("c"));
        assertArrayEquals(new byte[] {0, -1, 60}, ((Data) back.rec().getValue("a")).getData());
        // Nulls in the second record come back as nulls, not empty values.
        assertNull(back.getRecord(1).getValue("a"));
        assertNull(back.getRecord(1).getString("s"));
        assertEquals("\\N>", back.rec().getDataTable("t").getRecord(1).getString("name"));

        TableFormat tf = back.getFormat();
        assertEquals(5, tf.getMaxRecords());
        assertEquals("{b} != true", tf.getBindings().get(0).getExpression());
        assertEquals("{s} + '>'", tf.getNamingExpression().getText());
        assertEquals("Text <1>", tf.getField("s").getDescription());
        assertEquals("Windows", tf.getField("p").getSelectionValues().get("win64"));
        assertTrue(tf.getField("p").isKeyField());
        // The editor options decode into a table with the inner format and no records, so rec()
        // returns null.
        DataRecord storage = new SimpleDataTable(tf.getField("p").getEditorOptions()).rec();
        assertNull(storage);
        assertEquals(inner(), new SimpleDataTable(tf.getField("p").getEditorOptions()).getFormat());
    }

    @Test
    public void decodingErrorsAreContextExceptions()
    {
        String good = filled().encode();
        // Truncated text, malformed records, a bad nested format and plain junk must each fail
        // with DataTableException, caught here as its ContextException supertype.
        for (String bad : new String[] {good.substring(0, good.length() - 3), "<R=<x>>", "<F=<f=<x><Q>>>", "<F=><R=<1>>", "junk"})
        {
            try
            {
                new DataTable(bad);
                fail(bad);
            }
            catch (ContextException ex)
            {
                assertTrue(ex instanceof DataTableException);
            }
        }
    }

    @Test
    public void dateTextRoundTrips()
    {
        DateFieldFormat df = new DateFieldFormat("valueToStringMethodIsNotStatic");
        Date date = new Date(1297416600123L);
        // The text form carries milliseconds; text without them parses with zero milliseconds, and
        // another layout is refused with IllegalArgumentException.
        assertEquals("2011-02-11 09:30:00.123", df.valueToString(date));
        assertEquals(date, df.valueFromString(df.valueToString(date)));
        assertEquals(new Date(1297416600000L), df.valueFromString("2011-02-11 09:30:00"));
        try
        {
            df.valueFromString("11.02.2011");
            fail();
        }
        catch (IllegalArgumentException ex)
        {
            // expected
        }
    }
}
