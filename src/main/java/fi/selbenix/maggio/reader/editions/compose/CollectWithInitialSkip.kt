package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.Flow

/**
 * Collects the values of [flow] that differ from the previous one, skipping the first value seen.
 * The last value is remembered across recompositions, so a flow that is created anew for each
 * composition (as a `snapshotFlow` of a changed input) still reports the change.
 */
@Composable
internal fun <T> CollectWithInitialSkip(flow: Flow<T>, onChange: suspend (T) -> Unit) {
    val lastValue = remember { arrayOfNulls<Any>(1) }
    val hasValue = remember { booleanArrayOf(false) }
    LaunchedEffect(flow) {
        flow.collect { value ->
            val isChange = hasValue[0] && lastValue[0] != value
            lastValue[0] = value
            hasValue[0] = true
            if (isChange) {
                onChange(value)
            }
        }
    }
}
