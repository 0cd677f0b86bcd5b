// Stand-in for the server's JUnit 3 test base (the server the web service runs inside is not part of this code):
// starts the stand-in server in setUp (the web service too when the fixture asks) and stops it in tearDown.
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerCallerData;

import junit.framework.TestCase;

public abstract class ServerTestCase extends TestCase
{
  public enum SetupType
  {
    NORMAL
  }

  public static class Fixture
  {
    private boolean startWebServer;

    public boolean isStartWebServer()
    {
      return startWebServer;
    }

    public void setStartWebServer(boolean startWebServer)
    {
      this.startWebServer = startWebServer;
    }
  }

  private final Fixture fixture = new Fixture();
  private final CallerController caller = new DefaultCallerController(new ServerCallerData());

  /**
   * @param setupType NORMAL, the only setup: the server's initial contexts
   */
  protected ServerTestCase(SetupType setupType)
  {
  }

  public Fixture getFixture()
  {
    return fixture;
  }

  public CallerController getCaller()
  {
    return caller;
  }

  @Override
  protected void setUp() throws Exception
  {
    LinkServer.start(fixture.isStartWebServer());
  }

  @Override
  protected void tearDown() throws Exception
  {
    LinkServer.stop();
  }
}
