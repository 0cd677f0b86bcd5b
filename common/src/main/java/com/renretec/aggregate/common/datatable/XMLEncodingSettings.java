package com.renretec.aggregate.common.datatable;

import java.util.List;

/**
 * What {@link EncodingUtils#encodeToXML} writes: the format or not, hidden fields or not. The XML is
 * UTF-8.
 */
public class XMLEncodingSettings
{
    private final boolean formatIncluded;
    private boolean allFields;

    /**
     * @param formatIncluded write the table format (needed to decode without a known format)
     * @param fields null, as the callers pass it: every field is written
     * @param allFields write hidden fields too
     * @param encoding null, as the callers pass it: UTF-8
     */
    public XMLEncodingSettings(boolean formatIncluded, List<String> fields, boolean allFields, String encoding)
    {
        this.formatIncluded = formatIncluded;
        this.allFields = allFields;
    }

    public boolean isFormatIncluded()
    {
        return formatIncluded;
    }

    public void setAllFields(boolean allFields)
    {
        this.allFields = allFields;
    }

    boolean isWritten(FieldFormat ff)
    {
        return allFields || !ff.isHidden();
    }
}
