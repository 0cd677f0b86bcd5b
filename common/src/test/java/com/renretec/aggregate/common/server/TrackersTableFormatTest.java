/*
 * Checks that TrackersTableFormat.processTrackEvent copies an event's tracker values into the
 * first trackers row whose server and path match. It writes through a value storage that puts each
 * value straight into the table, and it must leave every other row untouched.
 */
package com.renretec.aggregate.common.server;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventLogHelperTest;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class TrackersTableFormatTest
{
  @Test
  public void writesTrackEventIntoMatchingRowOnly()
  {
    final DataTable trackers = new DataTable(TrackersTableFormat.TRACKERS_FORMAT);
    // Rows 1 and 2 differ from row 0 only in server or in path; row 3 repeats row 0 exactly, yet
    // it must stay unchanged.
    trackers.addRecord("s1", "Server 1", "dev.a.t1", "old", false, null, "", null);
    trackers.addRecord("s2", "Server 2", "dev.a.t1", "old", false, null, "", null);
    trackers.addRecord("s1", "Server 1", "dev.a.t2", "old", false, null, "", null);
    trackers.addRecord("s1", "Server 1", "dev.a.t1", "old", false, null, "", null);
    // A clone taken before the event gives the expected text of the untouched rows.
    DataTable before = trackers.clone();
    
    DataTable data = EventLogHelperTest.table("<name><S> <description><S> <hidden><B> <value><S> <status><S> <color><C>", "t1", "Temperature", true, "21.5", "ok", Color.ORANGE);
    
    // The event comes from context dev.a with tracker name t1 and is handled for server s1, which
    // matches the path dev.a.t1.
    TrackersTableFormat.processTrackEvent(new DataTableEditorHelper.DTEValueStorage()
    {
      public DataTable getDataTable()
      {
        return trackers;
      }
      
      public void setValue(int row, String field, Object value)
      {
        trackers.getRecord(row).setValue(field, value);
      }
    }, new Event("dev.a", "track", 1, data, null), "s1");
    
    DataRecord rec = trackers.getRecord(0);
    assertEquals(Arrays.asList("Temperature", true, "21.5", "ok", Color.ORANGE), Arrays.asList(rec.getString("description"), rec.getBoolean("hidden"), rec.getString("value"), rec.getString("status"), rec.getColor("color")));
    for (int i = 1; i < 4; i++)
      assertEquals(before.getRecord(i).toString(), trackers.getRecord(i).toString());
  }
}
