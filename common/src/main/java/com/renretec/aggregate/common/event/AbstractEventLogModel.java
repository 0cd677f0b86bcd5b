/*
 * Holds the settings and paging state of an event log view as plain fields with accessors; only
 * getSortDirective and the additional-field methods compute anything. getSortDirective numbers the
 * fixed COLUMNS first and then continues into additionalShownFields. getAdditionalFieldDescription
 * looks up those fields' entries by name in additionalShownFieldNames. Setters store the given
 * objects by reference, so later changes to a passed list, map or table show through.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of an event log view, filled by EventLogHelper from an event filter context. The subclass
 * (the view) shows the parameters dialog.
 * <p>
 * Columns, as getSortDirective numbers them: 0 creation time, 1 context, 2 name, 3 level, 4 data,
 * 5 acknowledgements, 6 enrichments, then one per additional shown field (a field of the event
 * data table) in order.
 */
public abstract class AbstractEventLogModel
{
  /**
   * Array order is column order: index i here is column i, and with seven entries additional field
   * k becomes column 7 + k.
   */
  private static final String[] COLUMNS = {EventListSorter.CREATIONTIME, EventListSorter.CONTEXT, EventListSorter.NAME, EventListSorter.LEVEL, EventListSorter.DATA, EventListSorter.ACKNOWLEDGEMENTS, EventListSorter.ENRICHMENTS};
  
  /**
   * Null until a setter is called; no defaults are created for the rules or any table field.
   */
  private List<EventFilterRule> rules;
  private DataTable customHighlighting;
  private DataTable parameters;
  private HistorySettings historySettings;
  /**
   * Both default to 0 and are stored without checks against each other.
   */
  private int historyTotalRows;
  private int historyFirstRowIndex;
  private String contextName;
  private String defaultContext;
  /**
   * Defaults: the dialog is allowed and contexts, names, levels and data are shown, while
   * acknowledgements, enrichments and the three name options start off.
   */
  private boolean allowParametersDialog = true;
  /**
   * Starts as an empty list so the getter returns a list before any setter runs.
   */
  private List<EntityReference> monitoredEventList = new ArrayList<EntityReference>();
  private boolean showDataFieldNames;
  private boolean showServerContextNames;
  private boolean showServerEventNames;
  private boolean showContexts = true;
  private boolean showNames = true;
  private boolean showLevels = true;
  private boolean showData = true;
  private boolean showAcknowledgements;
  private boolean showEnrichments;
  /**
   * Maps an additional field's name to its description; a name missing here gives a null
   * description.
   */
  private Map<String, String> additionalShownFieldNames = new HashMap<String, String>();
  /**
   * Order here fixes the column order of additional fields and is what getAdditionalFieldCount
   * counts.
   */
  private List<String> additionalShownFields = new ArrayList<String>();
  private DataTable severityStatistics;
  
  /**
   * Shows the filter parameters for editing, filled with their current values; returns the edited
   * table, or null when the user cancels.
   */
  public abstract DataTable showParametersDialog(DataTable parameters, boolean displayable, UserSettings userSettings, ContextManager contextManager);
  
  /**
   * The directive for a column (see the class comment), ascending; null for a column past the last.
   */
  public EventSortDirective getSortDirective(Integer column)
  {
    // The column must be non-null, as it is unboxed, and non-negative, since a negative index
    // fails on the array. Fixed columns pass false as the second argument, additional fields true.
    if (column < COLUMNS.length)
      return new EventSortDirective(COLUMNS[column], false, true);
    // With three additional fields, column 8 gives 8 - 7 = 1 and so the second field's name, while
    // column 10 gives 3, which is not below 3, so null.
    if (column - COLUMNS.length < getAdditionalFieldCount())
      return new EventSortDirective(getAdditionalFieldName(column - COLUMNS.length), true, true);
    return null;
  }
  
  public int getAdditionalFieldCount()
  {
    return additionalShownFields.size();
  }
  
  /**
   * An index outside 0 to getAdditionalFieldCount() - 1 throws from List.get.
   */
  public String getAdditionalFieldName(int index)
  {
    return additionalShownFields.get(index);
  }
  
  public String getAdditionalFieldDescription(int index)
  {
    // The name list and the description map are set separately; a name without a map entry yields
    // null.
    return additionalShownFieldNames.get(getAdditionalFieldName(index));
  }
  
  public List<EventFilterRule> getRules()
  {
    // Returns the stored list itself, not a copy.
    return rules;
  }
  
  public void setRules(List<EventFilterRule> rules)
  {
    this.rules = rules;
  }
  
  public DataTable getCustomHighlighting()
  {
    return customHighlighting;
  }
  
  public void setCustomHighlighting(DataTable customHighlighting)
  {
    this.customHighlighting = customHighlighting;
  }
  
  public DataTable getParameters()
  {
    return parameters;
  }
  
  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }
  
  public HistorySettings getHistorySettings()
  {
    return historySettings;
  }
  
  public void setHistorySettings(HistorySettings historySettings)
  {
    this.historySettings = historySettings;
  }
  
  public int getHistoryTotalRows()
  {
    return historyTotalRows;
  }
  
  public void setHistoryTotalRows(int historyTotalRows)
  {
    this.historyTotalRows = historyTotalRows;
  }
  
  public int getHistoryFirstRowIndex()
  {
    return historyFirstRowIndex;
  }
  
  public void setHistoryFirstRowIndex(int historyFirstRowIndex)
  {
    this.historyFirstRowIndex = historyFirstRowIndex;
  }
  
  public String getContextName()
  {
    return contextName;
  }
  
  public void setContextName(String contextName)
  {
    this.contextName = contextName;
  }
  
  /**
   * Path of the context the log is opened for, or null; passed to the filter's activate function.
   */
  public String getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(String defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  public boolean isAllowParametersDialog()
  {
    return allowParametersDialog;
  }
  
  public void setAllowParametersDialog(boolean allowParametersDialog)
  {
    this.allowParametersDialog = allowParametersDialog;
  }
  
  public List<EntityReference> getMonitoredEventList()
  {
    // The returned list is the live one; adding to it changes the model.
    return monitoredEventList;
  }
  
  public void setMonitoredEventList(List<EntityReference> monitoredEventList)
  {
    this.monitoredEventList = monitoredEventList;
  }
  
  public boolean isShowDataFieldNames()
  {
    return showDataFieldNames;
  }
  
  public void setShowDataFieldNames(boolean showDataFieldNames)
  {
    this.showDataFieldNames = showDataFieldNames;
  }
  
  public boolean isShowServerContextNames()
  {
    return showServerContextNames;
  }
  
  public void setShowServerContextNames(boolean showServerContextNames)
  {
    this.showServerContextNames = showServerContextNames;
  }
  
  public boolean isShowServerEventNames()
  {
    return showServerEventNames;
  }
  
  public void setShowServerEventNames(boolean showServerEventNames)
  {
    this.showServerEventNames = showServerEventNames;
  }
  
  public boolean isShowContexts()
  {
    return showContexts;
  }
  
  public void setShowContexts(boolean showContexts)
  {
    this.showContexts = showContexts;
  }
  
  public boolean isShowNames()
  {
    return showNames;
  }
  
  public void setShowNames(boolean showNames)
  {
    this.showNames = showNames;
  }
  
  public boolean isShowLevels()
  {
    return showLevels;
  }
  
  public void setShowLevels(boolean showLevels)
  {
    this.showLevels = showLevels;
  }
  
  public boolean isShowData()
  {
    return showData;
  }
  
  public void setShowData(boolean showData)
  {
    this.showData = showData;
  }
  
  public boolean isShowAcknowledgements()
  {
    return showAcknowledgements;
  }
  
  public void setShowAcknowledgements(boolean showAcknowledgements)
  {
    this.showAcknowledgements = showAcknowledgements;
  }
  
  public boolean isShowEnrichments()
  {
    return showEnrichments;
  }
  
  public void setShowEnrichments(boolean showEnrichments)
  {
    this.showEnrichments = showEnrichments;
  }
  
  public void setAdditionalShownFieldNames(Map<String, String> additionalShownFieldNames)
  {
    this.additionalShownFieldNames = additionalShownFieldNames;
  }
  
  /**
   * A null list would make getAdditionalFieldCount, and getSortDirective past the fixed columns,
   * throw, so pass an empty list to clear.
   */
  public void setAdditionalShownFields(List<String> additionalShownFields)
  {
    this.additionalShownFields = additionalShownFields;
  }
  
  public DataTable getSeverityStatistics()
  {
    // Null until setSeverityStatistics is called; the model never reads it itself.
    return severityStatistics;
  }
  
  public void setSeverityStatistics(DataTable severityStatistics)
  {
    this.severityStatistics = severityStatistics;
  }
}
