// Stand-in for the server's client port (the server the web service runs inside is not part of this code): serves
// the line protocol of RemoteServerController (see its class comment) on localhost.
package com.renretec.linkserver;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.linkserver.context.ServerCallerData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class ClientPort
{
  private final ServerSocket serverSocket;
  private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
  private final Thread acceptor;

  ClientPort(String host, int port) throws IOException
  {
    serverSocket = new ServerSocket();
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
    acceptor = new Thread(this::accept, "ClientPort-" + port);
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /**
   * Closes the port and its connections; returns when the port is free again (the socket is only
   * released once the acceptor thread has left accept).
   */
  void close() throws IOException, InterruptedException
  {
    serverSocket.close();
    acceptor.join(5000);
    for (Socket s : connections)
    {
      s.close();
    }
  }

  private void accept()
  {
    try
    {
      while (true)
      {
        final Socket s = serverSocket.accept();
        connections.add(s);
        Thread t = new Thread(() -> serve(s), "ClientConnection");
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException ex)
    {
      // closed
    }
  }

  private void serve(Socket s)
  {
    DefaultCallerController caller = new DefaultCallerController(new ServerCallerData());
    boolean loggedIn = false;
    try (Socket socket = s;
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        String reply;
        try
        {
          List<String> req = RemoteServerController.decodeLine(line);
          String command = req.get(0);
          if (command.equals("login"))
          {
            LinkServer.getContextManager().getRoot().callFunction("login", caller, req.get(1), req.get(2));
            loggedIn = true;
            reply = RemoteServerController.encodeLine("OK");
          }
          else if (!loggedIn)
          {
            throw new ContextException("Not logged in");
          }
          else
          {
            reply = RemoteServerController.encodeLine("OK", perform(caller, req));
          }
        }
        catch (ContextException | RuntimeException ex)
        {
          reply = RemoteServerController.encodeLine("ERR", String.valueOf(ex.getMessage()));
        }
        out.write(reply + "\n");
        out.flush();
      }
    }
    catch (IOException ex)
    {
      // connection closed
    }
    finally
    {
      connections.remove(s);
    }
  }

  private String perform(DefaultCallerController caller, List<String> req) throws ContextException
  {
    Context con = LinkServer.getContextManager().get(req.get(1), caller);
    if (con == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + req.get(1));
    }
    DataTable result;
    switch (req.get(0))
    {
      case "exists":
        return null;
      case "get":
        result = con.getVariable(req.get(2), caller);
        break;
      case "set":
        con.setVariable(req.get(2), caller, new DataTable(req.get(3)));
        return null;
      case "call":
        result = con.callFunction(req.get(2), caller, new DataTable(req.get(3)));
        break;
      case "list":
        result = new DataTable(RemoteServerController.LIST_FORMAT);
        for (Context child : con.getChildren())
        {
          result.addRecord("c", child.getName(), "");
        }
        for (VariableDefinition v : ((AbstractContext) con).getVariableDefinitions())
        {
          result.addRecord("v", v.getName(), v.getFormat().getFields().stream().map(FieldFormat::getName).collect(Collectors.joining(",")));
        }
        for (FunctionDefinition f : ((AbstractContext) con).getFunctionDefinitions())
        {
          result.addRecord("f", f.getName(), "");
        }
        for (EventDefinition e : ((AbstractContext) con).getEventDefinitions())
        {
          result.addRecord("e", e.getName(), "");
        }
        break;
      case "callv":
        result = con.callFunction(req.get(2), caller, req.subList(3, req.size()).toArray());
        break;
      default:
        throw new ContextException("Unknown command: " + req.get(0));
    }
    return result != null ? result.encode() : null;
  }
}
