package com.renretec.aggregate.webservice;

/**
 * Runs TestWebServices (a JUnit 3 test kept under src/main/java) in the test phase.
 */
public class TestWebServicesRun extends TestWebServices {

  public TestWebServicesRun() throws Exception {
    super();
  }
}
