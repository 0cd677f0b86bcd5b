package com.renretec.aggregate.common.expression;

/**
 * Gives the value of a reference of one schema (see Evaluator).
 */
public interface ReferenceResolver
{
    Object resolveReference(Reference reference, EvaluationEnvironment environment) throws EvaluationException;
}
