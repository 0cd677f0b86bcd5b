package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.field.DateFieldFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.ValidationException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Format of one field of a table: name, type, flags, description, default and selection values.
 * <p>
 * Types and their value classes: 'S' String, 'I' Integer, 'L' Long, 'B' Boolean, 'D' Date
 * ({@link DateFieldFormat}), 'T' DataTable, 'C' java.awt.Color, 'A' {@link Data}.
 * <p>
 * A record takes the field's default; when that is null and the field is not nullable it takes
 * the type default: "", 0, 0L, false, new Date(0), an empty table with no fields, Color.BLACK, a
 * Data named "" with no bytes.
 * <p>
 * Encoded form (see {@link #create(String)}, {@link #encode()}): a sequence of elements
 * {@code <name><T>} followed by optional tagged elements {@code <X=value>} in this order:
 * <ul>
 * <li>F=flags: N nullable, H hidden, I inline data, K key field, R read-only, A advanced,
 * E extendable selection values, P not replicated</li>
 * <li>D=description</li>
 * <li>V=default value, as a record holds it (see {@link DataTable})</li>
 * <li>S=selection values: a sequence of element pairs {@code <value><label>}</li>
 * <li>E=editor, O=editor options, G=group</li>
 * </ul>
 * Texts are escaped as {@link DataTable} describes. Validators are not encoded.
 */
public class FieldFormat implements Cloneable
{
    public static final char STRING_FIELD = 'S';
    public static final char BOOLEAN_FIELD = 'B';

    private static final String TYPES = "SILBDTCA";
    private static final String FLAGS = "NHIKRAEP";
    private static final Class[] VALUE_CLASSES = {String.class, Integer.class, Long.class, Boolean.class, Date.class, DataTable.class, Color.class, Data.class};

    private String name;
    private final char type;
    private String description;
    private Object defaultValue;
    private boolean nullable;
    private boolean hidden;
    private boolean inlineData;
    private boolean keyField;
    private boolean readonly;
    private boolean advanced;
    private boolean notReplicated;
    private boolean extendableSelectionValues;
    private String editor;
    private String editorOptions;
    private String group;
    private LinkedHashMap<Object, String> selectionValues = new LinkedHashMap<>();
    private List<FieldValidator> validators = new ArrayList<>();

    protected FieldFormat(String name, char type)
    {
        if (TYPES.indexOf(type) < 0)
        {
            throw new IllegalArgumentException("Unknown field type '" + type + "'");
        }
        this.name = name;
        this.type = type;
    }

    private static FieldFormat newFormat(String name, char type)
    {
        return type == 'D' ? new DateFieldFormat(name) : new FieldFormat(name, type);
    }

    /**
     * Parses the encoded form {@code <name><T><F=flags><D=description>...}.
     *
     * @throws IllegalArgumentException if the text is malformed
     */
    public static FieldFormat create(String encoded)
    {
        try
        {
            List<String> els = DataTable.elements(encoded);
            if (els.size() < 2 || els.get(1).length() != 1)
            {
                throw new DataTableException("Name and type expected: " + encoded);
            }
            FieldFormat ff = newFormat(DataTable.text(els.get(0)), els.get(1).charAt(0));
            for (String el : els.subList(2, els.size()))
            {
                if (el.length() < 2 || el.charAt(1) != '=')
                {
                    throw new DataTableException("Bad field element: " + el);
                }
                String v = el.substring(2);
                switch (el.charAt(0))
                {
                    case 'F':
                        for (char f : v.toCharArray())
                        {
                            ff.setFlag(f);
                        }
                        break;
                    case 'D':
                        ff.description = DataTable.text(v);
                        break;
                    case 'V':
                        ff.defaultValue = ff.decodeValue(v);
                        break;
                    case 'S':
                        List<String> sv = DataTable.elements(v);
                        for (int i = 0; i + 1 < sv.size(); i += 2)
                        {
                            ff.selectionValues.put(ff.decodeValue(sv.get(i)), DataTable.text(sv.get(i + 1)));
                        }
                        break;
                    case 'E':
                        ff.editor = DataTable.text(v);
                        break;
                    case 'O':
                        ff.editorOptions = DataTable.text(v);
                        break;
                    case 'G':
                        ff.group = DataTable.text(v);
                        break;
                    default:
                        throw new DataTableException("Unknown field tag: " + el);
                }
            }
            return ff;
        }
        catch (DataTableException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    private void setFlag(char flag) throws DataTableException
    {
        switch (flag)
        {
            case 'N': nullable = true; break;
            case 'H': hidden = true; break;
            case 'I': inlineData = true; break;
            case 'K': keyField = true; break;
            case 'R': readonly = true; break;
            case 'A': advanced = true; break;
            case 'E': extendableSelectionValues = true; break;
            case 'P': notReplicated = true; break;
            default: throw new DataTableException("Unknown field flag: " + flag);
        }
    }

    public static FieldFormat create(String name, char type)
    {
        return newFormat(name, type);
    }

    public static FieldFormat create(String name, char type, String description)
    {
        FieldFormat ff = newFormat(name, type);
        ff.description = description;
        return ff;
    }

    /**
     * Same as {@link #create(String, char, String)} followed by setNullable and setDefault.
     */
    public static FieldFormat create(String name, char type, String description, Object defaultValue, boolean nullable)
    {
        FieldFormat ff = create(name, type, description);
        ff.nullable = nullable;
        return ff.setDefault(defaultValue);
    }

    public static FieldFormat create(String name, Class valueClass)
    {
        return newFormat(name, typeOf(valueClass));
    }

    /**
     * The type letter of a value class (the primitives int, long and boolean included), or 0 if
     * none fits.
     */
    public static char typeOf(Class valueClass)
    {
        Class[] primitives = {null, int.class, long.class, boolean.class};
        for (int i = 0; i < VALUE_CLASSES.length; i++)
        {
            if (VALUE_CLASSES[i].isAssignableFrom(valueClass) || (i < primitives.length && primitives[i] == valueClass))
            {
                return TYPES.charAt(i);
            }
        }
        return 0;
    }

    /**
     * Encodes this format in the form {@link #create(String)} reads.
     */
    public String encode()
    {
        StringBuilder sb = new StringBuilder(DataTable.wrap(DataTable.escape(name))).append(DataTable.wrap(String.valueOf(type)));
        StringBuilder flags = new StringBuilder();
        boolean[] set = {nullable, hidden, inlineData, keyField, readonly, advanced, extendableSelectionValues, notReplicated};
        for (int i = 0; i < set.length; i++)
        {
            if (set[i])
                flags.append(FLAGS.charAt(i));
        }
        tag(sb, 'F', flags.length() > 0 ? flags.toString() : null);
        tag(sb, 'D', description);
        if (defaultValue != null)
            sb.append(DataTable.wrap("V=" + encodeValue(defaultValue)));
        if (!selectionValues.isEmpty())
        {
            StringBuilder sv = new StringBuilder("S=");
            for (Map.Entry<Object, String> e : selectionValues.entrySet())
            {
                sv.append(DataTable.wrap(encodeValue(e.getKey()))).append(DataTable.wrap(DataTable.escape(e.getValue())));
            }
            sb.append(DataTable.wrap(sv.toString()));
        }
        tag(sb, 'E', editor);
        tag(sb, 'O', editorOptions);
        tag(sb, 'G', group);
        return sb.toString();
    }

    private static void tag(StringBuilder sb, char tag, String text)
    {
        if (text != null)
            sb.append(DataTable.wrap(tag + "=" + DataTable.escape(text)));
    }

    /**
     * A value as element content: its escaped text, or the nested elements of a 'T' or 'A' value.
     */
    String encodeValue(Object value)
    {
        return value != null && (type == 'T' || type == 'A') ? valueToString(value) : DataTable.escape(valueToString(value));
    }

    Object decodeValue(String content)
    {
        boolean nested = (type == 'T' || type == 'A') && !content.equals(DataTable.NULL);
        return valueFromString(nested ? content : DataTable.text(content));
    }

    /**
     * Text form of a value of this field's type: decimal numbers, "true"/"false", an encoded table
     * for 'T', "#aarrggbb" for 'C', the elements {@code <name><base64 bytes>} for 'A'. Null gives
     * null. {@link #valueFromString(String)} reads it back.
     */
    public String valueToString(Object value)
    {
        if (value == null)
            return null;
        switch (type)
        {
            case 'T':
                return ((DataTable) value).encode();
            case 'C':
                return String.format("#%08x", ((Color) value).getRGB());
            case 'A':
                Data d = (Data) value;
                return DataTable.wrap(DataTable.escape(d.getName())) + DataTable.wrap(DataTable.escape(d.getData() != null ? Base64.getEncoder().encodeToString(d.getData()) : null));
            default:
                return value.toString();
        }
    }

    /**
     * Reads a value from the text {@link #valueToString(Object)} writes.
     *
     * @throws IllegalArgumentException if the text does not fit the type
     */
    public Object valueFromString(String text)
    {
        if (text == null)
            return null;
        try
        {
            switch (type)
            {
                case 'I':
                    return Integer.valueOf(text.trim());
                case 'L':
                    return Long.valueOf(text.trim());
                case 'B':
                    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
                        throw new IllegalArgumentException("Not a boolean: " + text);
                    return Boolean.valueOf(text);
                case 'T':
                    return new DataTable(text);
                case 'C':
                    String hex = text.startsWith("#") ? text.substring(1) : text;
                    return new Color((int) Long.parseLong(hex, 16), hex.length() > 6);
                case 'A':
                    List<String> els = DataTable.elements(text);
                    String bytes = DataTable.text(els.get(1));
                    return new Data(DataTable.text(els.get(0)), bytes != null ? Base64.getDecoder().decode(bytes) : null);
                default:
                    return text;
            }
        }
        catch (DataTableException | IndexOutOfBoundsException ex)
        {
            throw new IllegalArgumentException("Bad value of field " + name + ": " + text, ex);
        }
    }

    /**
     * Converts a value to this field's value class: text is parsed, numbers are narrowed or
     * widened for 'I', 'L' and 'D' (milliseconds), anything goes to 'S' as its toString.
     *
     * @throws IllegalArgumentException if the value does not fit
     */
    Object convert(Object value)
    {
        if (value == null)
            return null;
        if (VALUE_CLASSES[TYPES.indexOf(type)].isInstance(value))
            return value;
        if (value instanceof String)
            return valueFromString((String) value);
        if (type == 'S')
            return value.toString();
        if (value instanceof Number && type == 'I')
            return ((Number) value).intValue();
        if (value instanceof Number && type == 'L')
            return ((Number) value).longValue();
        if (value instanceof Number && type == 'D')
            return new Date(((Number) value).longValue());
        throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") does not fit field " + name + " of type '" + type + "'");
    }

    /**
     * Checks a converted value: null only in a nullable field, one of the selection values unless
     * they are extendable, and every validator.
     */
    void checkValue(Object value) throws ValidationException
    {
        if (value == null)
        {
            if (!nullable)
                throw new ValidationException("Field " + name + " is not nullable");
            return;
        }
        if (!extendableSelectionValues && !selectionValues.isEmpty() && !selectionValues.containsKey(value))
        {
            throw new ValidationException("Value " + value + " is not a selection value of field " + name);
        }
        for (FieldValidator v : validators)
        {
            v.validate(value);
        }
    }

    /**
     * A fresh value for a new record: a copy of the default, or the type default (see class
     * comment) when the default is null and the field is not nullable.
     */
    Object createDefault()
    {
        Object v = defaultValue;
        if (v == null && !nullable)
        {
            Object[] defaults = {"", 0, 0L, false, new Date(0), new DataTable(), Color.BLACK, new Data("", new byte[0])};
            return defaults[TYPES.indexOf(type)];
        }
        return copy(v);
    }

    static Object copy(Object value)
    {
        if (value instanceof DataTable)
            return ((DataTable) value).clone();
        if (value instanceof Date)
            return new Date(((Date) value).getTime());
        return value;
    }

    public String getName()
    {
        return name;
    }

    public char getType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    public FieldFormat setDescription(String description)
    {
        this.description = description;
        return this;
    }

    /**
     * The default as set (null if none was set); records use {@link #createDefault()}.
     */
    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public FieldFormat setDefault(Object defaultValue)
    {
        this.defaultValue = convert(defaultValue);
        return this;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public FieldFormat setNullable(boolean nullable)
    {
        this.nullable = nullable;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public FieldFormat setHidden(boolean hidden)
    {
        this.hidden = hidden;
        return this;
    }

    public boolean isReadonly()
    {
        return readonly;
    }

    public FieldFormat setReadonly(boolean readonly)
    {
        this.readonly = readonly;
        return this;
    }

    public boolean isKeyField()
    {
        return keyField;
    }

    public FieldFormat setKeyField(boolean keyField)
    {
        this.keyField = keyField;
        return this;
    }

    public boolean isAdvanced()
    {
        return advanced;
    }

    public FieldFormat setAdvanced(boolean advanced)
    {
        this.advanced = advanced;
        return this;
    }

    public boolean isInlineData()
    {
        return inlineData;
    }

    public boolean isNotReplicated()
    {
        return notReplicated;
    }

    public String getGroup()
    {
        return group;
    }

    public FieldFormat setEditor(String editor)
    {
        this.editor = editor;
        return this;
    }

    public String getEditorOptions()
    {
        return editorOptions;
    }

    public FieldFormat setEditorOptions(String editorOptions)
    {
        this.editorOptions = editorOptions;
        return this;
    }

    public FieldFormat setExtendableSelectionValues(boolean extendableSelectionValues)
    {
        this.extendableSelectionValues = extendableSelectionValues;
        return this;
    }

    public boolean hasSelectionValues()
    {
        return !selectionValues.isEmpty();
    }

    /**
     * Value to label, in the order added.
     */
    public Map<Object, String> getSelectionValues()
    {
        return selectionValues;
    }

    public FieldFormat setSelectionValues(Map<?, String> values)
    {
        selectionValues.clear();
        for (Map.Entry<?, String> e : values.entrySet())
        {
            addSelectionValue(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Adds a value labelled with its own text form.
     */
    public FieldFormat addSelectionValue(Object value)
    {
        return addSelectionValue(value, valueToString(convert(value)));
    }

    public FieldFormat addSelectionValue(Object value, String description)
    {
        selectionValues.put(convert(value), description);
        return this;
    }

    public FieldFormat addValidator(FieldValidator validator)
    {
        validators.add(validator);
        return this;
    }

    @Override
    public FieldFormat clone()
    {
        try
        {
            FieldFormat c = (FieldFormat) super.clone();
            c.defaultValue = copy(defaultValue);
            c.selectionValues = new LinkedHashMap<>(selectionValues);
            c.validators = new ArrayList<>(validators);
            return c;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        FieldFormat f = (FieldFormat) o;
        return type == f.type && nullable == f.nullable && hidden == f.hidden && inlineData == f.inlineData && keyField == f.keyField
                && readonly == f.readonly && advanced == f.advanced && notReplicated == f.notReplicated
                && extendableSelectionValues == f.extendableSelectionValues && Objects.equals(name, f.name)
                && Objects.equals(description, f.description) && Objects.equals(defaultValue, f.defaultValue)
                && Objects.equals(editor, f.editor) && Objects.equals(editorOptions, f.editorOptions) && Objects.equals(group, f.group)
                && selectionValues.equals(f.selectionValues);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, type);
    }

    @Override
    public String toString()
    {
        return encode();
    }
}
