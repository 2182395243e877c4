package fi.selbenix.maggio.library.news.asset;

public final class NewsLocalFileResponseKt {
    // Time out for loading a local file
    private static final long LOCAL_FILE_LOADING_TIME_OUT = 60L;
}
