package fi.selbenix.common.analytics;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

/**
 * Singleton that provides access to a UrlAnalyticsDecorator, if one has been configured.
 */
public enum UrlAnalyticsDecoratorHolder {

    INSTANCE;

    private UrlAnalyticsDecorator mUrlDecorator;

    public void configureUrlAnalyticsDecorator(AnalyticsContextProvider analyticsContextProvider) {
        mUrlDecorator = new UrlAnalyticsDecorator(analyticsContextProvider);
    }

    /**
     * @return decorator, if one has been created, null otherwise.
     */
    public UrlAnalyticsDecorator decorator() {
        return mUrlDecorator;
    }

}
