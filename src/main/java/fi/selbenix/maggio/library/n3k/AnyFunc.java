/*
 * Runs a function on a list of argument values and returns its result.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

public interface AnyFunc {
  Object run(List<? extends Object> values)
      throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure;
}
