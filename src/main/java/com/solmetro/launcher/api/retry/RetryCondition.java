/*
 * Predicate that decides on a target value, with raw ALWAYS and NEVER constants usable for any
 * target type.
 */
package com.solmetro.launcher.api.retry;

public interface RetryCondition<T> {

    RetryCondition ALWAYS = new RetryCondition(){

        @Override
        public boolean test(Object target) {
            return true;
        }
    };

    RetryCondition NEVER = new RetryCondition(){

        @Override
        public boolean test(Object target) {
            return false;
        }
    };

    boolean test(T target);
}
