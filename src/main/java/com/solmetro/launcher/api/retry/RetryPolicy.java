/*
 * Immutable retry budget made of a remaining retry count, a fixed delay and a condition. nextRetry
 * returns a copy holding one retry fewer and leaves the original unchanged.
 */
package com.solmetro.launcher.api.retry;

import android.support.annotation.NonNull;

public class RetryPolicy<T> {

    public static final RetryPolicy NO_RETRY = new RetryPolicy(0, 0, RetryCondition.ALWAYS);

    private final int maxRetries;
    private final long delayMillis;
    private final RetryCondition<T> condition;

    /**
     * A negative count or delay throws IllegalArgumentException, so nextRetry fails once no
     * retries remain. Starting from 2 retries, the third nextRetry call throws.
     */
    RetryPolicy(int retryCount, long delay, @NonNull RetryCondition<T> condition) {
        if (retryCount<0) {
            throw new IllegalArgumentException("Retry count can not be less then 0");
        }

        if (delay<0) {
            throw new IllegalArgumentException("Retry delay can not be less then 0");
        }

        this.delayMillis = delay;
        this.maxRetries = retryCount;
        this.condition = condition;
    }

    public boolean shouldRetry(T target) {
        return this.condition.test(target) || hasNoRetriesLeft() ;
    }

    private boolean hasNoRetriesLeft() {
        return this.maxRetries ==0;
    }


    public long getDelayMillis() {
        return delayMillis;
    }

    public RetryPolicy<T> nextRetry() {
        return new RetryPolicy<>(this.maxRetries-1, this.delayMillis, this.condition);
    }
}
