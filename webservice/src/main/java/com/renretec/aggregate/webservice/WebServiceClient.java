/*
 * Calls remote SOAP operations through Apache Axis, where each public method builds a fresh Call
 * against the configured endpoint and passes the stored user and password as the first two
 * arguments. getVariable, callXML and callByStringArray expect a URL-encoded XML string back,
 * which is decoded as UTF-8 and parsed into a DataTable. The set and add methods discard the
 * reply. Every failure is rethrown as a plain Exception that keeps the original message and cause.
 */
package com.renretec.aggregate.webservice;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.XMLHelper;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class WebServiceClient
{
  
  // Namespace of the SOAP operations
  private static final String ADDRESS = "http://soapinterop.org/";
  /**
   * Parsed into a URL on every call, so a malformed address surfaces only when an operation runs,
   * as a wrapped exception.
   */
  private final String serverAddress;
  private final String user;
  private final String password;
  
  /**
   * Created once and shared; each operation asks it for a new Call, so no endpoint or operation
   * setting carries over between requests.
   */
  private final Service service;
  
  public WebServiceClient(String serverAddress, String user, String password)
  {
    this.serverAddress = serverAddress;
    this.user = user;
    this.password = password;
    
    this.service = new Service();
  }
  
  public DataTable getVariable(String context, String variable) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "getXML"));
      // Argument order must match the remote operation's parameter list: credentials first, then
      // context and variable; the reply is cast to String.
      String res = (String) call.invoke(new Object[]{user, password, context, variable}); 
      // Reverses URL encoding, e.g. "a+b%3C" becomes "a b<"; a '%' not followed by two hex digits
      // makes the decoder throw.
      String sres = URLDecoder.decode(res, StringUtils.UTF8_CHARSET.name());
      // The decoded text is turned back into UTF-8 bytes because the XML decoder reads from a
      // stream.
      return XMLHelper.decodeDataTableFromXML(new ByteArrayInputStream(sres.getBytes(StringUtils.UTF8_CHARSET.name())), null);
    }
    catch (Exception ex)
    {
      // The rethrown exception's message is whatever the original carried, which may be null; the
      // cause keeps the full stack trace.
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public DataTable callXML(String context, String function, String xml) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "callXML"));
      String res = (String) call.invoke(new Object[]{user, password, context, function, xml});
      String sres = URLDecoder.decode(res, StringUtils.UTF8_CHARSET.name());
      return XMLHelper.decodeDataTableFromXML(new ByteArrayInputStream(sres.getBytes(StringUtils.UTF8_CHARSET.name())), null);
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public DataTable callByStringArray(String context, String function, String... values) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "callByStringArray"));
      // The varargs array travels as a single argument, so calling with no values sends an empty
      // array rather than omitting the parameter.
      String res = (String) call.invoke(new Object[]{user, password, context, function, values});
      String sres = URLDecoder.decode(res, StringUtils.UTF8_CHARSET.name());
      return XMLHelper.decodeDataTableFromXML(new ByteArrayInputStream(sres.getBytes(StringUtils.UTF8_CHARSET.name())), null);
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void setByStringArray(String context, String variable, String... values) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "setByStringArray"));
      // The reply is ignored; success is signalled only by the absence of an exception.
      call.invoke(new Object[]{user, password, context, variable, values}); 
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void setXML(String context, String variable, String xml) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "setXML"));
      call.invoke(new Object[]{user, password, context, variable, xml}); 
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void setVariableField(String context, String variable, int row, String field, String value) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "setVariableField"));
      // row is autoboxed to Integer to fit the Object argument array.
      call.invoke(new Object[]{user, password, context, variable, row, field, value}); 
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void addRecordByStringArray(String context, String variable, String... values) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new QName(ADDRESS, "addRecordByStringArray"));
      // Same call shape as setByStringArray, differing only in the operation name sent to the
      // server.
      call.invoke(new Object[]{user, password, context, variable, values});
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
}
