/*
 * Given a namespace, returns the captured DefaultContext with that namespace overlaid.
 */
package fi.selbenix.maggio.library.n3k

internal class SizeCalculatorCompanionMakeLayoutSelectorClosure(private val receiver: DefaultContext) : (EvaluationNamespace) -> EvaluationContext {
    override fun invoke(namespace: EvaluationNamespace): EvaluationContext {
        return receiver.withOverlayNamespace(namespace)
    }
}
