/*
 * Exercises EventLogHelper against an in-memory context tree built before each test: dev.a with an
 * event definition and a default action, dev.b with only an icon, and the filter context
 * events.filters.f1. The filter holds the variables and functions the helper reads and calls. Each
 * function records its last input in calls and returns a fixed table, so the tests assert both
 * what the helper sent and how it used the answer. Model replaces the parameters dialog, and
 * table() is shared with other test classes.
 */
package com.renretec.aggregate.common.event;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.*;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.*;
import com.renretec.aggregate.common.server.EventsContextConstants;
import com.renretec.aggregate.common.util.UserSettings;

import java.awt.Color;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.*;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

public class EventLogHelperTest
{
  /** A table of the space-separated encoded fields, filled row by row with the values. */
  public static DataTable table(String fields, Object... values)
  {
    // Each space-separated token becomes one field. The values fill records a field count at a
    // time: "<a><I> <b><S>" with 1, "x", 2, "y" gives two records, and no values gives an empty
    // table. A short last group is padded with nulls by Arrays.copyOfRange.
    TableFormat tf = new TableFormat();
    for (String f : fields.split(" "))
      tf.addField(FieldFormat.create(f));
    DataTable t = new DataTable(tf);
    for (int i = 0; i < values.length; i += tf.getFieldCount())
      t.addRecord(Arrays.copyOfRange(values, i, i + tf.getFieldCount()));
    return t;
  }
  
  /**
   * Stands in for the dialog: it keeps a copy of what it was shown, changes the "from" text, and
   * returns null when cancel is set.
   */
  static class Model extends AbstractEventLogModel
  {
    DataTable shown;
    boolean cancel;
    
    @Override
    public DataTable showParametersDialog(DataTable parameters, boolean displayable, UserSettings userSettings, ContextManager contextManager)
    {
      // The copy is taken before "!" is appended, so shown keeps the values the dialog opened
      // with.
      shown = parameters.clone();
      parameters.rec().setValue("from", parameters.rec().getString("from") + "!");
      return cancel ? null : parameters;
    }
  }
  
  /**
   * Holds the input of the latest call per function name; a later call to the same function
   * replaces the entry.
   */
  private final Map<String, DataTable> calls = new HashMap<String, DataTable>();
  /**
   * initHistory returns this as its second field; it is read at call time, so changing it in a
   * test affects the next call.
   */
  private Integer errorCode = 0;
  private AbstractContext filter;
  /**
   * One custom rule: event alarm at level 2 or more, mask dev.a, the value compared with the
   * environment level, color red.
   */
  private DataTable highlighting = table("<event><S> <level><I> <mask><S> <expression><S> <color><C>", "alarm", 2, "dev.a", "{value} > {env/level}", Color.RED);
  private ContextManager cm;
  
  private AbstractContext child(AbstractContext parent, String name)
  {
    // AbstractContext is instantiated through an empty anonymous subclass. A null parent makes a
    // root.
    AbstractContext c = new AbstractContext(name) {};
    if (parent != null)
      parent.addChild(c);
    return c;
  }
  
  private void function(String name, String input, String output, Object... result)
  {
    // The input format comes from the encoded input spec. initHistory always answers found 42 with
    // the current errorCode; every other function answers with its fixed result values.
    filter.addFunctionDefinition(new FunctionDefinition(name, table(input).getFormat(), null, (con, cc, params) -> {
      calls.put(name, params);
      return table(output, name.equals("initHistory") ? new Object[] {42, errorCode} : result);
    }));
  }
  
  private void variable(String name, DataTable value)
  {
    filter.addVariableDefinition(new VariableDefinition(name, value.getFormat(), true, true), value);
  }
  
  @Before
  public void setUp()
  {
    // These names give the paths dev, dev.a and, below, dev.b and events.filters.f1.
    AbstractContext root = child(null, ""), dev = child(root, "dev"), a = child(dev, "a");
    a.setDescription("Device A");
    // Status 1 shows up later as the context icon "st_model_1".
    a.setStatus(new ContextStatus(1));
    a.addEventDefinition(new EventDefinition("alarm", "Alarm!", "ic_alarm"));
    a.setDefaultActionDefinition(new ActionDefinition());
    child(dev, "b").setIconId("ic_b");
    filter = child(child(child(root, "events"), "filters"), "f1");
    filter.setDescription("Alarms");
    cm = new DefaultContextManager(root);
    
    variable("childInfo", table("<showDataFieldNames><B> <showServerContextNames><B> <showServerEventNames><B>", true, false, false));
    // Event and acknowledgement columns are off; the model flags asserted later follow these
    // values.
    variable("shownFields", table("<context><B> <event><B> <level><B> <data><B> <ack><B> <enrichments><B>", true, false, true, true, false, true));
    DataTable additional = table("<shown><B> <name><S> <description><S>", true, "value", "Value");
    // The second additional field is not shown, and only shown ones are later counted by the
    // model.
    additional.addRecord(false, "state", "State");
    variable("additionalFields", additional);
    variable("customHighlighting", highlighting);
    DataTable history = new DataTable(HistorySettings.FORMAT);
    // The 60000 here is the time frame the activated model is asserted to carry.
    history.addRecord(false, 60000L, false, null);
    variable("historySettings", history);
    function("getParameters", "<realtime><B> <b><B>", "<from><S>", "p");
    // activate answers with one rule, any event on dev.*, in green; the model's rules are built
    // from this answer.
    function("activate", "<realtime><B> <lc><I> <params><T>", "<event><S> <mask><S> <color><C>", "*", "dev.*", Color.GREEN);
    function("sortHistory", "<lc><I> <field><S> <tablefield><B> <ascending><B>", "<x><I>");
    function("initHistory", "<lc><I> <entities><T> <from><D><F=N> <to><D><F=N>", "<found><I> <errorCode><I>");
  }
  
  private EventInfo info(String context, String name, int level, int value, Long id)
  {
    // The data has value and state; state is 1 for every event made here.
    Event e = new Event(context, name, level, table("<value><I> <state><I>", value, 1), id);
    e.setCreationtime(new Date(0));
    return new EventInfo(e);
  }
  
  @Test
  public void highlightsFromCustomTableElseFromRules()
  {
    Model m = new Model();
    EventFilterRule rule = new EventFilterRule();
    rule.setEvent("*");
    rule.setMask("dev.*");
    rule.setColor(Color.GREEN);
    m.setRules(asList(rule));
    m.setCustomHighlighting(highlighting);
    // custom: level >= 2 and value > level; else the rule by mask; else nothing
    EventInfo hot = info("dev.a", "alarm", 3, 7, null), cold = info("dev.a", "alarm", 3, 2, null), low = info("dev.a", "alarm", 1, 7, null), other = info("x.a", "alarm", 3, 7, null);
    for (EventInfo ei : asList(hot, cold, low, other))
      EventLogHelper.setHighlightingInfo(ei, m, cm);
    assertEquals(asList(Color.RED, Color.GREEN, Color.GREEN, null), asList(hot.getColor(), cold.getColor(), low.getColor(), other.getColor()));
  }
  
  @Test
  public void createsEventInfoAndFillsItFromContext()
  {
    DataTable acks = new DataTable(Acknowledgement.FORMAT);
    acks.addRecord("bob", new Date(5), "seen");
    // Field values are taken by name; the acknowledgement table carries over, and the null
    // enrichments field gives an empty list.
    DataRecord rec = table("<context><S> <name><S> <level><I> <data><T> <id><L> <creationtime><L> <acknowledgements><T><F=N> <enrichments><T><F=N>", "dev.a", "alarm", 3, table("<value><I>", 7), 11L, 1000L, acks, null).rec();
    EventInfo ei = EventLogHelper.createEventInfo(rec);
    Event e = ei.getEvent();
    assertEquals(asList("dev.a", "alarm", 3, 11L, new Date(1000), 1, "seen", 0), asList(e.getContext(), e.getName(), e.getLevel(), e.getId(), e.getCreationtime(), e.getCount(), e.getAcknowledgements().get(0).getText(), e.getEnrichments().size()));
    Logger log = Logger.getLogger(getClass());
    // Looks dev.a up through the context manager and copies its description, status icon, event
    // definition and default action into the info.
    assertTrue(EventLogHelper.updateEventInfo(ei, cm, log, null));
    assertEquals(asList("Device A", "st_model_1", "Alarm!", "ic_alarm", true), asList(ei.getContextDescription(), ei.getContextIcon(), ei.getDescription(), ei.getIcon(), ei.isHasDefaultAction()));
    EventInfo b = info("dev.b", "alarm", 1, 0, null);
    assertTrue(EventLogHelper.updateEventInfo(b, cm, log, null));
    // dev.b has an icon but no alarm definition and no default action, so description is null and
    // the flag false.
    assertEquals(asList("ic_b", null, false), asList(b.getContextIcon(), b.getDescription(), b.isHasDefaultAction()));
    // No context dev.c exists, so the update reports false.
    assertFalse(EventLogHelper.updateEventInfo(info("dev.c", "alarm", 1, 0, null), cm, log, null));
  }
  
  @Test
  public void activatesFilterIntoModel() throws Exception
  {
    Model m = new Model();
    m.setParameters(table("<from><S>", "old"));
    // The filter's getParameters, the dialog and activate are used in turn; true and 7 are passed
    // on as activate's realtime and lc.
    assertTrue(EventLogHelper.activateFilter(m, filter, true, 7, true, true, new UserSettings(), cm, null));
    // the dialog opens with the old values and its result is kept and sent to activate
    DataRecord act = calls.get("activate").rec();
    // The dialog saw "old", the model keeps the dialog's result "old!", and that result is what
    // activate received.
    assertEquals(asList("old", "old!", true, 7, "old!"), asList(m.shown.rec().getString("from"), m.getParameters().rec().getString("from"), act.getBoolean("realtime"), act.getInt("lc"), act.getDataTable("params").rec().getString("from")));
    // The model takes its name from the filter path, its rule from activate's answer, and
    // highlighting and history settings from the filter variables.
    assertEquals(asList("events.filters.f1", "dev.*", Color.GREEN, Color.RED, 60000L), asList(m.getContextName(), m.getRules().get(0).getMask(), m.getRules().get(0).getColor(), m.getCustomHighlighting().rec().getColor("color"), m.getHistorySettings().getTimeFrame()));
    assertEquals(asList(true, false, false, true, true), asList(m.isShowDataFieldNames(), m.isShowNames(), m.isShowAcknowledgements(), m.isShowEnrichments(), m.isShowLevels()));
    // Only the one shown additional field is counted.
    assertEquals(asList(1, "value", "Value"), asList(m.getAdditionalFieldCount(), m.getAdditionalFieldName(0), m.getAdditionalFieldDescription(0)));
    
    Model cancelled = new Model();
    cancelled.cancel = true;
    assertFalse(EventLogHelper.activateFilter(cancelled, filter, true, 7, true, true, new UserSettings(), cm, null));
    // When the dialog gives null, activation returns false and neither parameters nor rules are
    // set on the model.
    assertEquals(asList(null, null), asList(cancelled.getParameters(), cancelled.getRules()));
  }
  
  @Test
  public void drivesHistory() throws Exception
  {
    Model m = new Model();
    HistorySettings hs = new HistorySettings();
    hs.setLimitTimeFrame(true);
    hs.setTimeFrame(3600000);
    hs.setUseCustomEndTimePoint(true);
    hs.setCustomEndTimePoint(new Date(10000000));
    m.setHistorySettings(hs);
    m.setMonitoredEventList(asList(new EntityReference("dev.a", "alarm")));
    m.setHistoryFirstRowIndex(5);
    // From is the custom end minus the time frame: 10000000 - 3600000 = 6400000. To is the custom
    // end.
    EventLogHelper.reinitializeHistory(m, filter, null, 7);
    DataRecord init = calls.get("initHistory").rec();
    assertEquals(asList(7, "dev.a", "alarm", new Date(6400000), new Date(10000000)), asList(init.getInt("lc"), init.getDataTable("entities").rec().getString("context"), init.getDataTable("entities").rec().getString("entity"), init.getValue("from"), init.getValue("to")));
    String showing = Cres.get().getString("elShowingOf");
    // The count 42 comes from initHistory. The first row is asserted as 1, although the index was
    // set to 5 before reinitializing, and zero rows give 0 to 0.
    assertEquals(asList(MessageFormat.format(showing, 1, 10, 42), MessageFormat.format(showing, 0, 0, 42)), asList(EventLogHelper.getShowingText(m, 10), EventLogHelper.getShowingText(m, 0)));
    
    // columns: 2 is the name, 7 the first additional field, 99 none
    m.setAdditionalShownFields(asList("value"));
    // LinkedHashMap keeps insertion order, and the sort records follow it.
    Map<Integer, Boolean> keys = new LinkedHashMap<Integer, Boolean>();
    keys.put(2, false);
    keys.put(99, true);
    keys.put(7, true);
    EventLogHelper.callSort(7, m, filter, null, keys);
    DataTable sort = calls.get("sortHistory");
    assertEquals(2, sort.getRecordCount());
    // Column 2 becomes the event field "name", descending. 99 matches no column and adds no
    // record. 7 becomes the additional field "value", sent as a table field and ascending.
    assertEquals(asList(7, "name", false, false, "value", true, true), asList(sort.rec().getInt("lc"), sort.rec().getString("field"), sort.rec().getBoolean("tablefield"), sort.rec().getBoolean("ascending"), sort.getRecord(1).getString("field"), sort.getRecord(1).getBoolean("tablefield"), sort.getRecord(1).getBoolean("ascending")));
    
    hs.setUseCustomEndTimePoint(false);
    // initHistory now reports the low-memory code, which reinitializeHistory turns into a
    // ContextException with its message.
    errorCode = EventsContextConstants.ERROR_LOW_MEMORY;
    try
    {
      EventLogHelper.reinitializeHistory(m, filter, null, 7);
      fail();
    }
    catch (ContextException ex)
    {
      assertEquals(Cres.get().getString("elErrLoadingHistoryLowMemory"), ex.getMessage());
    }
    // Without a custom end point, no end time is sent.
    assertNull(calls.get("initHistory").rec().getValue("to"));
  }
  
  @Test
  public void givesExportDataAndTexts()
  {
    Model m = new Model();
    // state is shown but has no display name, while value is given the name "Value".
    m.setAdditionalShownFields(asList("value", "state"));
    m.setAdditionalShownFieldNames(Collections.singletonMap("value", "Value"));
    m.setShowDataFieldNames(true);
    EventInfo a = info("dev.a", "alarm", 3, 7, 11L), b = info("dev.b", "off", 1, 8, 12L);
    // Only a's data format gets the selection text, so only a's state is shown as "On".
    a.getEvent().getData().getFormat().getField("state").setSelectionValues(Collections.singletonMap(1, "On"));
    DataTable export = EventLogHelper.getExportData(asList(a, b), m);
    DataRecord r = export.rec();
    // Five fixed e_ fields plus the two additional fields give seven columns; there is one record
    // per event.
    assertEquals(asList(2, 7, "Value"), asList(export.getRecordCount(), export.getFieldCount(), export.getFormat("value").getDescription()));
    // The data text joins name=value pairs and uses selection text; the additional columns hold
    // text as well.
    assertEquals(asList(new Date(0), "dev.a", "alarm", 3, "value=7, state=On", "7", "On"), asList(r.getValue("e_time"), r.getString("e_context"), r.getString("e_event"), r.getInt("e_level"), r.getString("e_data"), r.getString("value"), r.getString("state")));
    
    SimpleDateFormat f = new UserSettings().createDateFormatter("HH:mm", TimeZone.getTimeZone("UTC"));
    DataTable acks = new DataTable(Acknowledgement.FORMAT);
    acks.addRecord("bob", new Date(60000), "seen");
    acks.addRecord(null, new Date(120000), "ok");
    DataTable enrichments = new DataTable(Enrichment.FORMAT);
    enrichments.addRecord("k", "v", new Date(0), "ann");
    a.getEvent().setAcknowledgementsTable(acks);
    a.getEvent().setEnrichmentsTable(enrichments);
    // Each entry reads as text (time, author), with the author left out when null, and entries are
    // joined by ";  ". 60000 ms in UTC is 00:01.
    assertEquals("seen (00:01, bob);  ok (00:02)", EventLogHelper.getEventAcknowledgementsString(a.getEvent().getAcknowledgements(), f));
    // An enrichment reads as name=value (time, author).
    assertEquals("k=v (00:00, ann)", EventLogHelper.getEventEnrichmentsString(a.getEvent().getEnrichments(), f));
    
    DataTable data = table("<d><D> <s><I>", new Date(60000), 1);
    data.getFormat().getField("s").setSelectionValues(Collections.singletonMap(1, "On"));
    // A date is formatted with the formatter and a selected value gives its text; a table with no
    // records gives null.
    assertEquals(asList("00:01", "On", null), asList(EventLogHelper.getAdditionalFieldValue(data, "d", f), EventLogHelper.getAdditionalFieldValue(data, "s", f), EventLogHelper.getAdditionalFieldValue(table("<d><D>"), "d", f)));
    
    // Events match by id: another event with id 11 makes a a duplicate, while an event with a null
    // id matches nothing.
    assertEquals(asList(true, false), asList(EventLogHelper.checkEventDuplicate(asList(b, info("x", "y", 1, 0, 11L)), a), EventLogHelper.checkEventDuplicate(asList(a, b), info("x", "y", 1, 0, null))));
    // One record per event in list order, so record 1 is b's context, name and id.
    DataRecord ack = EventLogHelper.prepareForAcknowledgement(asList(a, b)).getRecord(1);
    assertEquals(asList("dev.b", "off", 12L), asList(ack.getString("e_context"), ack.getString("e_event"), ack.getValue("e_id")));
    // The filter's description "Alarms" is joined with "events".
    assertEquals("Alarms - events", EventLogHelper.createFilterDescription(filter));
  }
}
