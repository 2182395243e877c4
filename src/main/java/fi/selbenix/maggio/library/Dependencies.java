/*
 * Detects at runtime which optional modules are bundled by trying to use one class from each. Each
 * has-flag is a lazy delegate whose initializer passes a class-literal supplier to classExists, so
 * each probe runs once, on the first getter call, and its result is cached.
 * externalAdViewProviders builds a list of up to three ad provider classes through classIfExists
 * and drops any that cannot be loaded. Each class literal sits inside a small static method, so
 * the JVM resolves it only when that method runs. A missing class therefore raises
 * NoClassDefFoundError at that call, where it can be caught, instead of breaking Dependencies.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.appnexus.AppnexusAdViewProvider;
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger;
import fi.selbenix.googleads.GoogleAdViewProvider;
import fi.selbenix.parsely.ParselyEventLogger;
import fi.selbenix.smartads.SmartadsAdViewProvider;
import fi.selbenix.sourcepoint.SourcepointCmp;
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class Dependencies {
    /**
     * Each delegate holds one Boolean computed on first getValue; Kotlin's default lazy mode is
     * synchronized, so the initializer runs at most once even under concurrent access.
     */
    private static final Lazy hasAppnexus$delegate;
    private static final Lazy hasBlueConicAnalytics$delegate;
    private static final Lazy hasBooks$delegate;
    private static final Lazy hasFirebaseAnalytics$delegate;
    private static final Lazy hasGoogleAds$delegate;
    private static final Lazy hasParsely$delegate;
    private static final Lazy hasSmartAds$delegate;
    private static final Lazy hasSourcepoint$delegate;
    private static final Lazy hasUserReportAnalytics$delegate;

    public static final Dependencies INSTANCE;
    public static final int $stable;

    static {
        INSTANCE = new Dependencies();
        $stable = 8;
        // Only the suppliers are created here; no optional class is touched until a getter first
        // asks, so loading Dependencies itself does not fail when a module is absent.
        hasGoogleAds$delegate = LazyKt.lazy(() -> {
            return hasGoogleAds_delegate$lambda$0();
        });
        hasBooks$delegate = LazyKt.lazy(() -> {
            return hasBooks_delegate$lambda$1();
        });
        hasAppnexus$delegate = LazyKt.lazy(() -> {
            return hasAppnexus_delegate$lambda$2();
        });
        hasSmartAds$delegate = LazyKt.lazy(() -> {
            return hasSmartAds_delegate$lambda$3();
        });
        hasSourcepoint$delegate = LazyKt.lazy(() -> {
            return hasSourcepoint_delegate$lambda$4();
        });
        hasParsely$delegate = LazyKt.lazy(() -> {
            return hasParsely_delegate$lambda$5();
        });
        hasFirebaseAnalytics$delegate = LazyKt.lazy(() -> {
            return hasFirebaseAnalytics_delegate$lambda$6();
        });
        hasBlueConicAnalytics$delegate = LazyKt.lazy(() -> {
            return hasBlueConicAnalytics_delegate$lambda$7();
        });
        hasUserReportAnalytics$delegate = LazyKt.lazy(() -> {
            return hasUserReportAnalytics_delegate$lambda$8();
        });
    }

    private Dependencies() {
    }

    /**
     * All nine has-getters follow this pattern: unbox the cached Boolean, with the first call from
     * any thread triggering the single classExists probe.
     */
    public final boolean getHasGoogleAds() {
        return ((Boolean) hasGoogleAds$delegate.getValue()).booleanValue();
    }

    public final boolean getHasBooks() {
        return ((Boolean) hasBooks$delegate.getValue()).booleanValue();
    }

    public final boolean getHasAppnexus() {
        return ((Boolean) hasAppnexus$delegate.getValue()).booleanValue();
    }

    public final boolean getHasSmartAds() {
        return ((Boolean) hasSmartAds$delegate.getValue()).booleanValue();
    }

    public final boolean getHasSourcepoint() {
        return ((Boolean) hasSourcepoint$delegate.getValue()).booleanValue();
    }

    public final boolean getHasParsely() {
        return ((Boolean) hasParsely$delegate.getValue()).booleanValue();
    }

    public final boolean getHasFirebaseAnalytics() {
        return ((Boolean) hasFirebaseAnalytics$delegate.getValue()).booleanValue();
    }

    public final boolean getHasBlueConicAnalytics() {
        return ((Boolean) hasBlueConicAnalytics$delegate.getValue()).booleanValue();
    }

    public final boolean getHasUserReportAnalytics() {
        return ((Boolean) hasUserReportAnalytics$delegate.getValue()).booleanValue();
    }

    /**
     * Returns a new list, rebuilt and re-probed on every call, holding in this order
     * GoogleAdViewProvider, AppnexusAdViewProvider and SmartadsAdViewProvider, keeping only those
     * whose class loads; with only the Appnexus module bundled the result is
     * [AppnexusAdViewProvider], and with none it is empty.
     */
    public final Collection<Class<? extends AdViewProvider>> externalAdViewProviders() {
        // At this point the list may contain nulls, one for each provider whose class could not be
        // linked.
        Iterable listOf = CollectionsKt.listOf(classIfExists(Dependencies::externalAdViewProviders$lambda$9),
                classIfExists(Dependencies::externalAdViewProviders$lambda$10),
                classIfExists(Dependencies::externalAdViewProviders$lambda$11));
        Collection arrayList = new ArrayList();
        Iterator it = listOf.iterator();
        while (it.hasNext()) {
            Class next = (Class) it.next();
            Class elem;
            // A null entry maps to null and is then skipped by the check below, so the returned
            // collection never contains null.
            if (next != null) {
                elem = (Class<? extends AdViewProvider>) UnsafeCastKt.unsafeCast(next);
            } else {
                elem = null;
            }
            if (elem != null) {
                arrayList.add(elem);
            }
        }
        return arrayList;
    }

    // Touching the class fails with NoClassDefFoundError when the optional module is not bundled
    private final boolean classExists(Function0<? extends Class<?>> function0) {
        try {
            // The returned array is ignored; the call exists only to make the class be used inside
            // the try, so a NoClassDefFoundError surfaces here. Only that error is caught, and any
            // other throwable propagates to the lazy getter's caller.
            function0.invoke().getClasses();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Unlike classExists, this only invokes the supplier and returns the Class it yields, or null
     * when linking fails with NoClassDefFoundError; other errors propagate.
     */
    private final Class<?> classIfExists(Function0<? extends Class<?>> function0) {
        try {
            return function0.invoke();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * Lazy initializers go through INSTANCE because they are static; the static block assigns
     * INSTANCE before any of the delegates are created.
     */
    private static final boolean hasGoogleAds_delegate$lambda$0() {
        return INSTANCE.classExists(Dependencies::hasGoogleAds_delegate$lambda$0$0);
    }

    /**
     * Supplier methods hold only a class literal, so its resolution, and any NoClassDefFoundError,
     * happens when classExists invokes the supplier.
     */
    private static final Class hasGoogleAds_delegate$lambda$0$0() {
        return GoogleAdViewProvider.class;
    }

    private static final boolean hasBooks_delegate$lambda$1() {
        return INSTANCE.classExists(Dependencies::hasBooks_delegate$lambda$1$0);
    }

    private static final Class hasBooks_delegate$lambda$1$0() {
        return BookLibraryController.class;
    }

    private static final boolean hasAppnexus_delegate$lambda$2() {
        return INSTANCE.classExists(Dependencies::hasAppnexus_delegate$lambda$2$0);
    }

    private static final Class hasAppnexus_delegate$lambda$2$0() {
        return AppnexusAdViewProvider.class;
    }

    private static final boolean hasSmartAds_delegate$lambda$3() {
        return INSTANCE.classExists(Dependencies::hasSmartAds_delegate$lambda$3$0);
    }

    private static final Class hasSmartAds_delegate$lambda$3$0() {
        return SmartadsAdViewProvider.class;
    }

    private static final boolean hasSourcepoint_delegate$lambda$4() {
        return INSTANCE.classExists(Dependencies::hasSourcepoint_delegate$lambda$4$0);
    }

    private static final Class hasSourcepoint_delegate$lambda$4$0() {
        return SourcepointCmp.class;
    }

    private static final boolean hasParsely_delegate$lambda$5() {
        return INSTANCE.classExists(Dependencies::hasParsely_delegate$lambda$5$0);
    }

    private static final Class hasParsely_delegate$lambda$5$0() {
        return ParselyEventLogger.class;
    }

    private static final boolean hasFirebaseAnalytics_delegate$lambda$6() {
        return INSTANCE.classExists(Dependencies::hasFirebaseAnalytics_delegate$lambda$6$0);
    }

    private static final Class hasFirebaseAnalytics_delegate$lambda$6$0() {
        return FirebaseAnalyticsEventLogger.class;
    }

    private static final boolean hasBlueConicAnalytics_delegate$lambda$7() {
        return INSTANCE.classExists(Dependencies::hasBlueConicAnalytics_delegate$lambda$7$0);
    }

    private static final Class hasBlueConicAnalytics_delegate$lambda$7$0() {
        return BlueConicAnalyticsEventLogger.class;
    }

    private static final boolean hasUserReportAnalytics_delegate$lambda$8() {
        return INSTANCE.classExists(Dependencies::hasUserReportAnalytics_delegate$lambda$8$0);
    }

    private static final Class hasUserReportAnalytics_delegate$lambda$8$0() {
        return UserReportAnalyticsEventLogger.class;
    }

    /**
     * These suppliers repeat the ad provider literals used by the lazy probes, but they feed
     * classIfExists, so their results are not shared with the cached has-flags.
     */
    private static final Class externalAdViewProviders$lambda$9() {
        return GoogleAdViewProvider.class;
    }

    private static final Class externalAdViewProviders$lambda$10() {
        return AppnexusAdViewProvider.class;
    }

    private static final Class externalAdViewProviders$lambda$11() {
        return SmartadsAdViewProvider.class;
    }
}
