// Stand-in for the server's context tree (the server the web service runs inside is not part of this code): the
// contexts that LinkServerWeb's callers, ExceptionsSetter and TestWebServices use, built from AbstractContext.
package com.renretec.linkserver;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.query.Query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tree:
 * <ul>
 * <li>"" (root): functions login(user, password) (admin/admin only) and executeQuery(query), the query being
 * {@code SELECT * FROM <mask>:<variable>}: the records of that variable of every context matching the mask.</li>
 * <li>users.admin: variable childInfo (one record: name, firstname, lastname (nullable) and nine more fields).</li>
 * <li>users.admin.queries / widgets / jobs: functions create (Query.FORMAT / name, description / name) adding a child of
 * that name, and delete(name) removing it; a job has the variable triggersView (start and end dates).</li>
 * <li>shifts.first: variable exceptions (day, description (nullable), working).</li>
 * </ul>
 */
class ServerContexts
{
  static final TableFormat CHILD_INFO = format(1, 1, "<name><S>", "<firstname><S>", "<lastname><S><F=N>", "<email><S>", "<phone><S>",
      "<country><S>", "<city><S>", "<address><S>", "<company><S>", "<department><S>", "<position><S>", "<timezone><S>");
  static final TableFormat TRIGGERS = format(0, Integer.MAX_VALUE, "<start><D>", "<end><D>");
  static final TableFormat EXCEPTIONS = format(0, Integer.MAX_VALUE, "<day><D>", "<description><S><F=N>", "<working><B>");

  private static final Pattern QUERY = Pattern.compile("\\s*SELECT\\s+\\*\\s+FROM\\s+(\\S*):(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

  static ContextManager createContextManager()
  {
    AbstractContext root = node("");
    root.addFunctionDefinition(new FunctionDefinition("login", format(1, 1, "<user><S>", "<password><S>"), null, ServerContexts::login));
    root.addFunctionDefinition(new FunctionDefinition("executeQuery", format(1, 1, "<query><S>"), null, ServerContexts::executeQuery));

    AbstractContext admin = node("admin");
    node(root, "users").addChild(admin);
    DataTable info = new DataTable(CHILD_INFO);
    info.addRecord("admin", "System", "Administrator", "admin@localhost", "", "", "", "", "", "", "", "UTC");
    admin.addVariableDefinition(new VariableDefinition("childInfo", CHILD_INFO, true, true), info);
    container(admin, "queries", Query.FORMAT, false);
    container(admin, "widgets", format(1, 1, "<name><S>", "<description><S><F=N>"), false);
    container(admin, "jobs", format(1, 1, "<name><S>"), true);

    AbstractContext first = node(node(root, "shifts"), "first");
    first.addVariableDefinition(new VariableDefinition("exceptions", EXCEPTIONS, true, true), null);
    return new DefaultContextManager(root);
  }

  private static DataTable login(Context con, CallerController caller, DataTable parameters) throws ContextException
  {
    if (!"admin".equals(parameters.rec().getString("user")) || !"admin".equals(parameters.rec().getString("password")))
    {
      throw new ContextException("Wrong user name or password");
    }
    return new DataTable();
  }

  private static DataTable executeQuery(Context con, CallerController caller, DataTable parameters) throws ContextException
  {
    String query = parameters.rec().getString("query");
    Matcher m = QUERY.matcher(query);
    if (!m.matches())
    {
      throw new ContextException("Query not understood (SELECT * FROM <mask>:<variable> expected): " + query);
    }
    DataTable result = new DataTable();
    boolean first = true;
    for (String path : ContextUtils.expandMaskToPaths(m.group(1), con.getContextManager(), caller))
    {
      Context c = con.getContextManager().get(path, caller);
      if (c.getVariableDefinition(m.group(2), caller) == null)
      {
        continue;
      }
      DataTable value = c.getVariable(m.group(2), caller);
      if (first)
      {
        TableFormat tf = value.getFormat().clone();
        tf.setMinRecords(0);
        tf.setMaxRecords(Integer.MAX_VALUE);
        result = new DataTable(tf);
        first = false;
      }
      for (DataRecord rec : value)
      {
        result.addRecord(rec);
      }
    }
    return result;
  }

  /**
   * A context whose create function adds a child named by the input's name field and whose delete(name) removes it.
   */
  private static void container(AbstractContext parent, String name, TableFormat createFormat, final boolean jobs)
  {
    final AbstractContext con = node(parent, name);
    con.addFunctionDefinition(new FunctionDefinition("create", createFormat, null, (c, caller, parameters) -> {
      AbstractContext child = node(parameters.rec().getString("name"));
      if (jobs)
      {
        child.addVariableDefinition(new VariableDefinition("triggersView", TRIGGERS, true, true), null);
      }
      con.addChild(child);
      return new DataTable();
    }));
    con.addFunctionDefinition(new FunctionDefinition("delete", format(1, 1, "<name><S>"), null, (c, caller, parameters) -> {
      con.removeChild(parameters.rec().getString("name"));
      return new DataTable();
    }));
  }

  private static AbstractContext node(String name)
  {
    return new AbstractContext(name)
    {
    };
  }

  private static AbstractContext node(AbstractContext parent, String name)
  {
    AbstractContext con = node(name);
    parent.addChild(con);
    return con;
  }

  private static TableFormat format(int min, int max, String... fields)
  {
    TableFormat tf = new TableFormat(min, max);
    for (String f : fields)
    {
      tf.addField(FieldFormat.create(f));
    }
    return tf;
  }
}
