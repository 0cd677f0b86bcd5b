/*
 * Runs AggreGateVersionChecker.check both against a local download server and with no server
 * running. Before each test the default locale is switched to xx so the test resource bundle
 * supplies the download address; after each test the saved locale is put back.
 */
package com.renretec.aggregate.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renretec.downloads.DownloadServer;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AggreGateVersionCheckerTest
{
  private Locale saved;

  @Before
  public void pointAtStandIn()
  {
    // cres_xx.properties (test resources) sends urlDownloads to localhost:18090
    saved = Locale.getDefault();
    Locale.setDefault(new Locale("xx"));
  }

  @After
  public void restore()
  {
    Locale.setDefault(saved);
  }

  @Test
  public void checkReturnsNewestVersionFromServer() throws Exception
  {
    DownloadServer server = new DownloadServer(18090, "5.61.21");
    try
    {
      // The served version 5.61.21 comes back as the number 56121.
      assertEquals(Integer.valueOf(56121), AggreGateVersionChecker.check("demo", false, null, true));
    } finally
    {
      // Stopping the server in finally frees the port even when the assertion fails, so the other
      // test finds no server.
      server.stop();
    }
  }

  @Test
  public void checkWithoutServerGivesNull()
  {
    assertNull(AggreGateVersionChecker.check("demo", false, 56121, false));
  }
}
