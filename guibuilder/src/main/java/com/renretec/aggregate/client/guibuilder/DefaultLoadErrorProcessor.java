/*
 * Collects load failures for components and their properties. Each failure is logged as a warning
 * with a localized message and stored under an EntityReference made from the component name and
 * the property name, with null as the property for a whole component.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.widget.LoadErrorProcessor;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

final class DefaultLoadErrorProcessor implements LoadErrorProcessor {

  /**
   * A LinkedHashMap keeps the errors in the order they were first reported.
   */
  private final Map<EntityReference, Exception> errors = new LinkedHashMap<>();

  @Override
  public boolean processComponentLoadError(Exception e, String component) {
    Log.GUIBUILDER.warn(MessageFormat.format(Pres.get().getString("gbErrorComponentLoad"), component), e);
    errors.put(new EntityReference(component, null), e);
    // Always returns true, for property errors as well.
    return true;
  }

  @Override
  public boolean processPropertyLoadError(Exception e, String property, String component) {
    Log.GUIBUILDER.warn(MessageFormat.format(Pres.get().getString("gbErrorLoadComponentProperty"), property, component), e);
    errors.put(new EntityReference(component, property), e);
    return true;
  }

  @Override
  public Map<EntityReference, Exception> getErrors() {
    // Returns the live map, not a copy, so errors added later also appear in it.
    return errors;
  }

}
