/*
 * Static helpers behind an event log view. They rebuild events from server records, attach display
 * details such as context icon, description and highlight color, and activate a filter context.
 * They also drive server-side history loading and sorting, and turn events into export,
 * acknowledgement and display strings. activateFilter stores the rules, custom highlighting, shown
 * fields and history settings on the model. setHighlightingInfo, reinitializeHistory and
 * getExportData later read those settings back, so the filter must be activated first.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.EventsContextConstants;
import com.renretec.aggregate.common.util.UserSettings;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventLogHelper
{
  /**
   * Field ids for the tables built by getExportData and prepareForAcknowledgement.
   */
  public static final String FIELD_E_TIME = "e_time";
  public static final String FIELD_E_CONTEXT = "e_context";
  public static final String FIELD_E_EVENT = "e_event";
  public static final String FIELD_E_LEVEL = "e_level";
  public static final String FIELD_E_DATA = "e_data";
  public static final String FIELD_E_ID = "e_id";
  
  /**
   * Highlights event info according to rules from model and settings
   * 
   * @param ei event info to highlight
   * @param model model of event log
   * @param contextManager context manager
   */
  public static void setHighlightingInfo(EventInfo ei, AbstractEventLogModel model, ContextManager contextManager)
  {
    try
    {
      final List<EventFilterRule> rules = model.getRules();
      
      // Nothing is highlighted when the model has no rules, even if custom highlighting records
      // exist.
      if (rules != null)
      {
        boolean found = false;
        final DataTable customHighlighting = model.getCustomHighlighting();
        
        if (customHighlighting != null)
        {
          // A record matches when its event is "*" or the event's name, the event level is at
          // least the record's level, the context fits its mask and its filter expression passes
          // on the event data. Every match sets the color, so the last matching record wins.
          for (DataRecord rec : customHighlighting)
          {
            final String eventMask = rec.getString("event");
            
            if ((eventMask.equals("*") || eventMask.equals(ei.getEvent().getName())) && (ei.getEvent().getLevel() >= rec.getInt("level")) && ContextUtils.matchesToMask(rec.getString("mask"), ei.getEvent().getContext()))
            {
              Context con = contextManager.get(ei.getEvent().getContext());
              
              DataTableFilter filter = new DataTableFilter(rec.getString("expression"));
              
              if (filter.pass(ei.getEvent().getData(), EventUtils.getEnvironment(ei.getEvent()), null, contextManager, con, false))
              {
                ei.setColor(rec.getColor("color"));
                found = true;
              }
            }
          }
        }
        // Filter rules are consulted only when no custom highlighting record matched.
        if (!found)
        {
          for (EventFilterRule rule : model.getRules())
          {
            final String eventMask = rule.getEvent();
            
            if (eventMask.equals("*") || eventMask.equals(ei.getEvent().getName()))
            {
              // The rule mask is expanded to concrete context paths; if the expansion is empty,
              // the raw mask is matched directly instead.
              final List<String> expandMaskList = ContextUtils.expandMaskToPaths(rule.getMask(), contextManager, contextManager.getCallerController());
              
              if (!expandMaskList.isEmpty())
              {
                for (String mask : expandMaskList)
                {
                  if (ContextUtils.matchesToMask(mask, ei.getEvent().getContext()))
                  {
                    ei.setColor(rule.getColor());
                    // The break only leaves the path loop; later matching rules still overwrite
                    // the color.
                    break;
                  }
                }
              }
              else
              {
                if (ContextUtils.matchesToMask(rule.getMask(), ei.getEvent().getContext()))
                  ei.setColor(rule.getColor());
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure is only logged, and the event keeps whatever color was set before the error.
      Log.EVENTLOG.warn("Error setting highlighting into to event", ex);
    }
  }
  
  /**
   * Expects fields context, name, level, data, id and creationtime in epoch milliseconds. count,
   * acknowledgements and enrichments are optional.
   */
  public static EventInfo createEventInfo(DataRecord rec)
  {
    final DataTable eventDataTable = rec.getDataTable("data");
    
    final Event event = new Event(rec.getString("context"), rec.getString("name"), rec.getInt("level"), eventDataTable, rec.getLong("id"));
    
    event.setCreationtime(new Date(rec.getLong("creationtime")));
    // A record without a count field stands for a single occurrence.
    event.setCount(rec.hasField("count") ? rec.getInt("count") : 1);
    
    final DataTable acknowledgements = rec.getDataTable("acknowledgements");
    
    // Tables are only attached when present, so the event's own defaults remain otherwise.
    if (acknowledgements != null)
      event.setAcknowledgementsTable(acknowledgements);
    
    final DataTable enrichments = rec.getDataTable("enrichments");
    
    if (enrichments != null)
      event.setEnrichmentsTable(enrichments);
    
    return new EventInfo(event);
  }
  
  /**
   * Fills the display details from the event's context as seen through the caller controller.
   * Returns false only when that context isn't available. A missing event definition is logged,
   * but the method still returns true.
   */
  public static boolean updateEventInfo(EventInfo ei, ContextManager contextManager, Logger logger, CallerController cc)
  {
    final Context con = contextManager.get(ei.getEvent().getContext(), cc);
    
    if (con == null)
    {
      logger.info("Context not available for Event Log: " + ei.getEvent().getContext());
      return false;
    }
    
    ei.setContextDescription(con.getDescription());
    
    // Contexts with a status show a status icon instead of the context's own icon id.
    if (con.getStatus() != null)
    {
      // Status codes 1 and 2 have their own model icons
      switch (con.getStatus().getStatus())
      {
      case 1:
        ei.setContextIcon("st_model_1");
        break;
      case 2:
        ei.setContextIcon("st_model_2");
        break;
      default:
        ei.setContextIcon("st_model");
        break;
      }
    }
    else
    {
      ei.setContextIcon(con.getIconId());
    }
    
    final String eventName = ei.getEvent().getName();
    EventDefinition ed = con.getEventDefinition(eventName, cc);
    if (ed == null)
    {
      logger.info("Event '" + eventName + "' in context '" + ei.getEvent().getContext() + "' is not available for Event Log");
    }
    else
    {
      ei.setDescription(ed.getDescription());
      ei.setIcon(ed.getIconId());
    }
    
    final ActionDefinition ad = con.getDefaultActionDefinition(cc);
    if (ad != null)
    {
      // The flag is only ever set to true here, never cleared.
      ei.setHasDefaultAction(true);
    }
    return true;
  }
  
  /**
   * Returns false only when the parameter dialog is cancelled. Otherwise it reads the context
   * variables childInfo, shownFields, additionalFields, customHighlighting and historySettings,
   * then calls "activate" to get the filter rules, and copies all of it onto the model.
   */
  public static boolean activateFilter(AbstractEventLogModel model, Context con, boolean realtime, int listenerCode, boolean askForParameters, boolean displayable, UserSettings userSettings, ContextManager contextManager, CallerController cc) throws ContextException
  {
    if (!askForParameters(model, con, realtime, askForParameters, displayable, userSettings, contextManager, cc))
      return false;
    
    final DataTable parameters = model.getParameters();
    model.setContextName(con.getPath());
    
    final DataRecord childInfo = con.getVariable("childInfo", cc).rec();
    final DataRecord primaryFields = con.getVariable("shownFields", cc).rec();
    final List<String> additionalFields = new ArrayList<String>();
    final Map<String, String> additionalFieldNames = new HashMap<String, String>();
    // Only rows marked shown are kept, each mapped from field name to description for column
    // headers.
    for (DataRecord additionalFieldRec : con.getVariable("additionalFields", cc))
    {
      if (additionalFieldRec.getBoolean("shown"))
      {
        additionalFields.add(additionalFieldRec.getString("name"));
        additionalFieldNames.put(additionalFieldRec.getString("name"), additionalFieldRec.getString("description"));
      }
    }
    
    final DataTable customHighlighting = con.getVariable("customHighlighting", cc);
    model.setCustomHighlighting(customHighlighting);
    
    // The model's default context is passed as an extra argument only when one is set.
    final DataTable filterData = model.getDefaultContext() == null ? con.callFunction("activate", cc, realtime, listenerCode, parameters) : con.callFunction("activate", cc, realtime, listenerCode, parameters, model.getDefaultContext());
    // Each row of the activation result becomes one EventFilterRule.
    final List<EventFilterRule> rules = DataTableConversion.beansFromTable(filterData, EventFilterRule.class, EventFilterRule.FORMAT, true);
    model.setRules(rules);
    model.setShowDataFieldNames(childInfo.getBoolean("showDataFieldNames"));
    model.setShowServerContextNames(childInfo.getBoolean("showServerContextNames"));
    model.setShowServerEventNames(childInfo.getBoolean("showServerEventNames"));
    model.setShowContexts(primaryFields.getBoolean("context"));
    model.setShowNames(primaryFields.getBoolean("event"));
    model.setShowLevels(primaryFields.getBoolean("level"));
    model.setShowData(primaryFields.getBoolean("data"));
    model.setShowAcknowledgements(primaryFields.getBoolean("ack"));
    // The enrichments flag is optional; when the field is absent, the model keeps its previous
    // setting.
    if (primaryFields.hasField("enrichments"))
      model.setShowEnrichments(primaryFields.getBoolean("enrichments"));
    
    model.setAdditionalShownFieldNames(additionalFieldNames);
    model.setAdditionalShownFields(additionalFields);
    
    final DataTable historySettings = con.getVariable("historySettings", cc);
    // History settings are replaced only when the variable returns a table.
    if (historySettings != null)
    {
      HistorySettings hs = DataTableConversion.beanFromTable(historySettings, HistorySettings.class, HistorySettings.FORMAT, true);
      model.setHistorySettings(hs);
    }
    return true;
  }
  
  /**
   * Returns false only when the user cancels the dialog. If asking is off or the model disallows
   * the dialog, the model's parameters are left untouched. Previous values are copied into the
   * fresh parameter table before it is shown; a table with no fields is stored without a dialog.
   */
  private static boolean askForParameters(AbstractEventLogModel model, Context con, boolean realtime, boolean askForParameters, boolean displayable, UserSettings userSettings, ContextManager contextManager, CallerController cc) throws ContextException
  {
    if (askForParameters && model.isAllowParametersDialog())
    {
      DataTable parameters = con.callFunction("getParameters", cc, realtime, false);
      
      if (parameters.getFieldCount() > 0)
      {
        final DataTable oldParameters = model.getParameters();
        if (oldParameters != null)
        {
          DataTableReplication.copy(oldParameters, parameters);
        }
        final DataTable result = model.showParametersDialog(parameters, displayable, userSettings, contextManager);
        if (result == null)
          return false;
        
        parameters = result;
      }
      
      model.setParameters(parameters);
      return true;
    }
    return true;
  }
  
  /**
   * Submits event history reading with init function
   * 
   * @param model event log model
   * @param eventsContext context of events filter
   * @param cc caller controller
   * @param lc listener code
   * @throws com.renretec.aggregate.common.context.ContextException
   */
  public static void reinitializeHistory(AbstractEventLogModel model, Context eventsContext, CallerController cc, int lc) throws ContextException
  {
    // One row per monitored event: its context path and event name.
    final DataTable tab = new SimpleDataTable(EntityList.FORMAT);
    
    for (EntityReference ref : model.getMonitoredEventList())
      tab.addRecord().addString(ref.getContext()).addString(ref.getEntity());
    
    Date startDate = null;
    Date endDate = null;
    
    final HistorySettings historySettings = model.getHistorySettings();
    
    if (historySettings != null)
    {
      if (historySettings.isLimitTimeFrame())
      {
        // Example: a time frame of 3600000 ms without a custom end gives a start one hour before
        // now and a null end date. With a custom end, the start is that end minus the period.
        long endpoint = historySettings.isUseCustomEndTimePoint() ? historySettings.getCustomEndTimePoint().getTime() : System.currentTimeMillis();
        
        final long period = historySettings.getTimeFrame();
        
        startDate = new Date(endpoint - period);
      }
      
      // The custom end applies even when the time frame is not limited, giving an open start.
      if (historySettings.isUseCustomEndTimePoint())
        endDate = historySettings.getCustomEndTimePoint();
    }
    
    final DataTable initRes = eventsContext.callFunction("initHistory", cc, lc, tab, startDate, endDate);

    model.setHistoryTotalRows(initRes.rec().getInt("found"));
    
    // A fresh history always starts paging from the first row.
    model.setHistoryFirstRowIndex(0);
    
    if (initRes.getFormat().hasField("severity"))
    {
      final DataTable severityStatistics = initRes.rec().getDataTable("severity");
      model.setSeverityStatistics(severityStatistics);
    }
    if (initRes.getFormat().hasField("errorCode"))
    {
      final Integer errorCode = initRes.rec().getInt("errorCode");
      
      // Only the low-memory code becomes an exception; other error codes are ignored.
      if (EventsContextConstants.ERROR_LOW_MEMORY.equals(errorCode))
      {
        throw new ContextException(Cres.get().getString("elErrLoadingHistoryLowMemory"));
      }
    }
  }
  
  /**
   * Builds the sortHistory input with one row per sort key whose directive exists. Each row holds
   * the listener code, the field, the table-field flag and the ascending flag from the map. Keys
   * without a directive are skipped, and rows follow the map's key iteration order.
   */
  public static void callSort(int listnerHashCode, AbstractEventLogModel model, Context con, CallerController cc, Map<Integer, Boolean> sortKeys) throws ContextException
  {
    final FunctionDefinition def = con.getFunctionDefinition("sortHistory", cc);
    final DataTable tab = new SimpleDataTable(def.getInputFormat());
    
    for (Integer key : sortKeys.keySet())
    {
      final EventSortDirective dir = model.getSortDirective(key);
      
      if (dir != null)
      {
        tab.addRecord(listnerHashCode, dir.getField(), dir.isTablefield(), sortKeys.get(key));
      }
    }
    
    con.callFunction(def.getName(), cc, tab);
  }
  
  public static String getShowingText(AbstractEventLogModel model, int count)
  {
    // Example: first row index 20 and count 10 display 21 to 30 of the total; a count of 0
    // displays 0 to 0.
    int first = (count > 0) ? model.getHistoryFirstRowIndex() + 1 : 0;
    int last = (count > 0) ? model.getHistoryFirstRowIndex() + count : 0;
    
    return MessageFormat.format(Cres.get().getString("elShowingOf"), first, last, model.getHistoryTotalRows());
  }
  
  public static Object getAdditionalFieldObjectValue(DataTable data, String fieldName)
  {
    // Reads the value from the first record only.
    return data.rec().getValue(fieldName);
  }
  
  public static FieldFormat getFieldFormat(DataTable data, String fieldName)
  {
    // An empty table yields null, so callers skip reading a record that isn't there.
    if (data.getRecordCount() == 0)
    {
      return null;
    }
    return data.rec().getFormat(fieldName);
  }
  
  private static Object getAdditionalFieldStringValue(DataTable data, String fieldName)
  {
    final FieldFormat ff = getFieldFormat(data, fieldName);
    if (ff == null)
    {
      return null;
    }
    Object value = getAdditionalFieldObjectValue(data, fieldName);
    // Selection values map a raw value to its display label and are checked before the null test,
    // so a label registered for null is still used.
    if (ff.hasSelectionValues() && ff.getSelectionValues().containsKey(value))
    {
      return ff.getSelectionValues().get(value);
    }
    if (value == null)
    {
      return null;
    }
    return ff.valueToString(value);
  }
  
  public static String getEventDataString(EventInfo ei, boolean showDataFieldNames)
  {
    return ei.getEvent().getData().dataAsString(showDataFieldNames, false, false);
  }
  
  /**
   * Builds an export table with five fixed columns followed by one nullable string column per
   * additional field, in model order. Each event becomes one row.
   */
  public static DataTable getExportData(List<EventInfo> events, AbstractEventLogModel model)
  {
    TableFormat rf = new TableFormat();
    rf.addField(FieldFormat.create(FIELD_E_TIME, 'D', Cres.get().getString("clServerTime")));
    rf.addField(FieldFormat.create(FIELD_E_CONTEXT, 'S', Cres.get().getString("context")));
    rf.addField(FieldFormat.create(FIELD_E_EVENT, 'S', Cres.get().getString("event")));
    rf.addField(FieldFormat.create(FIELD_E_LEVEL, 'I', Cres.get().getString("level")));
    rf.addField(FieldFormat.create(FIELD_E_DATA, 'S', Cres.get().getString("data")));

    for (int j = 0; j < model.getAdditionalFieldCount(); j++)
    {
      FieldFormat ff = FieldFormat.create(model.getAdditionalFieldName(j), String.class);
      ff.setDescription(model.getAdditionalFieldDescription(j));
      ff.setNullable(true);
      rf.addField(ff);
    }
    
    DataTable res = new SimpleDataTable(rf);
    
    for (EventInfo ev : events)
    {
      // Values are appended by position, so their order must match the field order of the format
      // above.
      DataRecord rec = res.addRecord();
      rec.addDate(ev.getEvent().getCreationtime());
      rec.addString(ev.getEvent().getContext());
      rec.addString(ev.getEvent().getName());
      rec.addInt(ev.getEvent().getLevel());
      rec.addString(getEventDataString(ev, model.isShowDataFieldNames()));
      
      for (int j = 0; j < model.getAdditionalFieldCount(); j++)
      {
        String fieldName = model.getAdditionalFieldName(j);
        rec.addValue(getAdditionalFieldStringValue(ev.getEvent().getData(), fieldName));
      }
    }
    
    return res;
  }
  
  /**
   * Example: two acknowledgements give "ok (time, author);  done (time)", and the author is left
   * out when null.
   */
  public static String getEventAcknowledgementsString(List<Acknowledgement> acknowledgements, SimpleDateFormat formatter)
  {
    String text = "";
    int i = 0;
    for (Acknowledgement ack : acknowledgements)
    {
      if (i > 0)
        text += ";  ";
      text += ack.getText();
      text += " (";
      text += formatter.format(ack.getTime());
      if (ack.getAuthor() != null)
        text += ", " + ack.getAuthor();
      text += ")";
      i++;
    }
    
    return text;
  }
  
  public static String getEventEnrichmentsString(List<Enrichment> enrichments, SimpleDateFormat formatter)
  {
    String text = "";
    int i = 0;
    for (Enrichment en : enrichments)
    {
      if (i > 0)
        text += ";  ";
      text += en.getName();
      text += "=";
      text += en.getValue();
      text += " (";
      text += formatter.format(en.getDate());
      if (en.getAuthor() != null)
        text += ", " + en.getAuthor();
      text += ")";
      i++;
    }
    
    return text;
  }
  
  /**
   * Like getAdditionalFieldStringValue, but dates are formatted with the given formatter and other
   * values are returned as they are.
   */
  public static Object getAdditionalFieldValue(DataTable data, String fieldName, SimpleDateFormat dateFormatter)
  {
    final FieldFormat ff = getFieldFormat(data, fieldName);
    if (ff == null)
    {
      return null;
    }
    Object value = getAdditionalFieldObjectValue(data, fieldName);
    if (ff.hasSelectionValues() && ff.getSelectionValues().containsKey(value))
    {
      return ff.getSelectionValues().get(value);
    }
    if (value instanceof Date)
    {
      return dateFormatter.format((Date) value);
    }
    return value;
  }
  
  public static String createFilterDescription(Context con)
  {
    // Combines the context's text with that of its grandparent.
    return con.toString() + " - " + con.getParent().getParent().toString();
  }
  
  /**
   * Tries to find specific event among the list of events by id.
   * 
   * @param eventInfoList list in which duplicate is searched
   * @param ei event that is searched
   * @return true if duplicate event is found
   */
  public static boolean checkEventDuplicate(List<EventInfo> eventInfoList, EventInfo ei)
  {
    // Events without an id are never treated as duplicates.
    Long id = ei.getEvent().getId();
    
    if (id != null)
    {
      for (EventInfo cur : eventInfoList)
      {
        if (id.equals(cur.getEvent().getId()))
        {
          Log.EVENTLOG.info("Found duplicate events: name = \"" + ei.getEvent().getName() + "\", id = " + ei.getEvent().getId());
          return true;

        }
      }
    }
    
    return false;
  }
  
  /**
   * Creates DataTable with context, name and id of each event, to be used for acknowledgement
   * 
   * @param events events to acknowledge
   * @return DataTable of format (id=e_context STR, id=e_event STR, id=e_id LONG)
   */
  public static DataTable prepareForAcknowledgement(List<EventInfo> events)
  {
    TableFormat tf = new TableFormat();
    tf.addField(FieldFormat.create(FIELD_E_CONTEXT, 'S'));
    tf.addField(FieldFormat.create(FIELD_E_EVENT, 'S'));
    tf.addField(FieldFormat.create(FIELD_E_ID, 'L'));
    
    DataTable result = new SimpleDataTable(tf);
    
    for (EventInfo event : events)
    {
      // Values are given by position in the same order as the fields of tf.
      DataRecord rec = new DataRecord(tf, new Object[]{event.getEvent().getContext(), event.getEvent().getName(), event.getEvent().getId()});
      
      result.addRecord(rec);
    }
    
    return result;
  }
}
