package com.renretec.aggregate.common.expression;

/**
 * A function an expression can call by name (see Evaluator.registerCustomFunction).
 */
public interface Function
{
    Object execute(Evaluator evaluator, EvaluationEnvironment environment, Object... parameters) throws EvaluationException;
}
