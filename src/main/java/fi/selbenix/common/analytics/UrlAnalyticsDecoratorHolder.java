package fi.selbenix.common.analytics;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

/**
 * Singleton that provides access to a UrlAnalyticsDecorator, if one has been configured.
 */
public enum UrlAnalyticsDecoratorHolder {

    INSTANCE;

    private static UrlAnalyticsDecorator mUrlDecorator;

    public static void configureUrlAnalyticsDecorator(AnalyticsContextProvider analyticsContextProvider) {
        mUrlDecorator = new UrlAnalyticsDecorator(analyticsContextProvider);
    }

    /**
     * @return decorator, if one has been created, null otherwise.
     */
    public static UrlAnalyticsDecorator decorator() {
        return mUrlDecorator;
    }

}
