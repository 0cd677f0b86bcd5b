/*
 * Defines the column layout of a table of trackers gathered from servers, and keeps its rows
 * current as tracker events arrive. The static block builds TRACKERS_FORMAT once, when the class
 * loads, taking column descriptions from the Cres resource strings. processTrackEvent finds the
 * row whose server name and tracker path match the event. It then writes the event's description,
 * hidden flag, value, status and color into that row through the editor's value storage.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;

public class TrackersTableFormat
{
  public static final String FIELD_SERVER_NAME = "serverName";
  public static final String FIELD_SERVER_DESCRIPTION = "serverDescription";
  public static final String FIELD_PATH = "path";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_HIDDEN = "hidden";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_COLOR = "color";

  public static final TableFormat TRACKERS_FORMAT = new TableFormat();

  static
  {
    // Columns are added in this order, which fixes their order in the table; serverName and path
    // together identify a row for processTrackEvent.
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_SERVER_NAME + "><S><F=H>"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_SERVER_DESCRIPTION + "><S><D=" + Cres.get().getString("server") + ">"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_PATH + "><S><F=H>"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("tracker") + ">"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_HIDDEN + "><B><F=H>"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_VALUE + "><S><F=N><D=" + Cres.get().getString("value") + ">"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_STATUS + "><S><D=" + Cres.get().getString("status") + ">"));
    TRACKERS_FORMAT.addField(FieldFormat.create("<" + FIELD_COLOR + "><C><F=NHI>"));
  }

  public static void processTrackEvent(DataTableEditorHelper.DTEValueStorage valueStorage, Event event, String serverName)
  {
    DataRecord eventDataRecord = event.getData().rec();
    // The path is rebuilt from the event's context and the tracker name carried in the event
    // record, and must equal the stored path column for the row to be found.
    String trackerPath = ContextUtils.createName(new String[] {event.getContext(), eventDataRecord.getString("name")});

    DataTable trackers = valueStorage.getDataTable();
    for (DataRecord rec : trackers)
    {
      // Rows from other servers are skipped first, so the same tracker path reported by two
      // servers updates only the row for serverName.
      if (!Util.equals(serverName, rec.getString(FIELD_SERVER_NAME)))
        continue;
      if (!Util.equals(trackerPath, rec.getString(FIELD_PATH)))
        continue;
      // The row's position is looked up because the value storage addresses cells by row index and
      // field name.
      int index = trackers.findIndex(rec);
      // Only these five columns are refreshed; server name and path stay untouched because they
      // are the row's identity.
      valueStorage.setValue(index, FIELD_DESCRIPTION, eventDataRecord.getString(FIELD_DESCRIPTION));
      valueStorage.setValue(index, FIELD_HIDDEN, eventDataRecord.getBoolean(FIELD_HIDDEN));
      valueStorage.setValue(index, FIELD_VALUE, eventDataRecord.getString(FIELD_VALUE));
      valueStorage.setValue(index, FIELD_STATUS, eventDataRecord.getString(FIELD_STATUS));
      valueStorage.setValue(index, FIELD_COLOR, eventDataRecord.getColor(FIELD_COLOR));
      // Stops at the first match, so if two rows share server and path only the earlier one
      // changes; an event with no matching row leaves the table unchanged.
      break;
    }
  }
}
