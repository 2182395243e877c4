/*
 * Collects state and color pairs and turns them into a ColorStateList, keeping the order in which
 * they were added.
 */
package fi.selbenix.common.utils

import android.content.res.ColorStateList
import android.util.StateSet

class ColorStateListBuilder {
    private val states = mutableListOf<Pair<IntArray, Int>>()

    /**
     * A null state stores the wildcard, which matches every state, and ColorStateList uses the
     * first match, so add the default last. For example, pressed→red and then null→gray gives red
     * when pressed and gray otherwise.
     */
    fun addState(state: Int? = null, color: Int) {
        states.add((state?.let { intArrayOf(it) } ?: StateSet.WILD_CARD) to color)
    }

    fun build(): ColorStateList {
        val states = states.map { it.first }.toTypedArray()
        val colors = this.states.map { it.second }.toIntArray()
        return ColorStateList(states, colors)
    }

    companion object {
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList =
            ColorStateListBuilder().apply(block).build()
    }
}
