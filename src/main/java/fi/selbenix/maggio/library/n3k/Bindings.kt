package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalBindings
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * A class that can be
 *
 *  1. Instantiated from conditional bindings, spec bindings or a name map.
 *  2. Given a basic Namespace and a block to evaluate with the resulting Namespace, returning the
 *     result of evaluating the block.
 */
class Bindings {
  private val context: BindingsEvaluationContext

  constructor(c: BindingsEvaluationContext) {
    context = c
  }

  /** The evaluated bindings */
  val values: Map<String, Any?>
    get() = context.splitNamespace.allLocalValues

  /**
   * Evaluate the block with resolved bindings
   *
   * @param namespace the namespace providing basic inputs to the bindings
   * @param function a function that evaluates an expression using the provided bindings and
   *   basic namespace
   * @return the result of evaluating the provided function
   */
  fun <T> run(namespace: SplitNamespace, function: (SplitNamespace) -> T): T {
    // Bindings are read from the context on each call.
    val base: EvaluationNamespace = BindingsNamespace(namespace, MapNamespace(this.values))
    val splitNamespace = SplitNamespace(base, mapOf())
    // The function writes into a fresh local layer. Its locals are copied back into the caller's
    // namespace only after it returns; if it throws, nothing is copied.
    val result = function(splitNamespace)
    namespace.putAll(splitNamespace.allLocalValues)
    return result
  }

  companion object {
    /**
     * Create a Bindings instance by resolving the provided conditional bindings
     *
     * @param conditionalBindings a list of conditional bindings
     * @param evaluationContext the namespace providing basic inputs to the bindings
     * @return a resolved Bindings instance
     */
    fun makeWithConditionalBindings(
      conditionalBindings: List<ConditionalBindings>,
      evaluationContext: EvaluationContext,
    ): Bindings {
      val activeConditionalBindings = mutableListOf<ConditionalBindings>()
      for (cond in conditionalBindings) {
        // Conditions are tested against the outer context only, never against values bound by
        // other conditional bindings.
        if (evaluateConditional(cond.conditional, evaluationContext)) {
          activeConditionalBindings.add(cond)
        }
      }

      val bindings = mutableListOf<Map<String, ExpressionTreeNode>>()
      for (earlyBinding in activeConditionalBindings) {
        bindings.addAll(earlyBinding.content)
      }

      // The contents of the active entries are flattened in list order, so a name in a later entry
      // overrides the same name in an earlier one.
      return makeWithSpecBindings(bindings, evaluationContext)
    }

    /**
     * Create a Bindings instance from an arbitrary name → Any dictionary
     *
     * @param names dictionary of names
     * @param evaluationContext the namespace providing basic inputs to the bindings
     * @return a resolved Bindings instance
     */
    fun makeWithNames(names: Map<String, Any?>, evaluationContext: EvaluationContext): Bindings {
      val context = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, names)
      return Bindings(context)
    }

    /**
     * Create a Bindings instance using the provided list of Bindings maps from a spec
     *
     * @param specBindings a list of binding dictionaries from a layout specification
     * @param evaluationContext the namespace providing basic inputs to the bindings
     * @return a resolved Bindings instance
     */
    fun makeWithSpecBindings(
      specBindings: List<Map<String, ExpressionTreeNode>>,
      evaluationContext: EvaluationContext,
    ): Bindings {
      val map = mutableMapOf<String, Any?>()
      var baseContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, map)

      for (bindingsMap in specBindings) {
        for ((key, value) in bindingsMap) {
          // The expression is evaluated against the context as it stands so far, so it cannot see
          // keys that come after it.
          val evaluated = evaluate(value, baseContext)
          map[key] = evaluated
          // Rebuild the context after every key so that each later expression can refer to the
          // names bound before it. A repeated key overwrites the earlier value, but expressions
          // already evaluated keep what they saw.
          baseContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, map)
        }
      }

      return Bindings(baseContext)
    }

    /**
     * Try to instantiate a Bindings instance by resolving the provided conditional bindings. If a
     * problem is encountered, a Bindings instance with empty values and a warning in the provided
     * log is returned.
     *
     * @param conditionalBindings a list of conditional bindings
     * @param log logger for recording problems
     * @param evaluationContext the namespace providing basic inputs to the bindings
     * @return a non-failing Bindings instance
     */
    fun tryWithConditionalBindings(
      conditionalBindings: List<ConditionalBindings>,
      log: StylingLog,
      evaluationContext: EvaluationContext,
    ): Bindings {
      return try {
        makeWithConditionalBindings(conditionalBindings, evaluationContext)
      } catch (e: Exception) {
        log.warn("Failed to add conditional bindings", e)
        // One failing expression discards every binding, including any that already succeeded.
        // Only Exception is caught, so Errors still propagate.
        val bindings =
          Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf<String, Any?>()))
        bindings
      }
    }

    /**
     * Try to instantiate a Bindings instance by resolving the conditional bindings in the
     * provided spec. If a problem is encountered, a Bindings instance with empty values and a
     * warning in the provided log is returned.
     *
     * @param spec A layout specification
     * @param log logger for recording problems
     * @param evaluationContext the namespace providing basic inputs to the bindings
     * @return a non-failing Bindings instance
     */
    fun tryWithSpec(
      spec: LayoutSpecification,
      log: StylingLog,
      evaluationContext: EvaluationContext,
    ): Bindings {
      // Only the conditional bindings of the spec are used.
      return tryWithConditionalBindings(spec.bindings, log, evaluationContext)
    }

    /**
     * Try to instantiate a Bindings instance from a list of spec bindings. If a problem is
     * encountered, a Bindings instance with empty values and a warning in the provided log is
     * returned.
     *
     * @param specBindings a list of binding dictionaries from a layout specification
     * @param log logger for recording problems
     * @param evaluationContext the namespace providing basic inputs to the bindings
     * @return a non-failing Bindings instance
     */
    fun tryWithSpecBindings(
      specBindings: List<Map<String, ExpressionTreeNode>>,
      log: StylingLog,
      evaluationContext: EvaluationContext,
    ): Bindings {
      return try {
        makeWithSpecBindings(specBindings, evaluationContext)
      } catch (e: Exception) {
        log.warn("Failed to add spec bindings", e)
        // One failing expression discards every binding, including any that already succeeded.
        // Only Exception is caught, so Errors still propagate.
        val bindings =
          Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf<String, Any?>()))
        bindings
      }
    }
  }
}
