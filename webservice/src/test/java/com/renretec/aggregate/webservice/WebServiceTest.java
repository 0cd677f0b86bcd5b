package com.renretec.aggregate.webservice;

import static org.junit.Assert.*;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.linkserver.LinkServer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.apache.axis.AxisProperties;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebServiceTest {

  private static final String URL = "https://localhost:8443/ws/services/LinkServerWeb";
  private static final String USER = "users.admin";

  @BeforeClass
  public static void startServer() throws Exception {
    LinkServer.start(true);
    AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    LinkServer.stop();
  }

  /**
   * Every operation takes the user name and password as its first two parameters. For example,
   * soap("get", "admin", USER, "childInfo") sends ("admin", "admin", "users.admin", "childInfo").
   */
  private static Object soap(String op, String pass, Object... args) throws Exception {
    Call call = (Call) new Service().createCall();
    call.setTargetEndpointAddress(new java.net.URL(URL));
    call.setOperationName(new QName("http://soapinterop.org/", op));
    Object[] all = new Object[args.length + 2];
    all[0] = "admin";
    all[1] = pass;
    System.arraycopy(args, 0, all, 2, args.length);
    return call.invoke(all);
  }

  /**
   * Form encoding, so a space becomes '+' and '+' becomes %2B. Encoded table arguments are sent
   * this way, and replies are URL-decoded before parsing (as in childInfo below).
   */
  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static DataTable childInfo() throws Exception {
    return new DataTable(URLDecoder.decode((String) soap("get", "admin", USER, "childInfo"), StandardCharsets.UTF_8));
  }

  /**
   * fail() throws AssertionError, which is not an Exception, so a call that succeeds is not
   * swallowed by the catch.
   */
  private static void assertFault(String expected, String op, String pass, Object... args) {
    try {
      soap(op, pass, args);
      fail(op + " should fail with " + expected);
    } catch (Exception ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains(expected));
    }
  }

  @Test
  public void operationsWithoutClientMethodsAndErrorsOverSoap() throws Exception {
    DataTable info = childInfo();
    assertEquals("admin", info.rec().getString("name"));
    // Quote, ampersand, angle brackets and percent are special in XML and URL encoding. The value
    // must survive encode, URL encoding, SOAP and the server's decoding unchanged.
    info.rec().setValue("lastname", "O'Brien & <Sons> 100%");
    soap("set", "admin", USER, "childInfo", enc(info.encode()));
    assertEquals("O'Brien & <Sons> 100%", childInfo().rec().getString("lastname"));

    // The query table takes its format from the root's executeQuery input, with one record holding
    // the query string. It is sent to context path "", the root. The mask users.* matches
    // users.admin, so the first result record is the admin's childInfo.
    DataTable query = new DataTable(LinkServer.getContextManager().getRoot().getFunctionDefinition("executeQuery").getInputFormat());
    query.addRecord("SELECT * FROM users.*:childInfo");
    String res = (String) soap("call", "admin", "", "executeQuery", enc(query.encode()));
    assertEquals("O'Brien & <Sons> 100%", new DataTable(URLDecoder.decode(res, StandardCharsets.UTF_8)).rec().getString("lastname"));

    assertFault("Wrong user name or password", "get", "wrong", USER, "childInfo");
    assertFault("Context not available: users.nobody", "getXML", "admin", "users.nobody", "childInfo");
    assertFault("Variable not available: nothing", "setXML", "admin", USER, "nothing", enc("<dataTable/>"));
    assertFault("Function not available: nothing", "callByStringArray", "admin", "", "nothing", new String[]{"x"});
    // childInfo holds exactly one record (index 0), so index 1 is out of range.
    assertFault("Record not available: 1", "setVariableField", "admin", USER, "childInfo", 1, "lastname", "x");
    assertFault("Field not found: nothing", "setVariableField", "admin", USER, "childInfo", 0, "nothing", "x");
    assertFault("'<' expected", "call", "admin", "", "executeQuery", "not a table");
  }

  @Test
  public void clientCallsDecodeTheReplies() throws Exception {
    WebServiceClient client = new WebServiceClient(URL, "admin", "admin");
    // enc("Lee+%") sends "Lee%2B%25". The value reads back as "Lee+%", so it is decoded exactly
    // once on the way in.
    client.setByStringArray(USER, "childInfo", "admin", "Ann", enc("Lee+%"));
    assertEquals("Lee+%", client.getVariable(USER, "childInfo").rec().getString("lastname"));
    client.setVariableField(USER, "childInfo", 0, "firstname", enc("Bo"));
    DataTable info = client.getVariable(USER, "childInfo");
    assertEquals("Bo", info.rec().getString("firstname"));
    // lastname is nullable. This checks that a null survives the XML form and comes back as null
    // through executeQuery.
    info.rec().setValue("lastname", null);
    client.setXML(USER, "childInfo", enc(EncodingUtils.encodeToXML(info, null, null)));
    assertNull(client.callByStringArray("", "executeQuery", "SELECT * FROM users.*:childInfo").rec().getString("lastname"));

    client.callXML("users.admin.widgets", "create", enc("<dataTable><record><field name=\"name\">w1</field></record></dataTable>"));
    // The new widget is checked in the server's context tree directly rather than through the
    // service.
    assertNotNull(LinkServer.getContextManager().get("users.admin.widgets.w1"));
    int before = client.getVariable("shifts.first", "exceptions").getRecordCount();
    // A null description and the string "true" for working are passed. The check is only that the
    // record count grows by one.
    client.addRecordByStringArray("shifts.first", "exceptions", "2011-02-11 00:00:00.000", null, "true");
    assertEquals(before + 1, client.getVariable("shifts.first", "exceptions").getRecordCount());
    try {
      client.getVariable("users.nobody", "childInfo");
      fail();
    } catch (Exception ex) {
      assertTrue(ex.getMessage().startsWith("Context not available"));
    }
  }

  @Test
  public void exceptionsSetterAddsOneRecordPerRun() throws Exception {
    // Read in-process before and after. Each ExceptionsSetter run adds exactly one record, so the
    // last one is at index before + 1.
    int before = LinkServer.getContextManager().get("shifts.first").getVariable("exceptions").getRecordCount();
    ExceptionsSetter.main(new String[0]);
    ExceptionsSetter.main(new String[0]);
    DataTable exceptions = LinkServer.getContextManager().get("shifts.first").getVariable("exceptions");
    assertEquals(before + 2, exceptions.getRecordCount());
    assertNull(exceptions.getRecord(before + 1).getString("description"));
    assertEquals(Boolean.FALSE, exceptions.getRecord(before + 1).getBoolean("working"));
  }
}
