/*
 * Holds three private keys that share one dotted prefix. Two of them end in _2, so they are
 * different strings from the same keys without that suffix.
 */
package fi.selbenix.maggio.library.reviews;

import org.jetbrains.annotations.NotNull;

public final class ReviewPromptTrackerKt {

    @NotNull
    private static final String APP_LAUNCHES_KEY = "richie.review_prompt.app_launches_2";

    @NotNull
    private static final String ISSUES_READ_KEY = "richie.review_prompt.issues_read";

    @NotNull
    private static final String LAST_PROMPT_DATE_KEY = "richie.review_prompt.last_prompt_date_2";
}
