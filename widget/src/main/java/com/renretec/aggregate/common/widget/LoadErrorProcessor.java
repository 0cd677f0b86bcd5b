package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.context.EntityReference;

import java.util.Map;

/**
 * Told of each failure while a template loads (WidgetExport.importWidget). Returning true skips
 * the failed component or property and goes on; false stops the load with the failure.
 */
public interface LoadErrorProcessor {
  boolean processComponentLoadError(Exception e, String component);

  boolean processPropertyLoadError(Exception e, String property, String component);

  Map<EntityReference, Exception> getErrors();
}
