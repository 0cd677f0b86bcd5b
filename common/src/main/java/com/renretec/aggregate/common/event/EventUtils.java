package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;

public class EventUtils
{
  /**
   * The event's own properties for expressions on its data: {env/context}, {env/name},
   * {env/level}, {env/id} and {env/creationtime}.
   */
  public static EvaluationEnvironment getEnvironment(Event event)
  {
    EvaluationEnvironment env = new EvaluationEnvironment();
    env.setVariable("context", event.getContext());
    env.setVariable("name", event.getName());
    env.setVariable("level", event.getLevel());
    env.setVariable("id", event.getId());
    env.setVariable("creationtime", event.getCreationtime());
    return env;
  }
}
