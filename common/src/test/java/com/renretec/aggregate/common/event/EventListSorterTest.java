/*
 * Checks that EventListSorter orders a list of events in place by a series of directives, where
 * each later directive only decides among events the earlier ones left equal. event() builds
 * events whose data has one integer field "value", which may be null, and sorted() runs the sorter
 * and returns the event names in their new order. The second flag of a directive marks a data
 * field name and the third selects ascending order, as the comments in these tests state.
 */
package com.renretec.aggregate.common.event;

import static com.renretec.aggregate.common.event.EventLogHelperTest.table;
import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.data.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EventListSorterTest
{
  private static Event event(String context, String name, int level, Integer value, long time)
  {
    Event e = new Event(context, name, level, table("<value><I><F=N>", value), null);
    e.setCreationtime(new Date(time));
    return e;
  }
  
  private static List<String> sorted(List<Event> events, EventSortDirective... directives)
  {
    // The sorter changes the given list itself; the names are read from that list afterwards.
    new EventListSorter(Arrays.asList(directives)).sort(events);
    List<String> order = new ArrayList<String>();
    for (Event e : events)
      order.add(e.getName());
    return order;
  }
  
  @Test
  public void sortsByDirectivesInTurn()
  {
    // Level descending splits e2, e3, e4 (level 3) from e1, e5 (level 1). Within level 3, value 9
    // comes before 10, so e2 is last; e3 and e4 both hold 9 and context descending puts "c" first,
    // giving e4, e3. Within level 1, e5's null comes before e1's 5.
    List<Event> events = new ArrayList<Event>(Arrays.asList(event("a", "e1", 1, 5, 0), event("b", "e2", 3, 10, 0), event("a", "e3", 3, 9, 0), event("c", "e4", 3, 9, 0), event("a", "e5", 1, null, 0)));
    // level descending, then the data field ascending (null first, 9 before 10), then context descending
    assertEquals(Arrays.asList("e4", "e3", "e2", "e5", "e1"), sorted(events, new EventSortDirective(EventListSorter.LEVEL, false, false), new EventSortDirective("value", true, true), new EventSortDirective(EventListSorter.CONTEXT, false, false)));
  }
  
  @Test
  public void sortsByCountsTimeAndDataText()
  {
    Event e1 = event("a", "e1", 1, 10, 300);
    Event e2 = event("a", "e2", 1, 9, 200);
    Event e3 = event("a", "e3", 1, 9, 100);
    // Only e3 gets an acknowledgement, so sorting by acknowledgement count descending puts it
    // first; creation time ascending then orders e2 (200) before e1 (300).
    e3.setAcknowledgementsTable(table("<author><S><F=N> <time><D> <text><S>", null, new Date(), "ok"));
    List<Event> events = new ArrayList<Event>(Arrays.asList(e1, e2, e3));
    assertEquals(Arrays.asList("e3", "e2", "e1"), sorted(events, new EventSortDirective(EventListSorter.ACKNOWLEDGEMENTS, false, false), new EventSortDirective(EventListSorter.CREATIONTIME, false, true)));
    // the data text is compared as text: "10" before "9"; an unknown name leaves the order to the next
    assertEquals(Arrays.asList("e1", "e2", "e3"), sorted(events, new EventSortDirective(EventListSorter.DATA, false, true), new EventSortDirective("nothing", false, true), new EventSortDirective(EventListSorter.ENRICHMENTS, false, true), new EventSortDirective(EventListSorter.NAME, false, true)));
    // two missing times tie, so the name decides
    e1.setCreationtime(null);
    e2.setCreationtime(null);
    // e3 keeps time 100 and still sorts last, so the asserted order also places missing times
    // before present ones when ascending.
    assertEquals(Arrays.asList("e1", "e2", "e3"), sorted(events, new EventSortDirective(EventListSorter.CREATIONTIME, false, true), new EventSortDirective(EventListSorter.NAME, false, true)));
  }
}
