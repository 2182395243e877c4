/*
 * Callback pair letting consent UI add or remove its views.
 */
package fi.selbenix.common.privacypolicy;

import android.view.View;

import androidx.annotation.NonNull;

public interface CmpPresentationHelper {
    void removeView(@NonNull View view);

    void showView(@NonNull View view);
}
