/*
 * Checks the XML form of data tables. sample() builds a table with one field per type, a hidden
 * field and a nested table, holding one record of markup-sensitive text and one of nulls and zero
 * values. Tests encode it with EncodingUtils and decode it with XMLHelper from a stream or a
 * string. They compare results by equals and by the native text encoding, and check that settings
 * control whether the format and hidden fields are written.
 */
package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.*;

import com.renretec.aggregate.common.data.Data;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class XMLEncodingTest
{
    private static DataTable sample()
    {
        TableFormat inner = new TableFormat();
        inner.addField(FieldFormat.create("<n><S>"));
        TableFormat tf = new TableFormat();
        tf.addField(FieldFormat.create("<s><S><F=N>"));
        tf.addField(FieldFormat.create("<i><I>"));
        tf.addField(FieldFormat.create("<l><L>"));
        tf.addField(FieldFormat.create("<b><B>"));
        tf.addField(FieldFormat.create("<d><D>"));
        tf.addField(FieldFormat.create("t", 'T', null, new DataTable(inner), false));
        tf.addField(FieldFormat.create("<c><C>"));
        tf.addField(FieldFormat.create("<a><A><F=N>"));
        tf.addField(FieldFormat.create("<h><S><F=H>"));
        DataTable nested = new DataTable(inner);
        nested.addRecord("x <&> \"y\"");
        DataTable t = new DataTable(tf);
        // The name mixes XML-special characters, a backslash and a non-ASCII letter to test
        // escaping, and the nested value holds markup characters and quotes.
        t.addRecord("Jones #$&%;'|\\ \u00e9", 7, 8L, true, new Date(1297382400000L), nested, new Color(1, 2, 3), new Data("f", new byte[]{0, 1}), "hidden");
        // The second record covers a null string, zero numbers, an empty nested table and null
        // binary data.
        t.addRecord(null, 0, 0L, false, new Date(0), new DataTable(inner), Color.BLACK, null, "");
        t.setQuality(3);
        return t;
    }

    @Test
    public void roundTripKeepsFormatValuesNullsAndNestedTables() throws Exception
    {
        DataTable t = sample();
        String xml = EncodingUtils.encodeToXML(t, null, null);
        // With no format argument the decoder uses the format written into the XML; passing the
        // table's own format decodes to the same table.
        DataTable fromStream = XMLHelper.decodeDataTableFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(t, fromStream);
        assertEquals(t.encode(), fromStream.encode());
        assertEquals(t, XMLHelper.decodeDataTableFromXML(xml, "UTF-8", t.getFormat()));
    }

    @Test
    public void settingsLeaveOutFormatAndHiddenFields() throws Exception
    {
        DataTable t = sample();
        // These settings leave the format out, so decoding with a null format fails, and they also
        // drop the hidden field h.
        XMLEncodingSettings settings = new XMLEncodingSettings(false, null, false, null);
        String xml = EncodingUtils.encodeToXML(t, null, null, settings);
        try
        {
            XMLHelper.decodeDataTableFromXML(xml, "UTF-8", null);
            fail("no format to decode with");
        }
        catch (DataTableException ex)
        {
        }
        assertFalse(xml.contains("hidden"));
        DataTable back = XMLHelper.decodeDataTableFromXML(xml, "UTF-8", t.getFormat());
        // The dropped hidden field comes back as its string default, empty text, while visible
        // values survive.
        assertEquals("", back.rec().getString("h"));
        assertEquals(t.rec().getString("s"), back.rec().getString("s"));

        // Turning on all fields writes h again.
        settings.setAllFields(true);
        assertTrue(EncodingUtils.encodeToXML(t, null, null, settings).contains("hidden"));
    }

    @Test
    public void badInputIsRefused()
    {
        // In order: a record with no format, an unknown root, text in int field i, an unknown
        // field j, null in non-nullable i, and an unclosed root; each must raise
        // DataTableException with a message.
        String[] bad = {
            "<dataTable><record/></dataTable>",
            "<records/>",
            "<dataTable><format>&lt;f=&lt;i&gt;&lt;I&gt;&gt;</format><record><field name=\"i\">x</field></record></dataTable>",
            "<dataTable><format>&lt;f=&lt;i&gt;&lt;I&gt;&gt;</format><record><field name=\"j\">1</field></record></dataTable>",
            "<dataTable><format>&lt;f=&lt;i&gt;&lt;I&gt;&gt;</format><record><field name=\"i\" null=\"true\"/></record></dataTable>",
            "<dataTable>"};
        for (String xml : bad)
        {
            try
            {
                XMLHelper.decodeDataTableFromXML(xml, "UTF-8", null);
                fail(xml);
            }
            catch (DataTableException ex)
            {
                assertNotNull(ex.getMessage());
            }
        }
    }
}
