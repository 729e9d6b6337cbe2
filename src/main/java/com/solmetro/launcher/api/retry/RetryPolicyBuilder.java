/*
 * Mutable builder for RetryPolicy that defaults to zero retries, no delay and ALWAYS. build hands
 * the values to createPolicy, which subclasses override to return their own policy type.
 */
package com.solmetro.launcher.api.retry;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class RetryPolicyBuilder<T> {

    private int maxRetries = 0;
    private RetryCondition<T> condition = RetryCondition.ALWAYS;
    private long delayMillis = 0;

    RetryPolicyBuilder() {
    }

    public RetryPolicyBuilder<T> setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Stores milliseconds, so setDelay(2, TimeUnit.SECONDS) keeps 2000. Negative values are
     * rejected only at build.
     */
    public RetryPolicyBuilder<T> setDelay(long delay, TimeUnit timeUnit) {
        this.delayMillis = timeUnit.toMillis(delay);
        return this;
    }

    public RetryPolicyBuilder<T> setCondition(@NonNull RetryCondition<T> condition) {
        this.condition = condition;
        return this;
    }

    public RetryPolicy<T> build() {
        return this.createPolicy(this.maxRetries, this.delayMillis, this.condition);
    }

    protected RetryPolicy<T> createPolicy(int maxRetries, long delayMillis, @NonNull RetryCondition<T> condition) {
        return new RetryPolicy<>(maxRetries, delayMillis, condition);
    }
}
