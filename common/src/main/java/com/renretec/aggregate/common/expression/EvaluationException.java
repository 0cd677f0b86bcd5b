package com.renretec.aggregate.common.expression;

/**
 * An expression that parsed but could not be evaluated (wrong operand types, unknown function,
 * unavailable reference, failed call).
 */
public class EvaluationException extends Exception
{
    public EvaluationException(String message)
    {
        super(message);
    }

    public EvaluationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
