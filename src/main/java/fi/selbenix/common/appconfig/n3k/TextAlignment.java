/*
 * Four text alignments, read from lower-case JSON names through @SerializedName. Three methods
 * translate each one into Android text settings: a justification mode, a Layout.Alignment, and a
 * TextSide. JUSTIFIED is the only value with a non-zero justification mode. It takes its layout
 * alignment from LEFT and its side from CENTER.
 */
package fi.selbenix.common.appconfig.n3k;

import android.text.Layout;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextAlignment {
    @SerializedName("left")
    LEFT,
    @SerializedName("center")
    CENTER,
    @SerializedName("right")
    RIGHT,
    @SerializedName("justified")
    JUSTIFIED;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TextAlignment> getEntries() {
        return $ENTRIES;
    }

    // 0 and 1 are the android.text.Layout modes JUSTIFICATION_MODE_NONE and JUSTIFICATION_MODE_INTER_WORD.
    public final int getJustificationMode() {
        int mode;
        switch (this) {
            case LEFT:
            case CENTER:
            case RIGHT:
                // Left, center and right all leave justification off. Only JUSTIFIED turns it on.
                mode = 0;
                break;
            case JUSTIFIED:
                mode = 1;
                break;
            default:
                // The four constants are all handled above, so this branch is reached only if a
                // constant is added without a case here.
                throw new NoWhenBranchMatchedException();
        }
        return mode;
    }

    public final Layout.Alignment getLayoutAlignment() {
        Layout.Alignment alignment;
        switch (this) {
            case LEFT:
                // ALIGN_NORMAL is start-relative, so in right-to-left text LEFT actually places
                // lines on the right.
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case RIGHT:
                // ALIGN_OPPOSITE is end-relative, so RIGHT flips to the left edge in right-to-left
                // text.
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case JUSTIFIED:
                // Justified text starts from normal alignment. The stretching itself comes from
                // getJustificationMode returning 1.
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return alignment;
    }

    public final TextSide getSide() {
        TextSide side;
        switch (this) {
            case LEFT:
                side = TextSide.LEFT;
                break;
            case CENTER:
            // JUSTIFIED maps to TextSide.CENTER here, even though getLayoutAlignment gives it
            // ALIGN_NORMAL.
            case JUSTIFIED:
                side = TextSide.CENTER;
                break;
            case RIGHT:
                side = TextSide.RIGHT;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return side;
    }
}
