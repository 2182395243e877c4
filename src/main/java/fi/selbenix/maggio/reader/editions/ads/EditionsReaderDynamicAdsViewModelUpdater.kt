/*
 * Splices a dynamic ad, as two ad spreads sharing one flight, into the reader's spread list and
 * republishes the edited model through a state flow. The caller reports each page change to
 * handleNavigation with an index into the latest published list. With no ad pending, it fetches a
 * flight and places the spreads around the current one, moving them with the user until one is
 * reached. Reaching one hides its twin and marks the ad seen; leaving it removes the ad and resets
 * state.
 */
package fi.selbenix.maggio.reader.editions.ads

import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.maggio.reader.editions.EditionsAd
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Ads are inserted in spreads of two. An ad insertion means
// exactly two `Editions Spread Model`s are inserted (or none).
//
// The ad is removed again once the user has seen it and
// navigates away from it.
public class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface,
) {
    /**
     * Every published model is a copy of originalViewModel, so only its spread list ever differs.
     */
    private val viewModelMutableStateFlow = MutableStateFlow(originalViewModel)
    public val viewModelSharedFlow: SharedFlow<EditionsReaderModel> =
        viewModelMutableStateFlow.asSharedFlow()

    /**
     * Only opportunityToInsertAd adds here, and only while this list is empty, so it holds at most
     * one ad, which callers read with first().
     */
    private var insertedAds = mutableListOf<InsertedAd>()
    /**
     * Holds that ad once the user reaches one of its spreads.
     */
    private var adsSawByTheUser = mutableListOf<InsertedAd>()

    /**
     * True when the ad owns either neighbour of the selected spread.
     */
    private fun adIsContiguous(
        ad: InsertedAd,
        leftAdSpreadCandidate: EditionsSpreadModel?,
        rightagAdSpreadCandidate: EditionsSpreadModel?,
    ): Boolean {
        return (
            leftAdSpreadCandidate != null && ad.spreadIds.contains(leftAdSpreadCandidate.id)
        ) || (
            rightagAdSpreadCandidate != null && ad.spreadIds.contains(rightagAdSpreadCandidate.id)
        )
    }

    private fun adSpreadHasBeenSeen(adSpread: EditionsSpreadModel): Boolean {
        return adsSawByTheUser.any { it.spreadIds.contains(adSpread.id) }
    }

    /**
     * Works on the original list, which equals the published one because this runs only while no
     * ad is inserted. Example: A B C D E at index 2 becomes A B L C D E, then A B L C R D E,
     * flanking C. At index 0 no left ad is added. The right ad is added only if at least two
     * spreads would follow it, yet both spreads are recorded.
     */
    private fun opportunityToInsertAd(withInsertionIndex: Int) {
        if (originalViewModel.spreads[withInsertionIndex].noAdsAfter) return
        val flight = dynamicAdProvider.nextFlight() ?: return
        val spreads = originalViewModel.spreads.toMutableList()
        val leftAdSpread = EditionsSpreadModel.Ad(
            EditionsAd.Dynamic(flight),
        )
        val rightAdSpread = EditionsSpreadModel.Ad(
            EditionsAd.Dynamic(flight),
        )
        val leftInsertionIndex = if (withInsertionIndex > 0) {
            spreads.add(
                withInsertionIndex,
                leftAdSpread,
            )
            withInsertionIndex + 2
        } else {
            withInsertionIndex + 1
        }

        if (leftInsertionIndex < spreads.size - 1) {
            spreads.add(
                leftInsertionIndex,
                rightAdSpread,
            )
        }
        val newInsertedAd = InsertedAd(
            leftAd = leftAdSpread,
            rightAd = rightAdSpread,
        )
        insertedAds.add(newInsertedAd)
        val newViewModel = originalViewModel.copy(spreads = spreads)
        viewModelMutableStateFlow.value = newViewModel
    }

    /**
     * Looks up neighbours in the published list, returning null past either end.
     */
    private fun spreadToTheLeft(withLeftSideCurrentIndex: Int): EditionsSpreadModel? {
        return when {
            withLeftSideCurrentIndex > 0 -> viewModelMutableStateFlow.value.spreads[withLeftSideCurrentIndex - 1]
            else -> null
        }
    }

    private fun spreadToTheRight(withLeftSideCurrentIndex: Int): EditionsSpreadModel? {
        return when {
            withLeftSideCurrentIndex < viewModelMutableStateFlow.value.spreads.size - 1 -> viewModelMutableStateFlow.value.spreads[withLeftSideCurrentIndex + 1]
            else -> null
        }
    }

    public fun handleNavigation(
        withLeftSideCurrentIndex: Int,
    ) {
        if (insertedAds.isEmpty()) {
            opportunityToInsertAd(withInsertionIndex = withLeftSideCurrentIndex)
            return
        }
        val spreads = viewModelMutableStateFlow.value.spreads.toMutableList()
        val spreadCurrentlySelected = spreads[withLeftSideCurrentIndex]

        // The user continues to navigate in the ad. Do nothing.
        if (spreadCurrentlySelected.isAd && adSpreadHasBeenSeen(spreadCurrentlySelected)) {
            return
        }

        // This spread is the first spread of an ad the user reaches
        if (spreadCurrentlySelected.isAd && adSpreadHasBeenSeen(spreadCurrentlySelected).not()) {
            // An ad spread that is not one of the inserted ad's spreads changes nothing.
            val ad = insertedAds.firstOrNull { it.spreadIds.contains(spreadCurrentlySelected.id) } ?: return
            val otherAdSpread = ad.other(spreadCurrentlySelected)
            // Remove the other ad spread from the view
            spreads.removeAll { it.id == otherAdSpread.id }
            adsSawByTheUser.add(ad)
            val newViewModel = originalViewModel.copy(spreads = spreads)
            viewModelMutableStateFlow.value = newViewModel
            return
        }

        // The user saw an ad and navigates in spreads that are not the ad.
        // We want to remove the ad from the list if the new spread is at
        // an index that is not contiguous with the one of the spreads in the
        // ad.
        if (spreadCurrentlySelected.isAd.not() && adsSawByTheUser.isNotEmpty()) {
            val ad = adsSawByTheUser.first()
            // A seen ad stays while it is directly beside the selected spread. Any farther move
            // removes its remaining spread and clears both lists, so the next call inserts a new
            // ad.
            val indexShouldBeContiguous = adIsContiguous(
                ad,
                spreadToTheLeft(withLeftSideCurrentIndex),
                spreadToTheRight(withLeftSideCurrentIndex),
            )
            if (indexShouldBeContiguous.not()) {
                spreads.removeAll {
                    ad.spreadIds.contains(it.id)
                }
                adsSawByTheUser.clear()
                insertedAds.clear()
                val newViewModel = originalViewModel.copy(spreads = spreads)
                viewModelMutableStateFlow.value = newViewModel
            }
            return
        }

        // The user navigates without having seen the inserted ad: move it
        // next to the current spread
        if (spreadCurrentlySelected.isAd.not() && insertedAds.isNotEmpty()) {
            var insertionIndex = withLeftSideCurrentIndex
            // offset counts ad spreads before the selection, turning its index into one for the
            // list without the ad. Example: in A B L C R D E, selecting B at index 1 gives offset
            // 0; removing the ad gives A B C D E, then L goes in at 1 and R at 3, giving A L B R C
            // D E.
            val offset = spreads.withIndex().asSequence().filter { iv ->
                insertedAds.first().spreadIds.contains(iv.value.id) && iv.index < withLeftSideCurrentIndex
            }.count()
            insertionIndex -= offset
            spreads.removeAll {
                insertedAds.first().spreadIds.contains(it.id)
            }
            val leftIndex = when {
                insertionIndex > 0 -> {
                    spreads.add(
                        insertionIndex,
                        insertedAds.first().leftAd,
                    )
                    insertionIndex + 2
                }

                else -> insertionIndex + 1
            }
            // As on insertion, the right ad needs at least two spreads after it.
            if (leftIndex < spreads.size - 1) {
                spreads.add(
                    leftIndex,
                    insertedAds.first().rightAd,
                )
            }
            val newViewModel = originalViewModel.copy(spreads = spreads)
            viewModelMutableStateFlow.value = newViewModel
        }
    }

    public data class InsertedAd(
        val leftAd: EditionsSpreadModel,
        val rightAd: EditionsSpreadModel,
    ) {
        val spreadIds: List<UUID>
            get() = listOf(leftAd.id, rightAd.id)

        /**
         * Returns rightAd for the left spread and leftAd for any other, even one belonging to
         * neither.
         */
        fun other(spread: EditionsSpreadModel): EditionsSpreadModel {
            return if (leftAd.id == spread.id) {
                rightAd
            } else {
                leftAd
            }
        }
    }
}
