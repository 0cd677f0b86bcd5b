/*
 * Holds the four history-limit settings as bean properties whose names match the four fields of
 * FORMAT, which the constructor hands to AggreGateBean.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

/**
 * The historySettings variable of an event filter: whether history is limited to a time frame (in
 * milliseconds) ending now or at a custom end time point.
 */
public class HistorySettings extends AggreGateBean
{
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  /**
   * Runs once when the class loads, so FORMAT already has all four fields before any constructor
   * passes it to super.
   */
  static
  {
    FORMAT.addField(FieldFormat.create("<limitTimeFrame><B>"));
    FORMAT.addField(FieldFormat.create("<timeFrame><L>"));
    FORMAT.addField(FieldFormat.create("<useCustomEndTimePoint><B>"));
    FORMAT.addField(FieldFormat.create("<customEndTimePoint><D><F=N>"));
  }
  
  /**
   * All four fields start at Java defaults (false, 0, false and null), so a new instance has
   * limitTimeFrame off and no custom end time point.
   */
  private boolean limitTimeFrame;
  private long timeFrame;
  private boolean useCustomEndTimePoint;
  /**
   * Stays null until set; the setter stores the given Date reference as it is.
   */
  private Date customEndTimePoint;
  
  public HistorySettings()
  {
    super(FORMAT);
  }
  
  public boolean isLimitTimeFrame()
  {
    return limitTimeFrame;
  }
  
  public void setLimitTimeFrame(boolean limitTimeFrame)
  {
    this.limitTimeFrame = limitTimeFrame;
  }
  
  public long getTimeFrame()
  {
    return timeFrame;
  }
  
  /**
   * No range check is made, so any long, including a negative one, is stored.
   */
  public void setTimeFrame(long timeFrame)
  {
    this.timeFrame = timeFrame;
  }
  
  public boolean isUseCustomEndTimePoint()
  {
    return useCustomEndTimePoint;
  }
  
  public void setUseCustomEndTimePoint(boolean useCustomEndTimePoint)
  {
    this.useCustomEndTimePoint = useCustomEndTimePoint;
  }
  
  public Date getCustomEndTimePoint()
  {
    return customEndTimePoint;
  }
  
  public void setCustomEndTimePoint(Date customEndTimePoint)
  {
    this.customEndTimePoint = customEndTimePoint;
  }
}
