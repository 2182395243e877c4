package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

import java.util.Random;

public class DownloadRetry {
    private static final int MAX_TRY_COUNT = 5;
    private static final int MIN_RETRY_DELAY = 2;
    private static final int MAX_RETRY_DELAY = 8;
    private int mRetryCount = 0;
    private float mRetryDelayInSeconds = 0;
    private long mPreviousBytesReceived = 0L;

    public boolean shouldRetry(Mutable<Float> out_delayInSeconds) {
        mRetryCount += 1;
        if (mRetryCount >= MAX_TRY_COUNT) {
            return false;
        }

        out_delayInSeconds.setValue(jitteredRetryDelay());
        return true;
    }

    /**
     * Checks the previous value of bytesReceived and decides if retry should be done. If the value changed then retry should be done
     * immediately and the new value is stored. If value didn't change then standard decision is done.
     *
     * @param bytesReceived   new value that is used to compare with previous value.
     * @param out_delayInSeconds retry delay will be saved here
     *
     * @see #shouldRetry(Mutable)
     */
    public boolean shouldRetry(final long bytesReceived, Mutable<Float> out_delayInSeconds) {
        if (mPreviousBytesReceived != bytesReceived) {
            mPreviousBytesReceived = bytesReceived;
            out_delayInSeconds.setValue(0.0f);
            return true;
        } else {
            return shouldRetry(out_delayInSeconds);
        }
    }

    public static boolean isRetryableFailureHTTPStatus(int httpStatus) {
        int statusRange = httpStatus / 100;
        return httpStatus == 0 ||
                statusRange == 5 ||
                httpStatus == 429;
    }

    private Float jitteredRetryDelay() {
        if (mRetryDelayInSeconds < MIN_RETRY_DELAY) {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        } else if (mRetryDelayInSeconds > MAX_RETRY_DELAY) {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        } else {
            mRetryDelayInSeconds *= 2.0f;
        }
        float jitter = new Random().nextFloat();
        return (0.5f * mRetryDelayInSeconds * jitter + mRetryDelayInSeconds);
    }
}
