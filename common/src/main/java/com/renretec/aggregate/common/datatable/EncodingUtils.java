package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML form of a data table, the same content as {@link DataTable#encode()}, written with the JDK's
 * DOM and read back by {@link XMLHelper#decodeDataTableFromXML}:
 *
 * <pre>
 * &lt;dataTable&gt;
 *   &lt;format&gt;TableFormat.encode() text&lt;/format&gt;            (when the settings include the format)
 *   &lt;record&gt;                                              (one per record)
 *     &lt;field name="n"&gt;valueToString text&lt;/field&gt;          (one per written field, in field order)
 *     &lt;field name="n" null="true"/&gt;                        (a null value)
 *     &lt;field name="t"&gt;&lt;dataTable&gt;...&lt;/dataTable&gt;&lt;/field&gt;    (a 'T' value: a nested table, format included)
 *   &lt;/record&gt;
 *   &lt;quality&gt;int&lt;/quality&gt; &lt;timestamp&gt;ms since 1970&lt;/timestamp&gt;   (when set)
 * &lt;/dataTable&gt;
 * </pre>
 */
public class EncodingUtils
{
    /** The format and every field: the 3-argument form and nested tables. */
    private static final XMLEncodingSettings ALL = new XMLEncodingSettings(true, null, true, null);

    public static String encodeToXML(DataTable table, CallerController caller, ContextManager cm)
    {
        return encodeToXML(table, caller, cm, ALL);
    }

    /**
     * @param caller and cm are not needed to write a table; they are accepted for the callers that pass them
     * @throws IllegalStateException if the XML machinery fails
     */
    public static String encodeToXML(DataTable table, CallerController caller, ContextManager cm, XMLEncodingSettings settings)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(toElement(doc, table, settings));
            StringWriter sw = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot write table as XML: " + ex.getMessage(), ex);
        }
    }

    private static Element toElement(Document doc, DataTable table, XMLEncodingSettings settings)
    {
        Element root = doc.createElement("dataTable");
        TableFormat format = table.getFormat();
        if (settings.isFormatIncluded())
        {
            append(doc, root, "format", format.encode());
        }
        for (DataRecord rec : table)
        {
            Element re = doc.createElement("record");
            for (int i = 0; i < format.getFieldCount(); i++)
            {
                FieldFormat ff = format.getField(i);
                if (!settings.isWritten(ff))
                {
                    continue;
                }
                Object value = rec.getValue(ff.getName());
                Element fe = doc.createElement("field");
                fe.setAttribute("name", ff.getName());
                if (value == null)
                {
                    fe.setAttribute("null", "true");
                }
                else if (ff.getType() == 'T')
                {
                    fe.appendChild(toElement(doc, (DataTable) value, ALL));
                }
                else
                {
                    fe.setTextContent(ff.valueToString(value));
                }
                re.appendChild(fe);
            }
            root.appendChild(re);
        }
        if (table.getQuality() != null)
        {
            append(doc, root, "quality", table.getQuality().toString());
        }
        if (table.getTimestamp() != null)
        {
            append(doc, root, "timestamp", String.valueOf(table.getTimestamp().getTime()));
        }
        return root;
    }

    private static void append(Document doc, Element parent, String name, String text)
    {
        Element el = doc.createElement(name);
        el.setTextContent(text);
        parent.appendChild(el);
    }
}
