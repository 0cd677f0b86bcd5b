package com.renretec.aggregate.common.datatable;

import java.util.List;

/**
 * What {@link EncodingUtils#encodeToXML} writes: the format or not, which fields, and the encoding
 * named in the XML declaration.
 */
public class XMLEncodingSettings
{
    private final boolean formatIncluded;
    private final List<String> fields;
    private boolean allFields;
    private final String encoding;

    /**
     * @param formatIncluded write the table format (needed to decode without a known format)
     * @param fields names of the fields to write, or null for every field
     * @param allFields write hidden fields too
     * @param encoding encoding named in the XML declaration, or null for UTF-8
     */
    public XMLEncodingSettings(boolean formatIncluded, List<String> fields, boolean allFields, String encoding)
    {
        this.formatIncluded = formatIncluded;
        this.fields = fields;
        this.allFields = allFields;
        this.encoding = encoding;
    }

    public boolean isFormatIncluded()
    {
        return formatIncluded;
    }

    public void setAllFields(boolean allFields)
    {
        this.allFields = allFields;
    }

    public String getEncoding()
    {
        return encoding != null ? encoding : "UTF-8";
    }

    boolean isWritten(FieldFormat ff)
    {
        return (fields == null || fields.contains(ff.getName())) && (allFields || !ff.isHidden());
    }
}
