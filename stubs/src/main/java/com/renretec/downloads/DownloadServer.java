// Stand-in for the vendor's download server that AggreGateVersionChecker asks for the newest
// version: answers GET <prefix>version?product=..&version=..&first=.. on localhost with the
// AggreGateInfo XML of the version it was started with.
package com.renretec.downloads;

import com.renretec.aggregate.common.util.AggreGateInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DownloadServer
{
  private final HttpServer server;

  public DownloadServer(int port, String version) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    final byte[] answer = AggreGateInfo.XSTREAM.toXML(new AggreGateInfo(version)).getBytes(StandardCharsets.UTF_8);
    server.createContext("/version", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(answer);
      }
    });
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  /** Arguments: port, newest version (e.g. 18090 5.61.21). */
  public static void main(String[] args) throws IOException
  {
    new DownloadServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("Download server on http://localhost:" + args[0] + "/ answering version " + args[1]);
  }
}
