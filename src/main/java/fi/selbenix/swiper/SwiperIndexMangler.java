/*
 * Converts positions between a list with overridden slots inserted and the origin list without
 * them, based on a sorted copy of the overridden indices taken at construction.
 */
package fi.selbenix.swiper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SwiperIndexMangler {
    private Integer[] mIndices;

    public SwiperIndexMangler(Collection<Integer> indices) {
        super();

        mIndices = new Integer[indices.size()];
        int i = 0;
        for (Integer index : indices) {
            mIndices[i++] = index.intValue();
        }

        // Ascending order lets originIndex stop at the first larger index.
        Arrays.sort(mIndices);
    }

    public boolean isOverridden(final int index) {
        for (Integer overriddenIndex : mIndices) {
            if (overriddenIndex == index) return true;
        }
        return false;
    }

    public int originIndex(int swiperIndex) {
        int idx = 0;
        for (Integer overriddenIndex : mIndices) {
            // Counts overridden slots at or before the position; with {2,5}, position 6 counts 2
            // and maps to origin 4.
            if (overriddenIndex <= swiperIndex) {
                idx++;
            } else {
                break;
            }
        }
        return swiperIndex - idx;
    }

    public int swiperIndex(int originIndex) {
        // Each overridden slot at or before the running index shifts it one further
        for (Integer overriddenIndex : mIndices) {
            // With {2,5}, origin 4 passes 2 to become 5, then reaches 5 to become 6.
            if (originIndex >= overriddenIndex) {
                originIndex++;
            }
        }
        return originIndex;
    }

    public List<Integer> getSortedIndexes() {
        final List<Integer> indexArray = Arrays.asList(mIndices);
        Collections.sort(indexArray);
        return indexArray;
    }

    public List<Integer> getReverseSortedIndexes() {
        // Reverses a copy so the internal ascending order is kept.
        final List<Integer> indexArray = new ArrayList<>(Arrays.asList(mIndices));
        Collections.sort(indexArray);
        Collections.reverse(indexArray);
        return indexArray;
    }
}
