/*
 * Drives DataTableEditorModel against in-memory contexts: a root context whose storage child
 * carries fake storage functions. Each fake records every input table in calls and answers with a
 * fixed table. Layout, record limits, paging, help text and error reporting are checked on the
 * model alone. The binding tests add a binding provider, once running on the model's pool and once
 * with async off. The storage tests wire the storage context, table and view through
 * storageFunctions, then read back with in() the arguments each fake received.
 */
package com.renretec.aggregate.common.component.datatableeditor;

import static com.renretec.aggregate.common.component.datatableeditor.DataTableEditorModel.*;
import static com.renretec.aggregate.common.event.EventLogHelperTest.table;
import static org.junit.Assert.*;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.view.ViewFilterElement;

import java.util.*;

import org.junit.Test;

public class DataTableEditorModelTest
{
    /**
     * The input tables of each fake function, keyed by function name, in call order.
     */
    private final Map<String, List<DataTable>> calls = new HashMap<>();
    private final AbstractContext root = new AbstractContext("") {};
    private final AbstractContext storage = new AbstractContext("storage") {};
    /**
     * JUnit 4 creates a new instance for each test method, so every test starts with an empty call
     * log and a fresh model.
     */
    private final DataTableEditorModel m = new DataTableEditorModel();

    /** A storage function that records its inputs and gives the answer. */
    private void fn(String name, DataTable answer, String fields)
    {
        // The fake's input format is parsed from the field spec. Each call appends its parameters
        // and returns the same answer object, so a test that later adds rows to the answer sees
        // them on the next call.
        TableFormat in = table(fields).getFormat();
        storage.addFunctionDefinition(new FunctionDefinition(name, in, null, (c, cc, p) -> {
            calls.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
            return answer;
        }));
    }

    private DataRecord in(String function, int call)
    {
        // Gives the first record of call number call (0-based); it throws if the function was
        // never called, since calls then has no list for it.
        return calls.get(function).get(call).rec();
    }

    private static List<Object> l(Object... values)
    {
        return Arrays.asList(values);
    }

    private static List<Object> vals(DataRecord rec, String... fields)
    {
        List<Object> values = new ArrayList<>();
        for (String f : fields)
            values.add(rec.getValue(f));
        return values;
    }

    private boolean ro(int row, String field)
    {
        // Reads the read-only flag from the record's own format; the model gives each record a
        // separate format (see the assertNotSame below), so a binding can lock one row only.
        return m.getDataTable().getRecord(row).getFormat(field).isReadonly();
    }

    @Test
    public void layoutSplitsPadsAndMapsCells()
    {
        // Two to five records, so reinit fills in the two-record minimum.
        TableFormat f = new TableFormat(2, 5);
        for (String ff : new String[] { "<a><S><G=g>", "<h><S><F=H>", "<adv><S><F=A>", "<rep><S><F=P>", "<col><C><F=NI>" })
            f.addField(FieldFormat.create(ff));
        // changeTable gives false for this new table, and true at the end of the first part when
        // handed its own current table.
        assertFalse(m.changeTable(new DataTable(f)));
        m.reinit();
        assertEquals(2, m.getRecordCount());
        assertEquals(m.getDataTable(), m.getOriginal());
        assertNotSame(m.getDataTable().getRecord(0).getFormat(), m.getDataTable().getRecord(1).getFormat());
        assertEquals("col", m.getColoringField());
        assertTrue(m.isShowFieldGroups());
        assertFalse(m.isVerticalMode());
        // The mapping lists data-table field indices. By default only a and col show; adv (2)
        // joins once advanced fields are shown. rep (3) joins only after
        // setShowNonReplicatedFields followed by an explicit updateVisibleFieldMapping. h (1)
        // never shows.
        assertEquals(l(0, 4), m.getVisibleFieldMapping());
        m.setShowAdvancedFields(true);
        assertEquals(l(0, 2, 4), m.getVisibleFieldMapping());
        m.setShowNonReplicatedFields(true);
        m.updateVisibleFieldMapping();
        assertEquals(l(0, 2, 3, 4), m.getVisibleFieldMapping());
        m.setShowRecordNumbers(true);
        // With record numbers shown, model column 2 is index 1 of the mapping [0, 2, 3, 4], which
        // is field 2 (adv), and adv maps back to model column 2; the record-number column maps to
        // no field.
        assertEquals(-1, m.convertModelToDataTableField(0, ROW_NUMBER_COLUMN));
        assertEquals(2, m.convertModelToDataTableField(1, 2));
        assertEquals(1, m.convertModelToDataTableRecord(1, 2));
        assertEquals(2, m.convertDataTableToModelColumn("adv"));
        // A field left out of the mapping has no model column.
        assertEquals(-1, m.convertDataTableToModelColumn("h"));
        assertEquals(1, m.convertDataTableToModelRow(1, "a"));
        assertTrue(m.changeTable(m.getDataTable()));

        // A table of exactly one record makes the model switch to vertical mode, with one model
        // row per visible field; y is hidden, so the rows are x and z.
        TableFormat one = new TableFormat(1, 1);
        for (String ff : new String[] { "<x><S>", "<y><S><F=H>", "<z><I>" })
            one.addField(FieldFormat.create(ff));
        m.changeTable(new DataTable(one));
        m.reinit();
        assertTrue(m.isVerticalMode());
        // The new table has no col field, yet the model still reports col as the coloring field.
        assertEquals("col", m.getColoringField());
        // In vertical mode model row 1 is field 2 (z) whatever the column, and z sits in model row
        // 1, column 0.
        assertEquals(2, m.convertModelToDataTableField(1, 5));
        assertEquals(1, m.convertDataTableToModelRow(0, "z"));
        assertEquals(0, m.convertDataTableToModelColumn("z"));
        // Full mode shifts z's column from 0 to 1; the field name column maps to no record (-1).
        m.setFullMode(true);
        assertEquals(-1, m.convertModelToDataTableRecord(1, FIELD_NAME_COLUMN));
        assertEquals(1, m.convertDataTableToModelColumn("z"));
        // Vertical mode is turned off only after reinit.
        m.setDisableVerticalMode(true);
        m.reinit();
        assertFalse(m.isVerticalMode());
    }

    @Test
    public void recordCountLimitsAndModificationTracking()
    {
        // One to three records.
        TableFormat f = table("<a><I>").getFormat();
        f.setMinRecords(1);
        f.setMaxRecords(3);
        m.changeTable(new DataTable(f));
        m.reinit();
        assertTrue(m.canAddAndRemoveRecords());
        // Removing the only record would go below the minimum of one.
        assertFalse(m.canRemoveRecord(0));
        DataRecord first = m.getDataTable().getRecord(0);
        DataRecord added = m.getDataTable().addRecord();
        m.updateModifiedRecord(added, MODIFICATION_TYPE_ADDED);
        m.updateModifiedRecord(added, MODIFICATION_TYPE_CHANGED);
        m.updateModifiedRecord(first, MODIFICATION_TYPE_CHANGED);
        // A record marked added stays added after a later change.
        assertEquals(MODIFICATION_TYPE_ADDED, (int) m.getModificationType(added));
        assertTrue(m.canRemoveRecord(1));
        // Removing indices 1 and 0 empties the table. The added record's entry is dropped
        // altogether, while first, which existed before, is marked removed.
        m.removeRecord(new int[] { 1, 0 });
        assertEquals(0, m.getRecordCount());
        assertNull(m.getModificationType(added));
        assertEquals(MODIFICATION_TYPE_REMOVED, (int) m.getModificationType(first));
        m.getDataTable().addRecord();
        // Here the test expects the count to stay at 1 after removing the one new record.
        m.removeRecord(new int[] { 0 });
        assertEquals(1, m.getRecordCount());
        m.setReadOnly(true);
        assertFalse(m.canAddAndRemoveRecords());
    }

    @Test
    public void pagingKeepsTheFirstRowInRange()
    {
        // With 120 rows, two forwards move the first row from 1 through 51 to 101, after which it
        // cannot go forward. With 101 rows, a start of 51 can still go forward.
        m.setStorageTotalRows(120);
        assertFalse(m.canBackward());
        m.forward();
        m.forward();
        assertEquals(101, m.getStorageFirstRowIndex());
        assertFalse(m.canForward());
        m.setStorageTotalRows(101);
        m.setStorageFirstRowIndex(51);
        assertTrue(m.canForward());
        m.setStorageTotalRows(120);
        // At 120 rows, toEnd gives 71, and two backward steps from there end at 1.
        m.toEnd();
        assertEquals(71, m.getStorageFirstRowIndex());
        m.backward();
        m.backward();
        assertEquals(1, m.getStorageFirstRowIndex());
        m.setStorageFirstRowIndex(151);
        // A start of 151, past the end of 120 rows, is corrected to 70; with 30 rows a start of 51
        // falls back to 1.
        m.correctFirstRowIndex();
        assertEquals(70, m.getStorageFirstRowIndex());
        m.setStorageTotalRows(30);
        m.setStorageFirstRowIndex(51);
        m.correctFirstRowIndex();
        assertEquals(1, m.getStorageFirstRowIndex());
    }

    @Test
    public void helpTextJoinsTextQualityAndTimestamp()
    {
        m.changeTable(table("<a><S>"));
        // No help text and no quality give null.
        assertNull(m.getHelpText());
        m.getDataTable().setQuality(192);
        assertEquals("Quality: 192", m.getHelpText());
        Date now = new Date();
        m.getDataTable().setTimestamp(now);
        m.setHelpText("Help");
        UserSettings us = new UserSettings();
        // The parts are joined by single spaces in the order text, quality, timestamp; the
        // timestamp uses the UserSettings pattern in the default zone.
        assertEquals("Help Quality: 192 Timestamp: " + us.createDateFormatter(us.getDateTimePattern(), null).format(now), m.getHelpText());
    }

    @Test
    public void errorDialogOnlyForWebCallers()
    {
        List<Object> shown = new ArrayList<>();
        // Records the title plus the message; the single expected entry shows the dialog title is
        // "Error", not the "m" passed to reportError.
        m.setErrorDialogManager((ex, title, sync) -> shown.add(title + ex.getMessage()));
        // Without a connector, nothing is shown.
        m.reportError("m", new Exception("x"), true);
        // The connector's caller controller is a lambda giving WEB; this report is the only one
        // shown.
        m.setConnector(() -> () -> "WEB");
        m.reportError("m", new Exception("y"), true);
        // The model's own caller, giving desktop, takes precedence over the connector's, so
        // nothing is shown.
        m.setCallerController(() -> "desktop");
        m.reportError("m", new Exception("z"), true);
        assertEquals(l("Errory"), shown);
    }

    @Test
    public void bindingsOfModuleFormatRunAtStartAndOnThePool() throws Exception
    {
        DataTable t = new DataTable(Module.VFT_MODULES);
        t.addRecord().setValue("id", "a");
        // Only row b starts as remote.
        t.addRecord().setValue("id", "b").setValue("remote", true);
        m.changeTable(t);
        m.reinit();
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        // Records which thread performs each binding write.
        AbstractDataTableEditorBindingProvider p = new AbstractDataTableEditorBindingProvider(m)
        {
            @Override
            public void writeReference(String target, int row, Object value)
            {
                super.writeReference(target, row, value);
                threads.add(Thread.currentThread().getName());
            }
        };
        m.setBindingSupport(p);
        m.initBindings();
        assertFalse(ro(0, "id"));
        assertTrue(ro(1, "id"));
        // The first write, made during initBindings, runs on the test thread.
        assertEquals(Thread.currentThread().getName(), threads.get(0));
        m.getDataTable().getRecord(0).setValue("remote", true);
        p.tableChanged();
        // Polls up to 500 times 10 ms, about five seconds, for the pool to apply the change to row
        // 0.
        for (int i = 0; i < 500 && !ro(0, "id"); i++)
            Thread.sleep(10);
        assertTrue(ro(0, "id"));
        assertTrue(threads.get(threads.size() - 1).startsWith("DTEBindingExecutor"));
        // After shutdown a further change is not applied: row 0 stays read-only after 50 ms.
        m.shutdown();
        m.getDataTable().getRecord(0).setValue("remote", false);
        p.tableChanged();
        Thread.sleep(50);
        assertTrue(ro(0, "id"));
    }

    @Test
    public void bindingsUseResolversAbsoluteAndChoicesSynchronously() throws Exception
    {
        root.addChild(storage);
        // The manager over root lets absolute('storage') in a binding resolve to the storage
        // child.
        m.setContextManager(new DefaultContextManager(root));
        m.setContext(root);
        DataTable choices = table("<value><I> <label><S>", 1, "one");
        fn("choices", choices, "<x><S><F=N>");
        DataTable t = table("<a><B> <b><I>", false, 0);
        // a#enabled needs resolver mine to exist and env to give 1 for x; the test expects a to
        // end up not read-only.
        t.getFormat().addBinding("a#enabled", "hasResolver('mine') && {env/x} == 1");
        t.getFormat().addBinding("b#choices", "callFunction(absolute('storage'), 'choices')");
        // A binding for a field the table lacks; initBindings must not fail on it.
        t.getFormat().addBinding("nothing#enabled", "true");
        m.changeTable(t);
        m.reinit();
        Map<String, ReferenceResolver> resolvers = new HashMap<>();
        resolvers.put("env", (ref, env) -> 1);
        // mine yields null, but the expression only checks that it is registered.
        resolvers.put("mine", (ref, env) -> null);
        m.setReferenceResolvers(resolvers);
        // With async off, bindings run on the calling thread, so the asserts right after need no
        // waiting.
        m.setAsync(false);
        m.setBindingSupport(new AbstractDataTableEditorBindingProvider(m) {});
        m.initBindings();
        assertFalse(ro(0, "a"));
        // The choices come from the answer's value and label columns.
        assertEquals(Collections.singletonMap(1, "one"), m.getDataTable().rec().getFormat("b").getSelectionValues());
        // This changes the very table the fake returns, so re-evaluation after tableChanged sees
        // two choices.
        choices.addRecord(2, "two");
        m.getBindingSupport().tableChanged();
        assertEquals(2, m.getDataTable().rec().getFormat("b").getSelectionValues().size());
        m.shutdown();
    }

    /**
     * Registers every storage fake on storage and points the model at storage, table items and
     * view v.
     */
    private void storageFunctions()
    {
        // id is the primary key, so getPrimaryKeyName gives id.
        fn("storageColumns", table("<name><S> <primaryKey><B>", "name", false, "id", true), "<table><S>");
        // The open answer is session 42, with one data row, Alpha.
        fn("storageOpen", table("<id><L> <data><T>", 42L, table("<name><S>", "Alpha")), "<session><L><F=N> <view><S><F=N> <query><S><F=N> <table><S><F=N> <columns><T><F=N> <filter><T><F=N> <sorting><T><F=N> <annotate><B>");
        fn("storageGet", table("<name><S>"), "<session><L> <first><I> <count><I>");
        fn("storageUpdate", table("<name><S>"), "<session><L> <row><I> <field><S> <value><T>");
        // Inserted records get the ids 100 and 101.
        fn("storageInsert", table("<instanceId><L>", 100L, 101L), "<table><S> <records><T>");
        fn("storageLinkInstances", table("<name><S>"), "<owner><S> <related><S> <relation><S> <ids><T>");
        fn("storageLinkedInstancesFilter", linked().toDataTable(), "<instance><L> <ownerClass><S> <relatedClass><S> <relation><S> <owner><B> <selected><B>");
        // View v lists fields name and other, both calculated.
        storage.addVariableDefinition(new VariableDefinition("views", null, true, false), table("<name><S> <fields><T>", "v", table("<name><S> <isCalculatedField><B>", "name", true, "other", true)));
        root.addChild(storage);
        m.setContextManager(new DefaultContextManager(root));
        m.setStorageContext(storage);
        m.setStorageTable("items");
        m.setStorageView("v");
    }

    @Test
    public void storageCallsCarryTheRightArguments() throws Exception
    {
        storageFunctions();
        assertEquals("id", m.getPrimaryKeyName());

        // Sets the field Name to "x" for the instances 5 and 7.
        m.updateRows(new LinkedList<>(l(5L, 7L)), "Name", 'S', "x");
        ViewFilterElement group = new ViewFilterElement();
        // The expected filter is a group (type 1) holding id EQUALS 5 and id EQUALS 7, each joined
        // with OR (2).
        group.setType(1);
        for (String id : new String[] { "5", "7" })
        {
            ViewFilterElement e = cond("id", id);
            e.setLogical(2);
            group.addNested(e);
        }
        assertEquals("items", in("storageOpen", 0).getString("table"));
        assertEquals(group, new ViewFilterElement(in("storageOpen", 0).getDataTable("filter").rec()));
        // Reads rows of session 42 from row 1, two rows for the two ids.
        assertEquals(l(42L, 1, 2), vals(in("storageGet", 0), "session", "first", "count"));
        DataRecord upd = in("storageUpdate", 1);
        // The second update targets row 2; the field given as Name arrives as name, with a
        // one-record value table whose only field is name.
        assertEquals(l(42L, 2, "name", "x"), l(upd.getLong("session"), upd.getInt("row"), upd.getString("field"), upd.getDataTable("value").rec().getString("name")));

        m.setRelationTable("REL_items_tags");
        m.setRelationOwn(true);
        m.setInstanceId(9L);
        m.setOwnerClassName("item");
        m.setRelatedClassName("tag");
        m.setRelation("tags");
        DataTable records = table("<name><S>", "n1", "n2");
        assertTrue(m.insertViewRecords(records));
        assertEquals(records, in("storageInsert", 0).getDataTable("records"));
        DataRecord link = in("storageLinkInstances", 0);
        assertEquals(l("item", "tag", "tags"), vals(link, "owner", "related", "relation"));
        // Pairs owner 9 with each id from the storageInsert answer: (9, 100) and (9, 101).
        assertEquals(table("<instanceId><L> <relatedId><L>", 9L, 100L, 9L, 101L).dataAsString(), link.getDataTable("ids").dataAsString());

        List<ViewFilterElement> filters = m.prepareManyToManyLinkFilter(storage, 9L, "item", "tag", "tags", true, false);
        // The fake's answer is returned as the list; the call carried instance 9 and selected
        // false.
        assertEquals(Collections.singletonList(linked()), filters);
        assertEquals(l(9L, false), vals(in("storageLinkedInstancesFilter", 0), "instance", "selected"));

        // Editor options of ref: storage context, view, table tags, and columns with tid as
        // primary key.
        DataTable options = table("<storageContext><S> <storageView><S> <storageTable><S> <storageColumns><T>", "storage", "v", "tags", table("<name><S> <primaryKey><B>", "tid", true));
        DataTable t = table("<instance_id><L> <name><S> <ref><L><F=N>", 77L, "n1", 100L, 78L, "n2", null);
        t.getFormat().getField("ref").setEditorOptions(options.encode());
        t.getFormat().setNamingExpression(new Expression("'Item ' + {name}"));
        m.changeTable(t);
        // The annotation is the toString of the data table from storageOpen's answer.
        assertEquals(table("<name><S>", "Alpha").toString(), m.getFieldAnnotation("ref", 100L));
        DataRecord open = in("storageOpen", 1);
        assertEquals(l("v", "tags", true), vals(open, "view", "table", "annotate"));
        // The value 100 is matched as the string "100" on the primary key tid.
        assertEquals(cond("tid", "100"), new ViewFilterElement(open.getDataTable("filter").rec()));

        DataRecord upParams = m.prepareUpdateRowActionParameters(1).rec();
        // Row index 1 becomes the one-based 2, the description comes from the naming expression,
        // and the row's name field follows the five fixed fields.
        assertEquals(l(true, "storage", 2, 78L, "Item n2", "n2"), vals(upParams, "update", "storageContext", "rowIndex", "instance_id", "rowDescription", "name"));
        // Reads the views variable; its first record is view v.
        assertEquals("v", m.prepareRowActionParameters("{storage:views}", t).rec().getString("name"));

        m.checkCalculatedFields(t);
        // Of the view's calculated fields, name and other, only name is a field of t, and the list
        // holds just name.
        assertEquals(Collections.singletonList("name"), m.getCalculatedFieldsList());
    }

    private static ViewFilterElement cond(String column, String value)
    {
        // Left as a condition joined with AND, the defaults.
        ViewFilterElement e = new ViewFilterElement();
        e.setColumn(column);
        e.setOperation("EQUALS");
        e.setValue(value);
        return e;
    }

    private static ViewFilterElement linked()
    {
        // Equals the single element the storageLinkedInstancesFilter fake answers with.
        return cond("owner", "9");
    }

    @Test
    public void storageRulesCacheMergeAndFail() throws Exception
    {
        storageFunctions();
        DataTable t = table("<ref><L><F=N>");
        t.getFormat().getField("ref").setEditorOptions(table("<storageContext><S> <storageView><S> <storageTable><S>", "storage", "v", "tags").encode());
        m.changeTable(t);
        // A null value gives an empty annotation.
        assertEquals("", m.getFieldAnnotation("ref", null));
        assertEquals(table("<name><S>", "Alpha").toString(), m.getFieldAnnotation("ref", 5L));
        m.getFieldAnnotation("ref", 5L);
        // Two lookups of 5 cost one storageOpen call, so the second came from a cache; the null
        // lookup made no call.
        assertEquals(1, calls.get("storageOpen").size());

        ViewFilterElement other = new ViewFilterElement();
        other.setColumn("x");
        m.setStorageFilter(Arrays.asList(linked(), other));
        m.setAddStorageFilters(true);
        // The fake's element equals linked(), which the storage filter already holds, and the
        // result contains it once, next to other.
        assertEquals(l(linked(), other), m.prepareManyToManyLinkFilter(storage, 9L, "item", "tag", "tags", false, true));
        // The flag is cleared once the filters have been merged.
        assertFalse(m.isAddStorageFilters());
        // root has no storageLinkedInstancesFilter function, so the result is empty.
        assertTrue(m.prepareManyToManyLinkFilter(root, 9L, "item", "tag", "tags", false, true).isEmpty());

        m.setOwnerClassName("item");
        m.setRelatedClassName("tag");
        m.setRelation("tags");
        m.insertManyToManyRelationRecords(new LinkedList<>(l(3L)), 9L);
        // Here the pair is (3, 9): the given id comes first and the instance id second.
        assertEquals(table("<instanceId><L> <relatedId><L>", 3L, 9L).dataAsString(), in("storageLinkInstances", 0).getDataTable("ids").dataAsString());

        m.setStorageTable(null);
        try
        {
            m.insertViewRecords(table("<name><S>", "n"));
            fail();
        }
        catch (IllegalStateException ex)
        {
            // A missing storage table stops the insert before any storageInsert call.
            assertNull(calls.get("storageInsert"));
        }
    }
}
