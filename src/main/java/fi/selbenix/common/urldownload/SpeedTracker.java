/*
 * Estimates transfer speed in bytes per second from cumulative byte counts sampled over a sliding
 * time window. Each addCurrentByteCount call records a timestamped sample, skipping samples that
 * come too soon after the last one, move backwards in time or show a shrinking count, then drops
 * the oldest samples that fall outside the window. getCurrentSpeed divides the byte difference by
 * the time difference between the oldest and newest retained samples. reset empties the list so a
 * new transfer starts from zero.
 */
package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeedTracker {

    private List<DataPoint> mDataPoints = new ArrayList<>();
    /**
     * Window length in seconds; samples older than this, relative to the newest, are pruned.
     */
    private double mTimeWindowDuration = 2.0;
    /**
     * Minimum spacing in seconds between stored samples; closer samples are discarded, not merged.
     */
    private double mMinimumTimeDelta = 0.1;

    public void addCurrentByteCount(long currentByteCount) {
        addCurrentByteCount(currentByteCount, SystemClock.elapsedRealtime());
    }

    private void addCurrentByteCount(long currentByteCount, long timestamp) {

        DataPoint latestExistingDataPoint =
                mDataPoints.size() > 0 ? mDataPoints.get(mDataPoints.size() - 1) : null;

        if (latestExistingDataPoint != null) {
            // Timestamps are milliseconds, so dividing by 1000 gives seconds, e.g. 1500 ms after
            // the last sample gives 1.5.
            double diff = (double) (timestamp - latestExistingDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS;
            if (diff < mMinimumTimeDelta) {
                return;
            }
        }
        // With a non-negative minimum delta, an earlier timestamp already returns at the delta
        // check above, so this branch logs only when the minimum delta was set negative.
        if (latestExistingDataPoint != null && timestamp < latestExistingDataPoint.getTimestamp()) {
            Log.error("Timestamp wasn't in ascending order");
            return;
        }
        if (latestExistingDataPoint != null && currentByteCount < latestExistingDataPoint.getByteValue()) {
            Log.error("Byte count cannot decrease");
            return;
        }

        // The DataPoint constructor throws IllegalArgumentException for a non-positive timestamp
        // or a negative byte count, so such input propagates to the caller.
        DataPoint newDataPoint = new DataPoint(timestamp, currentByteCount);
        mDataPoints.add(newDataPoint);

        // Drop the leading data points that fall outside the time window
        List<DataPoint> outsideOfWindowDataPoints = new ArrayList<>();
        // Samples are in ascending time order, so only a leading run can be out of the window;
        // e.g. with a 2 s window and samples at 1000, 1500 and 3200 ms, only the 1000 ms one (2.2
        // s old) is removed.
        for (DataPoint dataPoint : mDataPoints) {
            double diff = (double) (timestamp - dataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS;
            if (diff > mTimeWindowDuration) {
                outsideOfWindowDataPoints.add(dataPoint); // this data point is outside of the time window
            } else {
                break; // we just want to find the first datapoints which are outside of the window
            }
        }
        mDataPoints.removeAll(outsideOfWindowDataPoints);
    }

    public double getCurrentSpeed() {
        if (mDataPoints.size() < 2) {
            return 0.0;
        }
        DataPoint start = mDataPoints.get(0);
        DataPoint end = mDataPoints.get(mDataPoints.size() - 1);
        // Uses the oldest and newest retained samples; e.g. (1000 ms, 0 bytes) to (3000 ms, 500000
        // bytes) gives 500000 / 2.0 = 250000 bytes per second.
        double timeDelta = end.getTimestamp() - start.getTimestamp();
        if (timeDelta < 0.0) {
            Log.warn("Suspicious speed duration " + timeDelta);
            return 0.0;
        }
        double byteDelta = end.getByteValue() - start.getByteValue();
        if (byteDelta < 0.0) {
            Log.warn("Suspicious byte delta " + byteDelta);
            return 0.0;
        }
        return byteDelta / (timeDelta / TIMESTAMP_TO_SECONDS);
    }

    public void reset() {
        mDataPoints.clear();
    }

    public void setMinimumTimeDelta(double duration) {
        mMinimumTimeDelta = duration;
    }

    public void setTimeWindowDuration(double duration) {
        mTimeWindowDuration = duration;
    }

    private static final double TIMESTAMP_TO_SECONDS = 1000.0;

    public class DataPoint {
        private long mByteValue;
        private long mTimestampMillis;

        private DataPoint(long timestamp, long byteValue) {
            // Rejects non-positive timestamps and negative byte counts so every stored sample has
            // valid values.
            if (timestamp <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive");
            } else if (byteValue < 0) {
                throw new IllegalArgumentException("Byte value must be non-negative");
            } else {
                this.mByteValue = byteValue;
                this.mTimestampMillis = timestamp;
            }
        }

        public long getByteValue() {
            return mByteValue;
        }

        public long getTimestamp() {
            return mTimestampMillis;
        }
    }
}
