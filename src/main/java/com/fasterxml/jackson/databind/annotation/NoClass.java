/*
 * Resolves color state lists and drawables from styled attribute arrays. Each lookup first loads
 * the attribute's resource ID through a compat loader. It falls back to the array's own lookup
 * when there is no ID or the loader returns null. The two color overloads share this logic, and
 * the TintTypedArray one reads its resource ID from the wrapped TypedArray. The font scale check
 * stands apart from the lookups.
 */
package com.fasterxml.jackson.databind.annotation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;

/**
 * Utility methods for looking up color state lists and drawables from styled attributes.
 */
public abstract class NoClass {
    /**
     * Returns true when the configured font scale is 1.3 or more; for example, 1.15 gives false
     * and 1.3 gives true.
     */
    public static boolean isFontScaleAtLeast1_3(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.fontScale >= 1.3f;
    }

    @Nullable
    public static ColorStateList getColorStateList(
            @NonNull Context context, @NonNull TypedArray attributes, int index) {
        // A resource ID of 0 means the value is not a resource reference, such as an inline color,
        // so only the final fallback can resolve it.
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                @Nullable ColorStateList value =
                        ContextCompat.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        // Also reached when the attribute has no value at all, in which case TypedArray returns
        // null.
        return attributes.getColorStateList(index);
    }

    @Nullable
    public static ColorStateList getColorStateList(
            @NonNull Context context, @NonNull TintTypedArray attributes, int index) {
        // hasValue and getResourceId are read from the wrapped array, but the fallback below goes
        // through the wrapper itself.
        TypedArray original = attributes.mWrapped;
        if (original.hasValue(index)) {
            int resourceId = original.getResourceId(index, 0);
            if (resourceId != 0) {
                @Nullable ColorStateList value =
                        ContextCompat.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        return attributes.getColorStateList(index);
    }

    @Nullable
    public static Drawable getDrawable(
            @NonNull Context context, @NonNull TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                // Same resolution order as the color lookups, with AppCompatResources loading the
                // referenced drawable.
                Drawable value = AppCompatResources.getDrawable(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        return attributes.getDrawable(index);
    }
}
