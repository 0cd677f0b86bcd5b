package com.renretec.aggregate.common.view;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Formats shared by the table editor and a storage context (a server context that holds database
 * tables and opens views of them). The storage functions a table editor calls, with their inputs
 * in field order and their results:
 * <ul>
 * <li>{@code storageColumns(table S)}: one row per column, {@code <name><S><primaryKey><B>}.</li>
 * <li>{@code storageOpen(session L, view S, query S, table S, columns T, filter T, sorting T,
 * annotate B)}: opens a session over a view, a query or a table, filtered by a table of
 * {@link ViewFilterElement} rows; one record {@code <id><L><data><T>} (session id, first rows).</li>
 * <li>{@code storageGet(session L, firstRow I, count I)}: the session's rows, 1-based.</li>
 * <li>{@code storageUpdate(session L, row I, field S, value T)}: sets one cell of a session row
 * (1-based); value is a one-record table whose only field has the column's name and type.</li>
 * <li>{@code storageInsert(table S, records T)}: inserts the records; one row per new record with
 * its {@code <instanceId><L>}.</li>
 * <li>{@code storageLinkInstances(ownerClass S, relatedClass S, relation S, ids T)}: links instances
 * of a many-to-many relation; ids in {@link #FORMAT_RELATED_IDS}.</li>
 * <li>{@code storageLinkedInstancesFilter(instance L, ownerClass S, relatedClass S, relation S,
 * owner B, selected B)}: the filter (rows of {@link ViewFilterElement}) selecting the instances
 * linked (selected true) or not linked to the instance.</li>
 * <li>variable {@code views}: rows {@code <name><S><fields><T>}, fields being
 * {@code <name><S><isCalculatedField><B>}.</li>
 * </ul>
 */
public class StorageHelper
{
    /**
     * Pairs of instance ids of a many-to-many relation: the owner side in instanceId.
     */
    public static final TableFormat FORMAT_RELATED_IDS = new TableFormat();

    /**
     * Input of a "remove or update row" action, in this order: update (true for an update), the
     * storage context's path, the 1-based row, the row's instance id and a description of the row.
     * The editor appends the row's own fields after these.
     */
    public static final TableFormat FOFT_REMOVE_OR_UPDATE_ROW_ACTION = new TableFormat(1, 1);

    static
    {
        FORMAT_RELATED_IDS.addField(FieldFormat.create("<instanceId><L>"));
        FORMAT_RELATED_IDS.addField(FieldFormat.create("<relatedId><L>"));

        FOFT_REMOVE_OR_UPDATE_ROW_ACTION.addField(FieldFormat.create("<update><B>"));
        FOFT_REMOVE_OR_UPDATE_ROW_ACTION.addField(FieldFormat.create("<storageContext><S><F=N>"));
        FOFT_REMOVE_OR_UPDATE_ROW_ACTION.addField(FieldFormat.create("<rowIndex><I>"));
        FOFT_REMOVE_OR_UPDATE_ROW_ACTION.addField(FieldFormat.create("<instance_id><L><F=N>"));
        FOFT_REMOVE_OR_UPDATE_ROW_ACTION.addField(FieldFormat.create("<rowDescription><S><F=N>"));
    }
}
