package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of a server's client port: {@link #connect()}, {@link #login()}, then
 * {@link #getContextManager()} hands out proxies of the server's contexts whose getVariable,
 * setVariable and callFunction run on the server (as the logged-in user; the caller controller
 * passed to a proxy is not sent).
 * <p>
 * Protocol: one request line, then one reply line, over TCP in UTF-8. A line is tokens separated by
 * single spaces; each token is URL-encoded (UTF-8), and a null token is {@code ~}. A table is the
 * token of its {@link DataTable#encode()} text.
 *
 * <pre>
 * login  user password              -> OK                 refused: ERR message
 * exists context                    -> OK                 (ERR if there is no such context)
 * get    context variable           -> OK table
 * set    context variable table     -> OK
 * call   context function table     -> OK table           (the table is the input)
 * callv  context function value...  -> OK table           (the values fill the input's fields in order)
 * list   context                    -> OK table           (of LIST_FORMAT)
 * </pre>
 *
 * Any failure, or a request other than login before a successful login, gives {@code ERR message}.
 */
public class RemoteServerController
{
    private static final String NULL = "~";

    /**
     * A context's children (kind "c"), variables ("v", fields: their field names joined by ","),
     * functions ("f") and events ("e").
     */
    public static final TableFormat LIST_FORMAT = new TableFormat(0, Integer.MAX_VALUE);

    static
    {
        LIST_FORMAT.addField(FieldFormat.create("<kind><S>"));
        LIST_FORMAT.addField(FieldFormat.create("<name><S>"));
        LIST_FORMAT.addField(FieldFormat.create("<fields><S>"));
    }

    private final RemoteServer server;
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    private final ContextManager contextManager = new ContextManager()
    {
        @Override
        public Context get(String path, CallerController caller)
        {
            try
            {
                request("exists", path);
                return new RemoteContext(path);
            }
            catch (ContextException ex)
            {
                return null;
            }
        }

        @Override
        public Context get(String path)
        {
            return get(path, null);
        }

        @Override
        public Context getRoot()
        {
            return get("");
        }

        @Override
        public CallerController getCallerController()
        {
            return null;
        }
    };

    /**
     * @param useEvents kept for the callers; this protocol carries no events
     */
    public RemoteServerController(RemoteServer server, boolean useEvents)
    {
        this.server = server;
    }

    public void connect() throws IOException
    {
        socket = new Socket(server.getHost(), server.getPort());
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * @throws ContextException if the server refuses the user or the connection fails
     */
    public void login() throws ContextException
    {
        request("login", server.getUsername(), server.getPassword());
    }

    public ContextManager getContextManager()
    {
        return contextManager;
    }

    public DataTable list(String context) throws ContextException
    {
        return table(request("list", context));
    }

    public void disconnect() throws IOException
    {
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    /**
     * Sends one request and gives the reply's token (null if none).
     */
    private synchronized String request(String... tokens) throws ContextException
    {
        if (socket == null)
        {
            throw new ContextException("Not connected");
        }
        List<String> reply;
        try
        {
            out.write(encodeLine(tokens) + "\n");
            out.flush();
            String line = in.readLine();
            if (line == null)
            {
                throw new ContextException("Connection closed by the server");
            }
            reply = decodeLine(line);
        }
        catch (IOException ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        }
        if (!reply.get(0).equals("OK"))
        {
            throw new ContextException(reply.size() > 1 ? reply.get(1) : "Request failed");
        }
        return reply.size() > 1 ? reply.get(1) : null;
    }

    private static DataTable table(String encoded) throws ContextException
    {
        return encoded != null ? new DataTable(encoded) : null;
    }

    public static String encodeLine(String... tokens)
    {
        StringBuilder sb = new StringBuilder();
        for (String t : tokens)
        {
            if (sb.length() > 0)
            {
                sb.append(' ');
            }
            sb.append(t == null ? NULL : URLEncoder.encode(t, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    public static List<String> decodeLine(String line)
    {
        List<String> tokens = new ArrayList<String>();
        for (String t : line.split(" ", -1))
        {
            tokens.add(t.equals(NULL) ? null : URLDecoder.decode(t, StandardCharsets.UTF_8));
        }
        return tokens;
    }

    /**
     * A server context seen through this connection.
     */
    private class RemoteContext extends AbstractContext
    {
        private final String path;

        RemoteContext(String path)
        {
            super(path.substring(path.lastIndexOf('.') + 1));
            this.path = path;
        }

        @Override
        public String getPath()
        {
            return path;
        }

        @Override
        public ContextManager getContextManager()
        {
            return contextManager;
        }

        @Override
        public DataTable getVariable(String name, CallerController caller) throws ContextException
        {
            return table(request("get", path, name));
        }

        @Override
        public void setVariable(String name, CallerController caller, DataTable value) throws ContextException
        {
            request("set", path, name, value.encode());
        }

        @Override
        public DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException
        {
            return table(request("call", path, name, parameters.encode()));
        }

        @Override
        public DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException
        {
            if (parameters.length == 1 && parameters[0] instanceof DataTable)
            {
                return callFunction(name, caller, (DataTable) parameters[0]);
            }
            String[] tokens = new String[parameters.length + 3];
            tokens[0] = "callv";
            tokens[1] = path;
            tokens[2] = name;
            for (int i = 0; i < parameters.length; i++)
            {
                tokens[i + 3] = parameters[i] != null ? parameters[i].toString() : null;
            }
            return table(request(tokens));
        }
    }
}
