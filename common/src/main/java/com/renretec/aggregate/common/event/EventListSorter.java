/*
 * Sorts a list of events in place by an ordered list of sort directives. Each directive names
 * either a built-in event property or a field inside the event's data table. The nested comparator
 * checks the directives one by one, and the first non-zero result decides; if all are equal it
 * returns 0. Acknowledgements and enrichments are compared by their counts and data by its string
 * rendering. All value comparisons go through compareObjects, which handles nulls and direction.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventListSorter
{
  /**
   * Holds the directives; sort also reads its directive list for the debug message.
   */
  private DataTableComparator comparator;
  
  /**
   * Field names that compare recognises for non-table directives; a directive with any other name
   * leaves res at 0 and defers to the next directive.
   */
  public static final String CREATIONTIME = "creationtime";
  public static final String CONTEXT = "context";
  public static final String NAME = "name";
  public static final String LEVEL = "level";
  public static final String DATA = "data";
  public static final String ACKNOWLEDGEMENTS = "acknowledgements";
  public static final String ENRICHMENTS = "enrichments";
  
  public EventListSorter(List<EventSortDirective> sortDirectives)
  {
    comparator = new DataTableComparator(sortDirectives);
  }
  
  public void sort(List<Event> events)
  {
    Log.CORE.debug("Sorting events list: " + events.size() + " events, " + comparator.sortDirectives.size() + " directives");
    // Collections.sort is stable, so events that tie on every directive keep their original
    // relative order.
    Collections.sort(events, comparator);
  }
  
  public static class DataTableComparator implements Comparator<Event>
  {
    /**
     * Uses the natural ordering of the values themselves.
     */
    private static final Comparator<? extends Comparable> COMPARABLE_COMPARATOR = new Comparator<Comparable>()
    {
      @Override
      public int compare(Comparable o1, Comparable o2)
      {
        return o1.compareTo(o2);
      }
    };
    /**
     * Compares the toString forms of the values, so numbers sort as text.
     */
    private static final Comparator<? extends Comparable> LEXICAL_COMPARATOR = new Comparator<Comparable>()
    {
      @Override
      public int compare(Comparable o1, Comparable o2)
      {
        return o1.toString().compareTo(o2.toString());
      }
    };
    
    /**
     * Order matters: an earlier directive takes priority over later ones.
     */
    private List<? extends EventSortDirective> sortDirectives;
    
    public DataTableComparator(List<? extends EventSortDirective> sortDirectives)
    {
      this.sortDirectives = sortDirectives;
    }
    
    @Override
    public int compare(Event e1, Event e2)
    {
      int res = 0;
      
      // Example with directives [level descending, creationtime ascending]: levels 3 and 5 give
      // -1, negated to 1, so the level-3 event sorts after; only equal levels reach the
      // creationtime directive.
      for (EventSortDirective directive : sortDirectives)
      {
        if (directive.isTablefield())
        {
          res = compareTablesByField(e1.getData(), e2.getData(), directive.getField(), directive.isAscending());
        }
        else if (directive.getField().equals(CREATIONTIME))
        {
          res = compareObjects(e1.getCreationtime(), e2.getCreationtime(), directive.isAscending());
        }
        else if (directive.getField().equals(CONTEXT))
        {
          res = compareObjects(e1.getContext(), e2.getContext(), directive.isAscending());
        }
        else if (directive.getField().equals(NAME))
        {
          res = compareObjects(e1.getName(), e2.getName(), directive.isAscending());
        }
        else if (directive.getField().equals(LEVEL))
        {
          res = compareObjects(e1.getLevel(), e2.getLevel(), directive.isAscending());
        }
        else if (directive.getField().equals(ACKNOWLEDGEMENTS))
        {
          // Compares counts, not contents: an event with 2 acknowledgements sorts after one with 0
          // in ascending order.
          res = compareObjects(e1.getAcknowledgements().size(), e2.getAcknowledgements().size(), directive.isAscending());
        }
        else if (directive.getField().equals(ENRICHMENTS))
        {
          res = compareObjects(e1.getEnrichments().size(), e2.getEnrichments().size(), directive.isAscending());
        }
        else if (directive.getField().equals(DATA))
        {
          // The whole data table is rendered to one string and compared, so the ordering is
          // textual.
          res = compareObjects(e1.getData().dataAsString(), e2.getData().dataAsString(), directive.isAscending());
        }
        
        if (res != 0)
          return res;
      }
      return 0;
    }
    
    /**
     * Compares the named field row by row, only up to the shorter table's record count, and the
     * first differing row decides. For tables of 3 and 5 records only rows 0 to 2 are checked, and
     * the extra rows never count.
     */
    public int compareTablesByField(DataTable t1, DataTable t2, String field, boolean ascending)
    {
      int linesToGo = Math.min(t1.getRecordCount(), t2.getRecordCount());
      
      for (int i = 0; i < linesToGo; i++)
      {
        Object o1 = null;
        Object o2 = null;
        
        // A record or field that can't be read throws; catching leaves the value null, so it sorts
        // as a null in compareObjects.
        try
        {
          o1 = t1.getRecord(i).getValue(field);
        }
        catch (Exception e)
        {
        }
        
        try
        {
          o2 = t2.getRecord(i).getValue(field);
        }
        catch (Exception e)
        {
        }
        
        // When neither value is Comparable (for example both null), the tables are reported equal
        // at once and later rows are not examined.
        if ((o1 instanceof Comparable) || (o2 instanceof Comparable))
        {
          final int res = compareObjects((Comparable) o1, (Comparable) o2, ascending);
          if (res != 0)
            return res;
        }
        else
        {
          return 0;
        }
      }
      return 0;
    }
    
    /**
     * In ascending order a null value sorts before a non-null one, and two nulls are equal.
     * Descending negates the result, so nulls then come last.
     */
    public int compareObjects(Comparable<?> o1, Comparable<?> o2, boolean ascending)
    {
      int comparison = 0;
      
      if (o1 == null)
        comparison = o2 == null ? 0 : -1;
      else if (o2 == null)
        comparison = 1;
      else
      {
        // Both arguments are already Comparable, so the natural-order comparator is the one
        // normally chosen here.
        final Comparator comp = getComparator(o1.getClass(), o2.getClass());
        comparison = comp.compare(o1, o2);
      }
      // Example: ascending with o1 null and o2 set gives -1; descending turns it into 1.
      return ascending ? comparison : -comparison;
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Comparator<? extends Comparable> getComparator(Class c1, Class c2)
    {
      try
      {
        // Falls back to comparing toString forms when either class is not Comparable.
        if (Comparable.class.isAssignableFrom(c1) && Comparable.class.isAssignableFrom(c2))
          return COMPARABLE_COMPARATOR;
      }
      catch (Exception ex)
      {
        Log.CORE.error("Error getting comparator for data table comparison", ex);
      }
      return LEXICAL_COMPARATOR;
    }
  }
}
