/*
 * Starts an in-process LinkServer before each test and stops it after, then connects to it through
 * a RemoteServerController as the admin user. The first test checks that reads, writes and
 * function calls through the remote context manager reach the server's own contexts and that
 * errors come back with their messages. The second checks that a failed login is reported and
 * leaves the remote tree empty.
 */
package com.renretec.aggregate.common.protocol;

import static org.junit.Assert.*;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteServerControllerTest
{
    @Before
    public void startServer() throws Exception
    {
        LinkServer.start(false);
    }

    @After
    public void stopServer() throws Exception
    {
        LinkServer.stop();
    }

    private static RemoteServerController connect(String password) throws Exception
    {
        RemoteServerController rsc = new RemoteServerController(new RemoteServer("localhost", 6460, "admin", password), true);
        // connect only opens the link; each test then calls login itself, so the refused case can
        // catch its exception.
        rsc.connect();
        return rsc;
    }

    @Test
    public void readsWritesAndCallsServerContexts() throws Exception
    {
        RemoteServerController rsc = connect("admin");
        rsc.login();
        ContextManager cm = rsc.getContextManager();
        Context user = cm.get("users.admin");
        assertNull(cm.get("users.nobody"));

        DataTable info = user.getVariable("childInfo");
        // Angle brackets, a newline, a tilde and a percent sign must reach the server unchanged.
        info.rec().setValue("lastname", "Smith <\n> ~ %");
        user.setVariable("childInfo", null, info);
        assertEquals("Smith <\n> ~ %", LinkServer.getContextManager().get("users.admin").getVariable("childInfo").rec().getString("lastname"));

        // The input format comes from the server's own definition; the job's name is its single
        // value.
        DataTable job = new DataTable(LinkServer.getContextManager().get("users.admin.jobs").getFunctionDefinition("create").getInputFormat());
        job.addRecord("job 1");
        cm.get("users.admin.jobs").callFunction("create", null, job);
        // The remote call created a child context named after the record.
        assertNotNull(cm.get("users.admin.jobs.job 1", null));
        // A query over every user's childInfo is asserted to return 12 fields.
        assertEquals(12, cm.getRoot().callFunction("executeQuery", null, "SELECT * FROM users.*:childInfo").getFieldCount());
        try
        {
            user.getVariable("nothing");
            fail();
        }
        catch (ContextException ex)
        {
            assertEquals("Variable not available: nothing", ex.getMessage());
        }
        rsc.disconnect();
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingElseIsServed() throws Exception
    {
        RemoteServerController rsc = connect("secret");
        try
        {
            rsc.login();
            fail();
        }
        catch (ContextException ex)
        {
            assertEquals("Wrong user name or password", ex.getMessage());
        }
        // After the refused login, the remote manager finds no contexts.
        assertNull(rsc.getContextManager().get("users.admin"));
        rsc.disconnect();
    }
}
