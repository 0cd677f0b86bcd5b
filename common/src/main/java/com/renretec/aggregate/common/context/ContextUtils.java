package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Context names and masks.
 * <p>
 * A path is names joined with '.' ("users.admin.jobs"); the root is "". A mask is a path in which a
 * level may be '*', matching any one name at that level ("users.*.jobs"); a mask and a path match
 * only when they have the same number of levels.
 */
public class ContextUtils
{
    public static String createName(String... parts)
    {
        return String.join(".", parts);
    }

    public static String userContextName(String user)
    {
        return createName("users", user);
    }

    public static String queriesContextName(String user)
    {
        return createName(userContextName(user), "queries");
    }

    public static String queryContextName(String user, String query)
    {
        return createName(queriesContextName(user), query);
    }

    public static String widgetsContextName(String user)
    {
        return createName(userContextName(user), "widgets");
    }

    public static String widgetContextName(String user, String widget)
    {
        return createName(widgetsContextName(user), widget);
    }

    public static String jobsContextName(String user)
    {
        return createName(userContextName(user), "jobs");
    }

    public static String jobContextName(String user, String job)
    {
        return createName(jobsContextName(user), job);
    }

    public static boolean matchesToMask(String mask, String path)
    {
        String[] maskParts = mask.split("\\.", -1);
        String[] pathParts = path.split("\\.", -1);
        if (maskParts.length != pathParts.length)
        {
            return false;
        }
        for (int i = 0; i < maskParts.length; i++)
        {
            if (!maskParts[i].equals("*") && !maskParts[i].equals(pathParts[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Paths of the contexts of the manager's tree that match the mask (empty if none). A mask
     * without '*' gives itself when that context exists.
     */
    public static List<String> expandMaskToPaths(String mask, ContextManager cm, CallerController caller)
    {
        List<Context> level = new ArrayList<Context>();
        Context root = cm.get("", caller);
        if (root != null)
        {
            level.add(root);
        }
        for (String part : mask.isEmpty() ? new String[0] : mask.split("\\.", -1))
        {
            List<Context> next = new ArrayList<Context>();
            for (Context con : level)
            {
                if (part.equals("*"))
                {
                    next.addAll(con.getChildren());
                }
                else if (con.getChild(part) != null)
                {
                    next.add(con.getChild(part));
                }
            }
            level = next;
        }
        List<String> paths = new ArrayList<String>();
        for (Context con : level)
        {
            paths.add(con.getPath());
        }
        return paths;
    }

    /**
     * A one-record table of the format whose fields take the strings in order, each read by its
     * field's {@code valueFromString}; fields beyond the strings keep their defaults.
     *
     * @throws ContextException if there are more strings than fields or a string does not fit its field
     */
    public static DataTable constructTable(List<String> values, TableFormat format) throws ContextException
    {
        Object[] converted = new Object[values.size()];
        for (int i = 0; i < converted.length && i < format.getFieldCount(); i++)
        {
            try
            {
                converted[i] = format.getField(i).valueFromString(values.get(i));
            }
            catch (IllegalArgumentException ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
        }
        return fillTable(format, converted, null);
    }

    /**
     * A one-record table of the format with the values in field order (an empty table without
     * format or values); used to call a function with values.
     */
    static DataTable fillTable(TableFormat format, Object[] values, String function) throws ContextException
    {
        if (format == null)
        {
            if (values.length > 0)
            {
                throw new ContextException("No input format to take values: " + Arrays.toString(values) + (function != null ? " (" + function + ")" : ""));
            }
            return new SimpleDataTable();
        }
        if (values.length > format.getFieldCount())
        {
            throw new ContextException("Too many values (" + values.length + ") for " + format.getFieldCount() + " fields" + (function != null ? " of " + function : ""));
        }
        DataTable table = new SimpleDataTable(format);
        DataRecord rec = table.getRecordCount() > 0 ? table.rec() : table.addRecord();
        for (int i = 0; i < values.length; i++)
        {
            try
            {
                rec.setValue(format.getField(i).getName(), values[i]);
            }
            catch (RuntimeException ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
        }
        return table;
    }
}
