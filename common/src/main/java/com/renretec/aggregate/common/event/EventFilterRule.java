package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.Color;

/**
 * A highlighting rule of an event filter, one record of the filter's activate result: events named
 * event ("*" for any) from contexts matching mask are shown in color.
 */
public class EventFilterRule extends AggreGateBean
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<event><S>"));
    FORMAT.addField(FieldFormat.create("<mask><S>"));
    FORMAT.addField(FieldFormat.create("<color><C><F=N>"));
  }
  
  private String event;
  private String mask;
  private Color color;
  
  public EventFilterRule()
  {
    super(FORMAT);
  }
  
  public String getEvent()
  {
    return event;
  }
  
  public void setEvent(String event)
  {
    this.event = event;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
}
