package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.data.Event;

import java.awt.Color;

/**
 * An event as the event log shows it: the event plus its highlighting colour, the description and
 * icon of its context and of its definition, and whether its context has a default action.
 */
public class EventInfo
{
  private final Event event;
  private Color color;
  private String contextDescription;
  private String contextIcon;
  private String description;
  private String icon;
  private boolean hasDefaultAction;
  
  public EventInfo(Event event)
  {
    this.event = event;
  }
  
  public Event getEvent()
  {
    return event;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  public String getContextDescription()
  {
    return contextDescription;
  }
  
  public void setContextDescription(String contextDescription)
  {
    this.contextDescription = contextDescription;
  }
  
  public String getContextIcon()
  {
    return contextIcon;
  }
  
  public void setContextIcon(String contextIcon)
  {
    this.contextIcon = contextIcon;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getIcon()
  {
    return icon;
  }
  
  public void setIcon(String icon)
  {
    this.icon = icon;
  }
  
  public boolean isHasDefaultAction()
  {
    return hasDefaultAction;
  }
  
  public void setHasDefaultAction(boolean hasDefaultAction)
  {
    this.hasDefaultAction = hasDefaultAction;
  }
}
