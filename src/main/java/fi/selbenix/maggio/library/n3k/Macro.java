/*
 * Defines a callable that receives unevaluated expression tree arguments together with the
 * caller's evaluation context, and can fail with evaluation or run errors.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;

import java.util.List;

public interface Macro {
  Object run(List<? extends ExpressionTreeNode> arguments, EvaluationContext callerContext)
      throws EvaluationError.BadExpressionType, EvaluationError.EmptyName,
      EvaluationError.FontNotFound, EvaluationError.IncompleteValue,
      EvaluationError.MissingValue, RunError.BadNumberOfArguments,
      RunError.MissingRequiredValue, RunError.ParameterConversionFailure,
      RunError.ReturnValueConversionFailure;
}
