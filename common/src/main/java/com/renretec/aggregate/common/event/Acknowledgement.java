package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

/**
 * One acknowledgement of an event: who (nullable), when and what was written. FORMAT is the layout
 * of an event's acknowledgements table.
 */
public class Acknowledgement
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<author><S><F=N>"));
    FORMAT.addField(FieldFormat.create("<time><D>"));
    FORMAT.addField(FieldFormat.create("<text><S>"));
  }
  
  private final String author;
  private final Date time;
  private final String text;
  
  public Acknowledgement(String author, Date time, String text)
  {
    this.author = author;
    this.time = time;
    this.text = text;
  }
  
  public String getAuthor()
  {
    return author;
  }
  
  public Date getTime()
  {
    return time;
  }
  
  public String getText()
  {
    return text;
  }
}
