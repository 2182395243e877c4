/*
 * Captures every argument of SizeCalculator.selectItemSize except the namespace. When invoked with
 * a SplitNamespace, it forwards all of them with that namespace last and returns the result
 * unchanged.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

internal class SizeCalculatorLambda8(
    private val node: ForEachNode,
    private val index: Int,
    private val style: NewsListCellLayoutStyle,
    private val calculator: SizeCalculator,
    private val info: ItemInfo,
    private val amount: Double,
    private val modifiers: StylingLayoutModifiers
) : (SplitNamespace) -> Any? {
    override fun invoke(namespace: SplitNamespace): Any? {
        return SizeCalculator.selectItemSize(node, index, style, calculator, info, amount, modifiers, namespace)
    }
}
