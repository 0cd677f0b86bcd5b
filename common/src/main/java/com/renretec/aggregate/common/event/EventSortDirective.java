package com.renretec.aggregate.common.event;

/**
 * One sort key: a built-in event property (see EventListSorter's constants) or, when tablefield is
 * set, a field of the event data table.
 */
public class EventSortDirective
{
  private final String field;
  private final boolean tablefield;
  private final boolean ascending;
  
  public EventSortDirective(String field, boolean tablefield, boolean ascending)
  {
    this.field = field;
    this.tablefield = tablefield;
    this.ascending = ascending;
  }
  
  public String getField()
  {
    return field;
  }
  
  public boolean isTablefield()
  {
    return tablefield;
  }
  
  public boolean isAscending()
  {
    return ascending;
  }
}
