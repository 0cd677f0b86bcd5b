/*
 * Integration tests that drive LinkServerWeb through WebServiceClient over HTTPS and check the
 * results through a second, direct protocol connection to the same server. setUp opens both
 * connections as the admin account and saves the user's childInfo last name. Each test writes
 * through the service and reads the result back directly. tearDown deletes the query, job and
 * widget the tests may create, and restores the saved last name.
 */
package com.renretec.aggregate.webservice;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.aggregate.common.datatable.field.DateFieldFormat;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.query.Query;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.axis.AxisProperties;

public class TestWebServices extends ServerTestCase {

  private static final String USERNAME = "admin";
  private static final String PASSWORD = "admin";

  private static final String TEST_QUERY_NAME = "testQuery";
  private static final String TEST_WIDGET_NAME = "testWidget";
  /**
   * Holds characters that are reserved in URLs and in encodings, so the tests check that the URL
   * encoding on the client and the decoding on the server preserve them.
   */
  private static final String TEST_LASTNAME = "Jones #$&%;'|\\";

  private static final String JOB_NAME = "testJob";

  private RemoteServerController rlc;
  private ContextManager cm;
  private Context userContext;
  /**
   * Captured in setUp and written back in tearDown, so a last name changed by one test does not
   * carry over into the next.
   */
  private String savedLastName;

  private WebServiceClient client;
  /**
   * ExceptionsSetter formats its date with this same converter, so both programs send dates in the
   * same text form.
   */
  public static final DateFieldFormat DATE_TO_STRING_CONVERTER = new DateFieldFormat("valueToStringMethodIsNotStatic");


  public TestWebServices() throws Exception {
    super(SetupType.NORMAL);
    // The web server must be started by the fixture, or the endpoint created in setUp would have
    // nothing to connect to.
    getFixture().setStartWebServer(true);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Set before the client is created, so the HTTPS connection to the local endpoint uses this
    // socket factory.
    AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
    String endPoint = "https://localhost:8443/ws/services/LinkServerWeb";
    client = new WebServiceClient(endPoint, USERNAME, PASSWORD);

    // The direct connection, on the server's own protocol port, is used to check what the web
    // service did without going through it.
    RemoteServer rls = new RemoteServer("localhost", 6460, USERNAME, PASSWORD);
    rlc = new RemoteServerController(rls, true);
    rlc.connect();
    rlc.login();

    cm = rlc.getContextManager();
    userContext = cm.get(ContextUtils.userContextName(USERNAME));
    DataTable directVal = userContext.getVariable("childInfo");
    savedLastName = directVal.rec().getString("lastname");
  }

  /**
   * Test of get method, of class LinkServerWeb.
   * 
   * @throws java.lang.Exception
   */
  public void testGetVariable() throws Exception {
    // The result is compared by its name field against a direct read of the same variable.
    DataTable receivedDt = client.getVariable(ContextUtils.userContextName(USERNAME), "childInfo");

    DataTable directVal = userContext.getVariable("childInfo", getCaller());
    assertEquals(directVal.rec().getValue("name"), receivedDt.rec().getValue("name"));
  }

  /**
   * Test of callXML method, of class LinkServerWeb
   * 
   * @throws java.lang.Exception
   */
  public void testCallXML() throws Exception {
    DataTable dt = new DataTable(Query.FORMAT);
    DataRecord rec = dt.addRecord();
    rec.setValue("name", TEST_QUERY_NAME);
    rec.setValue("description", TEST_QUERY_NAME);

    String st = EncodingUtils.encodeToXML(dt, null, null);

    // The XML is URL-encoded here because callXML URL-decodes its parameters before parsing them.
    client.callXML(ContextUtils.queriesContextName(USERNAME), "create", URLEncoder.encode(st, StringUtils.UTF8_CHARSET.name()));

    Context query = cm.get(ContextUtils.queryContextName(USERNAME, TEST_QUERY_NAME), getCaller());
    assertNotNull(query);
  }

  /**
   * Simply run function {@code create} in namespace widgets
   * @throws java.lang.Exception
   */
  public void testCallByStringArray() throws Exception {
    client.callByStringArray(ContextUtils.widgetsContextName(USERNAME), "create", TEST_WIDGET_NAME, TEST_WIDGET_NAME);

    Context widget = cm.get(ContextUtils.widgetContextName(USERNAME, TEST_WIDGET_NAME), getCaller());
    assertNotNull(widget);
  }

  public void testCallByStringArrayQuery() throws Exception {
    String query = "SELECT * FROM users.*:childInfo";
    // Passes an empty context path. The test expects a result with at least one record and more
    // than ten fields.
    DataTable res = client.callByStringArray("", "executeQuery", query);
    assertTrue(res.getRecordCount() >= 1);
    assertTrue(res.getFieldCount() > 10);
  }

  public void testSetByStringArray() throws Exception {
    DataTable directVal = userContext.getVariable("childInfo", getCaller());
    String firstName = directVal.rec().getString("firstname");
    String lastName = directVal.rec().getString("lastname");

    // Appending to any existing last name makes the new value differ from the stored one, so a
    // passing assertion shows that the write took effect.
    if (lastName == null) {
      lastName = TEST_LASTNAME;
    } else {
      lastName += "-" + TEST_LASTNAME;
    }

    // Only the last name is URL-encoded because it holds reserved characters. The other values are
    // sent raw, so the server's decoding leaves them unchanged only if they contain no % or +.
    client.setByStringArray(ContextUtils.userContextName(USERNAME), "childInfo", USERNAME, firstName, URLEncoder.encode(lastName, StringUtils.UTF8_CHARSET.name()));

    directVal = userContext.getVariable("childInfo", getCaller());
    assertEquals(lastName, directVal.rec().getString("lastname"));
  }

  public void testSetXML() throws Exception {
    DataTable value = userContext.getVariable("childInfo", getCaller());
    String lastName = value.rec().getString("lastname");

    if (lastName == null) {
      lastName = TEST_LASTNAME;
    } else {
      lastName += "-" + TEST_LASTNAME;
    }

    value.rec().setValue("lastname", lastName);
    String xml = EncodingUtils.encodeToXML(value, null, null);
    client.setXML(ContextUtils.userContextName(USERNAME), "childInfo", URLEncoder.encode(xml, StringUtils.UTF8_CHARSET.name()));

    DataTable directVal = userContext.getVariable("childInfo", getCaller());
    assertEquals(directVal.rec().getString("lastname"), lastName);
  }

  public void testAddRecord() throws Exception {
    // The job name goes through the same URL decoding on the server as any other value, so it is
    // encoded here.
    client.callByStringArray(ContextUtils.jobsContextName(USERNAME), "create", URLEncoder.encode(JOB_NAME, StringUtils.UTF8_CHARSET.name()));
    String date = DATE_TO_STRING_CONVERTER.valueToString(new Date());
    DataTable prevTriggers = client.getVariable(ContextUtils.jobContextName(USERNAME, JOB_NAME), "triggersView");
    client.addRecordByStringArray(ContextUtils.jobContextName(USERNAME, JOB_NAME), "triggersView", date, date);

    DataTable receivedDt = client.getVariable(ContextUtils.jobContextName(USERNAME, JOB_NAME), "triggersView");
    // Exactly one record is expected to be appended for the two date values.
    assertEquals(prevTriggers.getRecordCount() + 1, receivedDt.getRecordCount());
  }

  public void testSetField() throws Exception {
    DataTable value = userContext.getVariable("childInfo", getCaller());
    String lastName = value.rec().getString("lastname");

    if (lastName == null) {
      lastName = TEST_LASTNAME;
    } else {
      lastName += "-" + TEST_LASTNAME;
    }

    // Row 0 is the first and, for childInfo here, the record read through rec().
    client.setVariableField(ContextUtils.userContextName(USERNAME), "childInfo", 0, "lastname",
        URLEncoder.encode(lastName, StringUtils.UTF8_CHARSET.name()));

    DataTable directVal = userContext.getVariable("childInfo", getCaller());
    assertEquals(directVal.rec().getString("lastname"), lastName);

    // Null is sent unencoded; the server skips decoding and stores null, which the next assertion
    // checks.
    client.setVariableField(ContextUtils.userContextName(USERNAME), "childInfo", 0, "lastname", null);

    DataTable anotherTimeData = userContext.getVariable("childInfo", getCaller());
    assertEquals(anotherTimeData.rec().getString("lastname"), null);

  }

  @Override
  protected void tearDown() throws Exception {
    // Each delete is attempted whether or not the test ran the matching create; it runs only when
    // the container context exists.
    Context queries = cm.get(ContextUtils.queriesContextName(USERNAME));
    if (queries != null) {
      queries.callFunction("delete", getCaller(), new Object[]{TEST_QUERY_NAME});
    }
    Context jobs = cm.get(ContextUtils.jobsContextName(USERNAME));
    if (jobs != null) {
      jobs.callFunction("delete", getCaller(), new Object[]{JOB_NAME});
    }

    Context widgets = cm.get(ContextUtils.widgetsContextName(USERNAME));
    if (widgets != null) {
      widgets.callFunction("delete", getCaller(), new Object[]{TEST_WIDGET_NAME});
    }

    // Restores the last name saved in setUp, undoing the changes made by testSetByStringArray,
    // testSetXML and testSetField.
    DataTable directVal = userContext.getVariable("childInfo");
    directVal.rec().setValue("lastname", savedLastName);
    userContext.setVariable("childInfo", getCaller(), directVal);
    // Closes the direct connection opened in setUp; the null check covers the case where setUp
    // failed before creating the controller.
    if (rlc != null) {
      rlc.disconnect();
    }
  }
}
