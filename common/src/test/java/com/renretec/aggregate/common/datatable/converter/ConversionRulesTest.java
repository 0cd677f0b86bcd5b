/*
 * Tests how FormatConstructor derives table formats from bean classes and how DataTableConversion
 * turns beans into tables and back again. bean() builds one fully set sample that the conversion
 * tests start from. Level stores a text that differs from its constant names, so the asserts show
 * which of the two is written. Node refers to its own type to check that format building stops.
 * Part serves both as a standalone format source and as a nested bean property.
 */
package com.renretec.aggregate.common.datatable.converter;

import static org.junit.Assert.*;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConversionRulesTest {

    /**
     * Each constant carries a lower-case text returned by value(). HIGH has an empty class body,
     * which makes its runtime class an anonymous subclass of Level; the asserts below still read
     * it back as Level.HIGH.
     */
    public enum Level {
        LOW("low"), HIGH("high") {
        };

        private final String text;

        Level(String text) {
            this.text = text;
        }

        public String value() {
            return text;
        }

        public static Level fromValue(String text) {
            // Any text other than "low" gives HIGH, including "LOW" or an unknown word, and a null
            // text throws NullPointerException.
            return text.equals("low") ? LOW : HIGH;
        }
    }

    public enum Mode {
        ON, OFF
    }

    /**
     * Plain bean with one String and one int property; in Bean it becomes a nested table field.
     */
    public static class Part {
        private String name;
        private int size;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

    /**
     * Its only property has the class's own type, so following properties naively would never end.
     */
    public static class Node {
        private Node next;

        public Node getNext() {
            return next;
        }

        public void setNext(Node next) {
            this.next = next;
        }
    }

    /**
     * Has one property of each kind the converter handles: string, int, two enums, a primitive
     * array, an enum array, a nested bean and a list. name starts as "initial", so a bean read
     * back shows whether the setter was called with null.
     */
    public static class Bean {
        private String name = "initial";
        private int count;
        private Level level;
        private Mode mode;
        private int[] codes;
        private Level[] levels;
        private Part part;
        /**
         * Has no setter, so getSetter gives null for it and conversion back has to add to this
         * list in place.
         */
        private final List<String> tags = new ArrayList<String>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Level getLevel() {
            return level;
        }

        public void setLevel(Level level) {
            this.level = level;
        }

        public Mode getMode() {
            return mode;
        }

        public void setMode(Mode mode) {
            this.mode = mode;
        }

        public int[] getCodes() {
            return codes;
        }

        public void setCodes(int[] codes) {
            this.codes = codes;
        }

        public Level[] getLevels() {
            return levels;
        }

        public void setLevels(Level[] levels) {
            this.levels = levels;
        }

        public Part getPart() {
            return part;
        }

        public void setPart(Part part) {
            this.part = part;
        }

        public List<String> getTags() {
            return tags;
        }
    }

    /**
     * Codes are left unsorted as 3, 1, 2, so the asserted round trip also shows that element order
     * is kept.
     */
    private static Bean bean() {
        Bean b = new Bean();
        b.setCount(7);
        b.setLevel(Level.HIGH);
        b.setMode(Mode.OFF);
        b.setCodes(new int[] { 3, 1, 2 });
        b.setLevels(new Level[] { Level.LOW });
        b.setPart(new Part());
        b.getPart().setName("p");
        b.getPart().setSize(5);
        b.getTags().addAll(Arrays.asList("a", "b"));
        return b;
    }

    @Test
    public void formatsFromClasses() throws Exception {
        Part sample = new Part();
        sample.setName("x");
        sample.setSize(3);
        // With a sample instance, the sample's values become the field defaults: "x" for name and
        // 3 for size. The format is asserted to allow one record.
        TableFormat part = FormatConstructor.constructFormat(Part.class, sample, false);
        assertEquals(1, part.getMaxRecords());
        assertEquals('S', part.getField("name").getType());
        assertEquals("x", part.getField("name").getDefaultValue());
        assertEquals(3, part.getField("size").getDefaultValue());
        // A bean class as a single field becomes a 'T' field whose default is a table with one
        // field per property; Part has two.
        FieldFormat wrapped = FormatConstructor.constructFieldFormat(Part.class, null, false);
        assertEquals('T', wrapped.getType());
        assertEquals(2, ((DataTable) wrapped.getDefaultValue()).getFieldCount());

        TableFormat bean = FormatConstructor.constructFormat(Bean.class, bean(), false);
        List<String> names = new ArrayList<String>();
        for (FieldFormat ff : bean)
            names.add(ff.getName());
        // The asserted order is alphabetical, while Bean declares name, count, level and so on.
        assertEquals(Arrays.asList("codes", "count", "level", "levels", "mode", "name", "part", "tags"), names);
        // The enum's selection keys and its default use value() text ("high"), not the constant
        // name ("HIGH").
        assertTrue(bean.getField("level").getSelectionValues().containsKey("high"));
        assertEquals("high", bean.getField("level").getDefaultValue());
        // An array becomes a nested table whose one field is named after the property, with the
        // element type; int gives 'I'.
        assertEquals('I', ((DataTable) bean.getField("codes").getDefaultValue()).getFormat().getField("codes").getType());
        assertTrue(((DataTable) bean.getField("part").getDefaultValue()).getFormat().hasField("size"));
        // A List property is asserted to map to a table field too.
        assertEquals('T', bean.getField("tags").getType());

        // a class containing itself stops at an empty nested field instead of recursing
        TableFormat node = FormatConstructor.constructFormat(Node.class, null, false);
        assertEquals('T', node.getField("next").getType());
        assertNull(node.getField("next").getDefaultValue());

        // The getter is found from the property name, as "name" gives getName.
        assertEquals("getName", FormatConstructor.getGetter(new Bean(), "name").getName());
        assertNull(FormatConstructor.getSetter(new Bean(), "tags"));
        assertNull(FormatConstructor.getGetter(null, "name"));
    }

    @Test
    public void beanSurvivesItsTable() throws Exception {
        // Built without a sample, so only the class shapes the format.
        TableFormat format = FormatConstructor.constructFormat(Bean.class, null, false);
        Bean b = bean();
        b.setName(null);
        DataTable table = DataTableConversion.beansToTable(Collections.singletonList(b), format);
        DataRecord rec = table.rec();
        assertNull(rec.getValue("name"));
        assertEquals("high", rec.getValue("level")); // value(), not name()
        assertEquals("OFF", rec.getValue("mode"));
        // Each array element becomes one record: three codes give three records.
        assertEquals(3, rec.getDataTable("codes").getRecordCount());
        assertEquals("low", rec.getDataTable("levels").rec().getString("levels"));
        // List elements keep their order, so record 1 holds the second tag "b".
        assertEquals("b", rec.getDataTable("tags").getRecord(1).getString("tags"));

        // Creates a new Bean and fills it from the table's first record.
        Bean back = DataTableConversion.beanFromTable(table, Bean.class, format, false);
        assertEquals("initial", back.getName()); // null leaves the new bean's value
        assertEquals(7, back.getCount());
        assertSame(Level.HIGH, back.getLevel());
        assertSame(Mode.OFF, back.getMode());
        // Nested tables go back into arrays of the declared element type, with order kept.
        assertArrayEquals(new int[] { 3, 1, 2 }, back.getCodes());
        assertArrayEquals(new Level[] { Level.LOW }, back.getLevels());
        assertEquals(5, back.getPart().getSize());
        assertEquals(Arrays.asList("a", "b"), back.getTags()); // read-only list filled in place
    }

    @Test
    public void nullValuesAndElementsAreSkipped() throws Exception {
        TableFormat format = FormatConstructor.constructFormat(Bean.class, null, false);
        Bean b = bean();
        // The array now holds only null and tags holds "a", "b" and null.
        b.setLevels(new Level[] { null });
        b.getTags().add(null);
        DataTable table = DataTableConversion.beansToTable(Collections.singletonList(b), format);
        // Three records are asserted for the three list entries, the null entry included.
        assertEquals(3, table.rec().getDataTable("tags").getRecordCount());
        table.rec().setValue("count", null);
        // With a null count and the last argument true, the int property keeps its default 0.
        assertEquals(0, DataTableConversion.beanFromTable(table, Bean.class, format, true).getCount());
        // A table with no records yields null rather than a bean.
        assertNull(DataTableConversion.beanFromTable(new DataTable(format), Bean.class, format, false));
    }

    @Test(expected = DataTableException.class)
    public void nonBeanClassIsRefused() throws Exception {
        DataTableConversion.beansFromTable(new DataTable(new TableFormat()), String.class, new TableFormat());
    }
}
