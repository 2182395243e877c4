/*
 * Packs an image's display target and size into one int bit mask: the low bits select grid or
 * page, and the bits from 0x1000 up select thumbnail or normal. Each with method sets one flag of
 * its pair and clears the other, so values built only through them keep each pair mutually
 * exclusive. The has and is methods test bits, and toString renders the mask.
 */
package fi.selbenix.maggio.reader.util;

public class ImagePurpose {
    public static final int FLAG_TARGET_GRID = 0x0001; // being shown in grid view
    public static final int FLAG_TARGET_PAGE = 0x0002; // being shown in page view
    public static final int FLAG_SIZE_THUMBNAIL = 0x1000; // thumbnail size
    public static final int FLAG_SIZE_NORMAL = 0x2000; // normal size

    /**
     * True only when every bit of size is set; a size of 0 always yields true.
     */
    public static boolean hasSize(int imagePurpose, int size) {
        return (imagePurpose & size) == size;
    }

    public static boolean hasTarget(int imagePurpose, int target) {
        return (imagePurpose & target) == target;
    }

    public static boolean isTargetGrid(int imagePurpose) {
        return hasTarget(imagePurpose, FLAG_TARGET_GRID);
    }

    public static boolean isTargetPage(int imagePurpose) {
        return hasTarget(imagePurpose, FLAG_TARGET_PAGE);
    }

    public static boolean isSizeNormal(int imagePurpose) {
        return hasSize(imagePurpose, FLAG_SIZE_NORMAL);
    }

    public static boolean isSizeThumbnail(int imagePurpose) {
        return hasSize(imagePurpose, FLAG_SIZE_THUMBNAIL);
    }

    public static int withTargetGrid(int imagePurpose) {
        // Example: withTargetGrid(0x2002) sets 0x0001 and clears 0x0002, giving 0x2001 with the
        // size bits kept.
        return (imagePurpose | FLAG_TARGET_GRID) & ~FLAG_TARGET_PAGE;
    }

    public static int withTargetPage(int imagePurpose) {
        return (imagePurpose | FLAG_TARGET_PAGE) & ~FLAG_TARGET_GRID;
    }

    public static int withSizeThumbnail(int imagePurpose) {
        return (imagePurpose | FLAG_SIZE_THUMBNAIL) & ~FLAG_SIZE_NORMAL;
    }

    public static int withSizeNormal(int imagePurpose) {
        return (imagePurpose | FLAG_SIZE_NORMAL) & ~FLAG_SIZE_THUMBNAIL;
    }

    public static String toString(int imagePurpose) {
        StringBuilder sb = new StringBuilder();
        sb.append("{target: ");
        // If both target flags were set by a raw OR, page wins. With neither set, the field stays
        // empty, giving for example "{target: , size: normal}".
        if (isTargetPage(imagePurpose)) {
            sb.append("page");
        } else if (isTargetGrid(imagePurpose)) {
            sb.append("grid");
        }
        sb.append(", size: ");
        if (isSizeThumbnail(imagePurpose)) {
            sb.append("thumbnail");
        } else if (isSizeNormal(imagePurpose)) {
            sb.append("normal");
        }
        sb.append("}");
        return sb.toString();
    }
}
