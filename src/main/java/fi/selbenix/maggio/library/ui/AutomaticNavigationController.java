/*
 * Holds one process-wide, insertion-ordered map from string keys to SwiperScroller objects,
 * reached through INSTANCE; the getter hands out the live map itself.
 */
package fi.selbenix.maggio.library.ui;

import java.util.LinkedHashMap;
import java.util.Map;

final public class AutomaticNavigationController {

    private static final Map<String, SwiperScroller> swiperScrollers = new LinkedHashMap<>();

    public final static int        $stable = 8;
    public final static AutomaticNavigationController INSTANCE = new AutomaticNavigationController();

    private AutomaticNavigationController() {

    }

    public final Map<String, SwiperScroller> getSwiperScrollers() {
        return swiperScrollers;
    }
}
