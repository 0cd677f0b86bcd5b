package com.renretec.aggregate.common.util;

/**
 * Text that does not follow a grammar (e.g. an expression's).
 */
public class SyntaxErrorException extends Exception
{
    public SyntaxErrorException(String message)
    {
        super(message);
    }
}
