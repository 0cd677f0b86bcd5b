package com.renretec.aggregate.common.datatable.converter;

/**
 * A value, property or class could not be converted between a java object and a table.
 */
public class AggreGateConversionException extends Exception {

    public AggreGateConversionException(String message) {
        super(message);
    }

    public AggreGateConversionException(Throwable cause) {
        super(cause);
    }
}
