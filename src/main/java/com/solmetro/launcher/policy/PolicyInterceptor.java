/*
 * Hook receiving policies once the store reports them saved.
 */
package com.solmetro.launcher.policy;

import com.solmetro.launcher.models.Policies;

public interface PolicyInterceptor {

    void intercept(Policies policies);
}
