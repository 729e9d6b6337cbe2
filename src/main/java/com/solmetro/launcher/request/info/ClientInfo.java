/*
 * Client identity values that RequestDecorator puts into default request headers.
 */
package com.solmetro.launcher.request.info;

public interface ClientInfo {

    String getPlatform();
    String getVersion();
    String getAuthToken();
}
