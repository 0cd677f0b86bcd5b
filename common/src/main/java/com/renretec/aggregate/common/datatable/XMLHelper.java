/*
 * Builds a DataTable from its XML form. The XML is parsed into a DOM, and the root element must be
 * dataTable. Its format is the one given by the caller, or else the format element written as its
 * first child element. Records are read field by field against that format. A nested table field
 * is decoded by the same routine without a format, so each nested table must carry its own format
 * element. Any parse or value error is reported as a DataTableException.
 */
package com.renretec.aggregate.common.datatable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML that {@link EncodingUtils#encodeToXML} writes.
 */
public class XMLHelper
{
    public static DataTable decodeDataTableFromXML(String xml, String encoding, TableFormat format) throws DataTableException
    {
        try
        {
            // The string is first turned into bytes in the named encoding; the parser then reads
            // those bytes.
            return decodeDataTableFromXML(new ByteArrayInputStream(xml.getBytes(encoding)), format);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new DataTableException(ex.getMessage(), ex);
        }
    }

    /**
     * @param format the table's format; null takes the one written in the XML. Fields are matched by
     *            name; fields the XML leaves out keep their defaults.
     * @throws DataTableException if the XML is malformed, has no format when none is given, names an
     *             unknown field or holds a value that does not fit its field
     */
    public static DataTable decodeDataTableFromXML(InputStream xml, TableFormat format) throws DataTableException
    {
        Element root;
        try
        {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // malformed XML still fails while nothing is printed by the default handler.
            db.setErrorHandler(new DefaultHandler());
            root = db.parse(xml).getDocumentElement();
        }
        catch (Exception ex)
        {
            throw new DataTableException("Bad XML of a table: " + ex.getMessage(), ex);
        }
        return fromElement(root, format);
    }

    private static DataTable fromElement(Element root, TableFormat format) throws DataTableException
    {
        if (!root.getTagName().equals("dataTable"))
        {
            throw new DataTableException("<dataTable> expected, found <" + root.getTagName() + ">");
        }
        try
        {
            Element first = firstElement(root);
            // Only the first child element is checked for a format. A format passed by the caller
            // wins, and an embedded one is then ignored.
            if (format == null && first != null && first.getTagName().equals("format"))
            {
                format = TableFormat.decode(first.getTextContent());
            }
            if (format == null)
            {
                throw new DataTableException("No table format in the XML and none given");
            }
            DataTable table = new DataTable(format);
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                // Text and comment nodes get an empty tag, so they are skipped; the format element
                // and any unknown tags are skipped in the same way.
                String tag = n instanceof Element ? ((Element) n).getTagName() : "";
                if (tag.equals("record"))
                {
                    table.addRecord(readRecord((Element) n, format));
                }
                else if (tag.equals("quality"))
                {
                    // A value that is not a number throws NumberFormatException, an
                    // IllegalArgumentException, so the catch below reports it.
                    table.setQuality(Integer.valueOf(n.getTextContent().trim()));
                }
                else if (tag.equals("timestamp"))
                {
                    // The text is read as milliseconds since the epoch, the unit Date(long) takes.
                    table.setTimestamp(new Date(Long.parseLong(n.getTextContent().trim())));
                }
            }
            return table;
        }
        catch (IllegalArgumentException | IllegalStateException ex)
        {
            throw new DataTableException("Bad table: " + ex.getMessage(), ex);
        }
    }

    private static DataRecord readRecord(Element re, TableFormat format) throws DataTableException
    {
        DataRecord rec = new DataRecord(format);
        for (Node n = re.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
            {
                continue;
            }
            Element fe = (Element) n;
            String name = fe.getAttribute("name");
            FieldFormat ff = format.getField(name);
            if (ff == null)
            {
                throw new DataTableException("Unknown field: " + name);
            }
            Object value = null;
            // Only the exact attribute value "true" marks a null; any other value, or no
            // attribute, reads the content.
            if (!"true".equals(fe.getAttribute("null")))
            {
                Element nested = firstElement(fe);
                // A table field with a nested element is decoded recursively with no format; any
                // other field, including a table field holding only text, is parsed from its text.
                value = ff.getType() == 'T' && nested != null ? fromElement(nested, null) : ff.valueFromString(fe.getTextContent());
            }
            // If a field appears twice, the later element is set after the earlier one.
            rec.setValue(name, value);
        }
        return rec;
    }

    private static Element firstElement(Element parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                return (Element) n;
            }
        }
        return null;
    }
}
