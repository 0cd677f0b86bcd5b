/*
 * Exposes server contexts to web-service clients. Each public method first authenticates the given
 * username and password through the root context's login function, which yields a fresh caller
 * controller used for every later lookup, read, write or call in that request. Each method then
 * resolves the named context and its variable or function, and converts between strings and
 * DataTables. Plain methods exchange URL-encoded native table encodings, XML methods exchange
 * URL-encoded XML built with one shared settings object, and StringArray methods build a table
 * from URL-decoded positional values in the target's format. Nothing is kept between calls apart
 * from those static settings.
 */
package com.renretec.aggregate.webservice;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.XMLEncodingSettings;
import com.renretec.aggregate.common.datatable.XMLHelper;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.ServerCallerData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.axis.AxisFault;

public class LinkServerWeb {

  /**
   * Shared by getXML, callXML and callByStringArray; set up once in the static block below, so all
   * XML responses are produced with the same settings.
   */
  private static final XMLEncodingSettings ENCODING_SETTINGS = new XMLEncodingSettings(true, null, false, null);
  
  static {
    // Runs once at class load, before any request can encode with these settings.
    ENCODING_SETTINGS.setAllFields(true);
  }
  
  /**
   * Creates a new caller controller on every request and sets its type to the web-service label
   * from the server resources. It passes the controller, with the credentials, to the root
   * context's login function, then returns it for all later accesses in the same request. Any
   * ContextException from login becomes an AxisFault with the same message and cause.
   */
  private CallerController login(String username, String password) throws AxisFault {
    DefaultCallerController callerController = new DefaultCallerController(new ServerCallerData());
    callerController.setType(Lsres.get().getString("mWebService"));
    try {
      Context rc = LinkServer.getContextManager().getRoot();
      rc.callFunction("login", callerController, new Object[]{username, password});
      return callerController;
    } catch (ContextException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Returns the value's native table encoding, URL-encoded as UTF-8 so it travels as a plain
   * string; set and call accept the same form. Only ContextException and
   * UnsupportedEncodingException are wrapped here, so other exceptions propagate as they are.
   */
  public String get(String username, String password, String context, String variable) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      // The fault message is the resource text with the requested path appended, so the client
      // sees which context failed.
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      DataTable value = con.getVariable(vd.getName(), callerController);
      return URLEncoder.encode(value.encode(), StringUtils.UTF8_CHARSET.name());
    } catch (ContextException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    } catch (UnsupportedEncodingException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Uses the same lookups as get, but encodes the value as XML through EncodingUtils, using the
   * caller, the context's manager and the shared settings. Every exception, runtime ones included,
   * is wrapped as an AxisFault.
   */
  public String getXML(String username, String password, String context, String variable) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      String encodedTable = EncodingUtils.encodeToXML(con.getVariable(vd.getName(), callerController), callerController, con.getContextManager(), ENCODING_SETTINGS);
      return URLEncoder.encode(encodedTable, StringUtils.UTF8_CHARSET.name());
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * The value must be a URL-encoded native table encoding, as returned by get. It is URL-decoded,
   * parsed by the DataTable constructor and passed to setVariable as the variable's new value.
   */
  public void set(String username, String password, String context, String variable, String value) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      DataTable valueTable = new DataTable(URLDecoder.decode(value, StringUtils.UTF8_CHARSET.name()));
      con.setVariable(vd.getName(), callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Builds the value from positional field values instead of an encoded table. No definition check
   * is done here because obtainVariableFormat does it, and the AxisFault it throws is caught by
   * the catch below and rewrapped with the same message.
   */
  public void setByStringArray(String username, String password, String context, String variable, String... values) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    try {
      TableFormat format = obtainVariableFormat(variable, callerController, con);
      DataTable valueTable = ContextUtils.constructTable(decodeParamsFromArray(values), format);
      con.setVariable(variable, callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }
  
  /**
   * Prefers the format declared in the variable definition. When the definition declares none, it
   * reads the current value and uses that table's format. A variable with neither a declared
   * format nor a current value therefore ends in a fault, and setByStringArray and setXML cannot
   * write it.
   */
  private TableFormat obtainVariableFormat(String variable, CallerController callerController, Context con) throws ContextException, AxisFault {
    VariableDefinition vd = con.getVariableDefinition(variable, callerController);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    TableFormat format;
    if (vd.getFormat() == null) {
      DataTable oldVal = con.getVariable(vd.getName(), callerController);
      if (oldVal == null) {
        throw new AxisFault("Unable to obtain DataTable format for variable: " + vd.getName());
      }
      format = oldVal.getFormat();
    } else {
      format = vd.getFormat();
    }
    return format;
  }

  /**
   * Parameters arrive as a URL-encoded native table encoding and the result goes back in the same
   * form. Only ContextException and UnsupportedEncodingException are wrapped, as in get.
   */
  public String call(String username, String password, String context, String function, String parameters) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    FunctionDefinition fd = con.getFunctionDefinition(function);
    if (fd == null) {
      throw new AxisFault(Cres.get().getString("conFuncNotAvail") + function);
    }
    try {
      DataTable paramTable = new DataTable(URLDecoder.decode(parameters, StringUtils.UTF8_CHARSET.name()));
      DataTable result = con.callFunction(fd.getName(), callerController, paramTable);
      return URLEncoder.encode(result.encode(), StringUtils.UTF8_CHARSET.name());
    } catch (ContextException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    } catch (UnsupportedEncodingException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Parses the XML parameters against the function's declared input format, calls the function and
   * returns its output as URL-encoded XML. testCallXML sends XML produced by
   * EncodingUtils.encodeToXML in exactly this way.
   */
  public String callXML(String username, String password, String context, String function, String parameters) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    FunctionDefinition fd = con.getFunctionDefinition(function);
    if (fd == null) {
      throw new AxisFault(Cres.get().getString("conFuncNotAvail") + function);
    }
    try {
      TableFormat inputFormat = fd.getInputFormat();
      // URL decoding happens before XML parsing because clients URL-encode the whole XML document.
      String decodedTable = URLDecoder.decode(parameters, StringUtils.UTF8_CHARSET.name());
      DataTable input = XMLHelper.decodeDataTableFromXML(decodedTable, StringUtils.UTF8_CHARSET.name(), inputFormat);
      DataTable output = con.callFunction(fd.getName(), callerController, input);
      String encodedTable = EncodingUtils.encodeToXML(output, callerController, con.getContextManager(), ENCODING_SETTINGS);
      return URLEncoder.encode(encodedTable, StringUtils.UTF8_CHARSET.name());
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Call context function.
   * 
   * @param username
   * @param password
   * @param context
   * @param function
   * @param values array format ( {param1, param2, param3,..} ), for example {"elasticity", "linear"}, {"200", "red", "#00ff00"}, {"0", "8", "16"}. Each value is URL-decoded, so values containing % or & symbols must be URL-encoded with UTF-8 on the client side.
   * @return URL-encoded XML of the function output
   * @throws AxisFault
   */
  public String callByStringArray(String username, String password, String context, String function, String... values) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    FunctionDefinition fd = con.getFunctionDefinition(function);
    if (fd == null) {
      throw new AxisFault(Cres.get().getString("conFuncNotAvail") + function);
    }
    try {
      // Values map to input fields by position. For example, {"0", "8", "16"} gives constructTable
      // three strings to place, in order, into the fields of the function's input format.
      List<String> params = decodeParamsFromArray(values);
      DataTable result = con.callFunction(fd.getName(), callerController, ContextUtils.constructTable(params, fd.getInputFormat()));
      String encodedTable = EncodingUtils.encodeToXML(result, callerController, con.getContextManager(), ENCODING_SETTINGS);
      return URLEncoder.encode(encodedTable, StringUtils.UTF8_CHARSET.name());
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Keeps the order and count of the values. Each non-null entry is URL-decoded as UTF-8, and null
   * entries stay null so a field can be sent without a value. Example: {"a%26b", "x+y", null}
   * becomes ["a&b", "x y", null], because URLDecoder turns + into a space.
   */
  private List<String> decodeParamsFromArray(String... values) throws UnsupportedEncodingException {
    List<String> params = new LinkedList<String>();
    for (String val : values) {
      if (val != null) {
        val = URLDecoder.decode(val, StringUtils.UTF8_CHARSET.name());
      }
      params.add(val);
    }
    return params;
  }
  
  /**
   * The XML is decoded against the format from obtainVariableFormat, so the document must match
   * the variable's declared layout or, if there is none, its current one.
   */
  public void setXML(String username, String password, String context, String variable, String value) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    try {
      TableFormat format = obtainVariableFormat(variable, callerController, con);
      DataTable valueTable = XMLHelper.decodeDataTableFromXML(URLDecoder.decode(value, StringUtils.UTF8_CHARSET.name()), StringUtils.UTF8_CHARSET.name(), format);
      con.setVariable(variable, callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Appends records instead of replacing the value. It reads the current value, builds a table
   * from the decoded values in that value's format, adds each built record to the current table
   * and writes the enlarged table back. In testAddRecord, two date strings sent to triggersView
   * raise the record count by exactly one.
   */
  public void addRecordByStringArray(String username, String password, String context, String variable, String... values) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable, callerController);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      // The current value supplies both the format and the records that are kept. If the value is
      // null, the resulting exception is caught below and sent as an AxisFault.
      DataTable baseValue = con.getVariable(variable, callerController);
      DataTable table = ContextUtils.constructTable(decodeParamsFromArray(values), baseValue.getFormat());
      for (DataRecord rec : table.getRecords()) {
        baseValue.addRecord(rec);
      }
      con.setVariable(variable, callerController, baseValue);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }
  
  /**
   * Changes one cell and writes the table back. The row is zero-based and the field must exist in
   * that record's format. The AxisFaults thrown inside the try are caught by the catch below and
   * rewrapped with the same message.
   */
  public void setVariableField(String username, String password, String context, String variable, int row, String field, String value) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = LinkServer.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable, callerController);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      
      DataTable valueTable = con.getVariable(variable, callerController);
      // Example: with one record, row 0 passes and row 1 fails, since 1 <= 1.
      if(valueTable.getRecordCount() <= row)
        throw new AxisFault(MessageFormat.format(Cres.get().getString("dtRecordNotAvail"), row));
      
      DataRecord record = valueTable.getRecord(row);
      if(!record.getFormat().hasField(field))
        throw new AxisFault(MessageFormat.format(Cres.get().getString("dtFieldNotFound"), field));

      // A null value skips decoding and is stored as null; testSetField uses this to clear the
      // last name.
      if(value != null)
        value = URLDecoder.decode(value, StringUtils.UTF8_CHARSET.name());
      
      record.setValue(field, value);
      // Writes back the table read above, which now holds the changed cell.
      con.setVariable(vd.getName(), callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }
}
