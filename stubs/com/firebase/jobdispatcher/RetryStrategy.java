// Stand-in for Firebase JobDispatcher's RetryStrategy: the wait before a job that asked for it runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    /** Linear: 30 s after the first failure, 60 s after the second, ..., at most an hour. */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(30, 3600);

    private final int mInitialSeconds;
    private final int mMaximumSeconds;

    private RetryStrategy(int initialSeconds, int maximumSeconds) {
        mInitialSeconds = initialSeconds;
        mMaximumSeconds = maximumSeconds;
    }

    long backoffMillis(int failures) {
        return Math.min((long) mInitialSeconds * failures, mMaximumSeconds) * 1000L;
    }
}
