/*
 * Turns a Java bean into table fields by introspecting its properties between its class and a stop
 * class, and builds the bean back from such fields. getConverters maps each property descriptor to
 * a field converter chosen by getPropertyConverter. getPropertyAtIn and setPropertyAtInTo then
 * read or write the property at the same index of the descriptor array, so those positions must
 * line up with the converter list. Destination objects are created through a public no-argument
 * constructor.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.StringUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Converts object to the table using introspection of its property values
 */
public class BeanPropertiesFieldConverter extends JavaClassFieldConverter {

    private static String getPropertyName(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.getName();
    }

    private static Class getPropertyType(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.getPropertyType();
    }

    /**
     * Properties declared in stopClass and its superclasses are left out, so a stop class of
     * Object drops the class property of getClass. Introspection failures are rethrown wrapped.
     */
    public static BeanInfo getBeanInfo(Class beanClass, Class stopClass) throws AggreGateConversionException {

        try {
            return Introspector.getBeanInfo(beanClass, stopClass);
        } catch (IntrospectionException ex) {
            throw new AggreGateConversionException(ex);
        }

    }

    public BeanPropertiesFieldConverter(ConverterParameters converterParameters) {
        super(converterParameters);
    }

    /**
     * Returns field converters for properties of the underlying object. The property set is taken from the given
     * {@link BeanInfo} or, if it is null, calculated using {@link Introspector#getBeanInfo(Class, Class)} limiting the
     * depth to the stop class.<br>
     * <br>
     * Note: If the underlying class is an interface returns empty {@link List}.
     * 
     * @return list of field converters for the properties of underlying object.
     * @throws AggreGateConversionException
     */
    @Override
    protected List<AggreGateFieldConverter> getConverters(BeanInfo beanInfo) throws AggreGateConversionException {
        List<AggreGateFieldConverter> converters = new LinkedList<AggreGateFieldConverter>();
        // Interfaces yield no converters, so an interface-typed value contributes no fields.
        if (!getType().isInterface()) {
            BeanInfo bi = beanInfo;
            // A BeanInfo supplied by the caller takes priority; otherwise the type is introspected
            // up to the stop class.
            if (bi == null)
                bi = getBeanInfo();

            for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                AggreGateFieldConverter converter = getPropertyConverter(pd);
                converters.add(converter);
            }
        }
        return converters;
    }

    @Override
    protected Object getPropertyAtIn(int i, Object object) throws AggreGateConversionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The index is resolved against the descriptors of the converter's own type and stop
        // class, not against any BeanInfo passed to getConverters.
        BeanInfo bi = getBeanInfo();
        PropertyDescriptor pd = bi.getPropertyDescriptors()[i];

        Object propertyValue = null;
        try {
            // For arrays and lists the class of the first entry is checked
            // If that class doesn't fit our type - then we take the object as is
            propertyValue = (getType().isAssignableFrom(objectOrCollectionClass(object))) ?
                    PropertyUtils.getProperty(object, getPropertyName(pd)) : object;
        } catch (NoSuchMethodException ex) {
            // A missing getter is logged and gives null instead of failing the whole conversion.
            Log.CONVERTER.warn("Unable to get the '" + getPropertyName(pd) + "' property");
        }
        return propertyValue;
    }

    @Override
    protected void setPropertyAtInTo(int i, Object resultObject, Object propertyValue) throws AggreGateConversionException {
        BeanInfo bi = getBeanInfo();
        PropertyDescriptor pd = bi.getPropertyDescriptors()[i];

        // A null cannot be stored in a primitive property, so the value already in the object is
        // kept.
        if ((propertyValue == null) && (pd.getPropertyType().isPrimitive()))
            return;

        try {
            // Without a setter, only List and Map properties are filled, through the collection
            // their getter returns; any other read-only property is left unchanged.
            if (pd.getWriteMethod() == null) {
                if (List.class.isAssignableFrom(pd.getPropertyType())) {
                    List list = (List) PropertyUtils.getProperty(resultObject, getPropertyName(pd));
                    // The incoming value is an array; its elements are appended, not replacing
                    // existing list entries. A null value adds nothing.
                    for (int index = 0; propertyValue != null && index < Array.getLength(propertyValue); index++)
                        list.add(Array.get(propertyValue, index));
                } else if (Map.class.isAssignableFrom(pd.getPropertyType())) {
                    // Entries are merged with putAll, so keys in the incoming map overwrite equal
                    // keys already present.
                    Map map = (Map) PropertyUtils.getProperty(resultObject, getPropertyName(pd));
                    Map value = (Map) propertyValue;
                    if (value != null)
                        map.putAll(value);
                }
            } else {
                // A String arriving for a byte[] property is encoded as UTF-8 bytes, matching the
                // 'S' field that getPropertyConverter creates for byte arrays.
                if ((propertyValue != null) && propertyValue instanceof String && pd.getPropertyType().equals(byte[].class))
                    propertyValue = ((String) propertyValue).getBytes(StringUtils.UTF8_CHARSET);
                PropertyUtils.setProperty(resultObject, getPropertyName(pd), propertyValue);
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            // Failures inside a getter or setter abort the conversion, while a missing accessor is
            // only logged.
            throw new AggreGateConversionException(ex);
        } catch (NoSuchMethodException ex) {
            Log.CONVERTER.error(ex, ex);
        }

    }

    @Override
    protected Object instantiateDestinationObject() throws AggreGateConversionException {
        try {
            // Only a public no-argument constructor is looked up; a type without one fails with a
            // wrapped exception.
            Constructor constructor = getType().getConstructor();
            return constructor.newInstance();
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new AggreGateConversionException(ex);
        }
    }

    /**
     * For a Foo[] or a List of Foo, the class of element 0 is returned, so an element of a
     * subclass is compared rather than the declared type.
     */
    private Class<?> objectOrCollectionClass(Object object) {
        if (object.getClass().isArray()) {
            return ((Object[]) object)[0].getClass();
        } else if (List.class.isAssignableFrom(object.getClass())) {
            return ((List) object).get(0).getClass();
        } else {
            return object.getClass();
        }
    }

    private BeanInfo getBeanInfo() throws AggreGateConversionException {
        return getBeanInfo(getType(), getStopClass());
    }

    /**
     * Checks run in a fixed order and the first match wins: missing type, missing getter, missing
     * setter, then arrays, lists, enums and finally nested beans. For example, a read-only List
     * property is still converted when read-only properties are excluded, while a read-only String
     * property becomes UnwriteableProperty.
     */
    private AggreGateFieldConverter getPropertyConverter(PropertyDescriptor propertyDescriptor) {
        Class propertyType = getPropertyType(propertyDescriptor);
        String fieldName = getPropertyName(propertyDescriptor);
        if (propertyType == null)
            return new UndefinedPropertyConverter(fieldName);
        // A Boolean property without a getter the introspector recognises is not treated as
        // unreadable, unlike properties of every other type.
        if ((propertyDescriptor.getReadMethod() == null) && !propertyType.equals(Boolean.class))
            return new UnreadableProperty(fieldName);
        if ((propertyDescriptor.getWriteMethod() == null) && !getIncludeReadOnlyProperties()) {
            if (List.class.isAssignableFrom(propertyType))
                return new ListPropertyConverter(propertyDescriptor, this);
            return new UnwriteableProperty(fieldName);
        }

        if (propertyType.isArray()) {
            // Only byte[] matches, since byte.class is assignable from no other class. It is
            // stored as a single 'S' field rather than as a nested table.
            if (byte.class.isAssignableFrom(propertyType.getComponentType())) {
                return new PrimitiveClassFieldConverter(new PrimitiveClassConverterParameters(fieldName, 'S'));
            } else {
                // Other arrays keep the owner's value, read-only flag and stop type, so their
                // elements are introspected the same way.
                return new ArrayFieldConverter(new FullParameters(fieldName, propertyType,
                        getParameters().getValue(), getParameters().isIncludeReadOnlyProperties(),
                        getParameters().getStopType()));
            }
        } else if (List.class.isAssignableFrom(propertyType))
            return new ListPropertyConverter(propertyDescriptor, this);

        if (propertyType.isEnum())
            return new EnumerationPropertyConverter(propertyDescriptor, this);
        return new BeanPropertyConverter(propertyDescriptor, this);
    }
}
