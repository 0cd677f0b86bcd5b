package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

/**
 * A named value added to an event after it happened, with the date and author (nullable). FORMAT is
 * the layout of an event's enrichments table.
 */
public class Enrichment
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<name><S>"));
    FORMAT.addField(FieldFormat.create("<value><S>"));
    FORMAT.addField(FieldFormat.create("<date><D>"));
    FORMAT.addField(FieldFormat.create("<author><S><F=N>"));
  }
  
  private final String name;
  private final String value;
  private final Date date;
  private final String author;
  
  public Enrichment(String name, String value, Date date, String author)
  {
    this.name = name;
    this.value = value;
    this.date = date;
    this.author = author;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public String getAuthor()
  {
    return author;
  }
}
