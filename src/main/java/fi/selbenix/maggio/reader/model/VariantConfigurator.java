package fi.selbenix.maggio.reader.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to create a priority list of supported page variants.
 *
 * Returned list is prioritising the "best size" for the given screen size.
 */
public class VariantConfigurator {

    /**
     * Simple POJO that holds variant file's name with variant's dimensions.
     */
    public static class VariantConfig {
        final int width;
        final int height;
        final String name;

        public VariantConfig(int width, int height, String name) {
            this.width = width;
            this.height = height;
            this.name = name;
        }
    }

    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        DisplayResolution displayResolution = new DisplayResolution(AndroidVersionUtils.display(context), context);

        boolean loadNativeLibraries = IssueRenderingLifecycle.loadNativeLibraries();

        return buildPrioritizedSupportedVariantsList(
                displayResolution.portraitScreenWidth,
                displayResolution.portraitScreenHeight,
                loadNativeLibraries);
    }

    /**
     * Creates a priority ordered list of reader supported page variant names.
     *
     * Given screen width and height are used as a hint to find primary image variant for the client.
     *
     * @param screenWidth Portrait width of the client's screen.
     * @param screenHeight Portrait height of the client's screen.
     *
     * @param loadNativeLibraries true if native libraries were loaded.
     *
     * @return Priority ordered list of client supported variants.
     */
    @VisibleForTesting
    public static String[] buildPrioritizedSupportedVariantsList(
            int screenWidth, int screenHeight, boolean loadNativeLibraries) {
        List<VariantConfig> defaultVariants = getDefaultVariantConfigs(loadNativeLibraries);

        List<VariantConfig> orderedVariants = buildVariantList(screenWidth, screenHeight,
                defaultVariants);

        return getVariantNamesFromConfigs(orderedVariants);
    }

    private VariantConfigurator() {
        // Not instantiable
    }

    @NonNull
    private static List<VariantConfig> buildVariantList(
            int screenWidth, int screenHeight, @NonNull List<VariantConfig> defaultVariants) {
        List<VariantConfig> customVariants = new ArrayList<>();

        List<VariantConfig> prioritizedVariants = new ArrayList<>();
        List<VariantConfig> regularVariants = new ArrayList<>();

        for (VariantConfig cfg : defaultVariants) {
            if (cfg.name.equals("m2021")) {
                customVariants.add(cfg);
                continue;
            }
            regularVariants.add(cfg);
        }

        int primaryIndex = getPrimaryVariantIndex(screenWidth, screenHeight, regularVariants);

        if (primaryIndex == -1) {
            // Screen is smaller than every variant, prioritize the smallest pages first.
            Collections.reverse(regularVariants);

            prioritizedVariants.addAll(regularVariants);

            prioritizedVariants.addAll(0, customVariants);
            return prioritizedVariants;
        }

        // Add the primary match first, followed by the smaller variants.
        prioritizedVariants.addAll(regularVariants.subList(primaryIndex, regularVariants.size()));

        if (primaryIndex > 0) {
            // Variants larger than the primary follow, smallest of them first.
            List<VariantConfig> largerVariants = regularVariants.subList(0, primaryIndex);

            Collections.reverse(largerVariants);
            prioritizedVariants.addAll(largerVariants);
        }

        // Prepend prioritized list with possible custom variants.
        prioritizedVariants.addAll(0, customVariants);
        return prioritizedVariants;
    }

    @NonNull
    private static List<VariantConfig> getDefaultVariantConfigs(boolean loadNativeLibraries) {
        List<VariantConfig> defaultVariants = new ArrayList<>();

        if (isM2021Eligible(loadNativeLibraries)) {
            defaultVariants.add(new VariantConfig(1620, 2092, "m2021"));
        }

        defaultVariants.add(new VariantConfig(1600, 2390, "android_webp_1600"));
        defaultVariants.add(new VariantConfig(1200, 1654, "android_webp_1200"));
        defaultVariants.add(new VariantConfig(1080, 1665, "android_webp_1080"));
        defaultVariants.add(new VariantConfig(800, 1147, "android_webp_800"));
        defaultVariants.add(new VariantConfig(720, 1110, "android_webp_720"));
        defaultVariants.add(new VariantConfig(600, 891, "android_webp_600"));
        defaultVariants.add(new VariantConfig(540, 832, "android_webp_540"));
        defaultVariants.add(new VariantConfig(480, 672, "android_webp_480"));
        return defaultVariants;
    }

    private static int getPrimaryVariantIndex(int screenWidth, int screenHeight,
            @NonNull List<VariantConfig> regularVariants) {
        int primaryIndex = -1;

        for (int idx = 0, size = regularVariants.size(); idx < size; idx++) {
            VariantConfig variant = regularVariants.get(idx);

            boolean exactMatch = variant.width == screenWidth && variant.height == screenHeight;
            boolean variantsLarger = variant.width >= screenWidth ^ variant.height >= screenHeight;
            boolean variantsSmaller = variant.width < screenWidth && variant.height < screenHeight;

            if (exactMatch || variantsLarger) {
                primaryIndex = idx;
                break;
            } else if (variantsSmaller) {
                if (idx > 0) {
                    // Use the previous, larger variant
                    primaryIndex = idx - 1;
                } else {
                    primaryIndex = 0;
                }
                break;
            }
        }

        if (primaryIndex > 0) {
            // Step back to the previous, larger variant as primary
            return primaryIndex - 1;
        }

        return primaryIndex;
    }

    @NonNull
    private static String[] getVariantNamesFromConfigs(@NonNull List<VariantConfig> orderedVariants) {
        int listSize = orderedVariants.size();
        String[] clientVariants = new String[listSize];
        for (int idx = 0; idx < listSize; idx++) {
            clientVariants[idx] = orderedVariants.get(idx).name;
        }

        return clientVariants;
    }

    private static boolean isM2021Eligible(boolean loadNativeLibraries) {
        return MaggioGlobals.CANVAS.getMaxBitmapSize() >= 4096 && loadNativeLibraries;
    }

}
