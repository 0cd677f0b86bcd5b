package com.renretec.aggregate.webservice;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.axis.AxisProperties;

/**
 * Adds a record to the exceptions variable of the first shift through the web service.
 */
public class ExceptionsSetter {

  private static WebServiceClient client;

  public static void main(String[] args) throws Exception {
    AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
    String endPoint = "https://localhost:8443/ws/services/LinkServerWeb";
    client = new WebServiceClient(endPoint, "admin", "admin");

    // Setting exceptions array
    Calendar cal = new GregorianCalendar();
    cal.set(2011, 1, 11);
    String date = TestWebServices.DATE_TO_STRING_CONVERTER.valueToString(cal.getTime());
    client.addRecordByStringArray("shifts.first", "exceptions", date, null, "false");
  }
}
