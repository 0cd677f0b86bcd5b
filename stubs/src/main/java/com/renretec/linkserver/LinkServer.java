// Stand-in for the server that the web service runs inside (not part of this code): it holds the contexts the
// web service, ExceptionsSetter and TestWebServices use (see ServerContexts), serves LinkServerWeb over SOAP at
// https://localhost:8443/ws/services/LinkServerWeb (Jetty 9.4 + AxisServlet, deployed by WEB-INF/server-config.wsdd,
// self-signed keystore.p12) and the client protocol of RemoteServerController on localhost:6460 (ClientPort).
package com.renretec.linkserver;

import com.renretec.aggregate.common.context.ContextManager;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class LinkServer
{
  public static final String HOST = "localhost";
  public static final int WEB_PORT = 8443;
  public static final int CLIENT_PORT = 6460;

  private static ContextManager contextManager;
  private static Server web;
  private static ClientPort clientPort;

  public static void main(String[] args) throws Exception
  {
    start(true);
    System.out.println("Server started: https://" + HOST + ":" + WEB_PORT + "/ws/services/LinkServerWeb, client port " + CLIENT_PORT);
  }

  public static ContextManager getContextManager()
  {
    return contextManager;
  }

  /**
   * Builds the contexts and opens the client port, and the web server if asked; does nothing that is already running.
   */
  public static synchronized void start(boolean startWebServer) throws Exception
  {
    if (contextManager == null)
    {
      contextManager = ServerContexts.createContextManager();
    }
    if (clientPort == null)
    {
      clientPort = new ClientPort(HOST, CLIENT_PORT);
    }
    if (startWebServer && web == null)
    {
      Server server = new Server();
      SslContextFactory.Server ssl = new SslContextFactory.Server();
      ssl.setKeyStorePath(LinkServer.class.getResource("keystore.p12").toExternalForm());
      ssl.setKeyStorePassword("changeit");
      ssl.setKeyStoreType("PKCS12");
      ServerConnector https = new ServerConnector(server, ssl);
      https.setHost(HOST);
      https.setPort(WEB_PORT);
      server.addConnector(https);
      ServletContextHandler handler = new ServletContextHandler();
      handler.setContextPath("/ws");
      handler.setBaseResource(Resource.newResource(LinkServer.class.getResource("web")));
      handler.addServlet(new ServletHolder(new AxisServlet()), "/services/*");
      server.setHandler(handler);
      server.start();
      web = server;
    }
  }

  /**
   * Closes the ports and drops the contexts, so that the next start begins from the initial data.
   */
  public static synchronized void stop() throws Exception
  {
    if (web != null)
    {
      web.stop();
      web = null;
    }
    if (clientPort != null)
    {
      clientPort.close();
      clientPort = null;
    }
    contextManager = null;
  }
}
