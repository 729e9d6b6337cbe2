// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
// A request goes to the target application as an Intent (action com.solmetro.gd.icc.SERVICE,
// package = address, String extras service, version, method, params, requestID), started from the
// application context kept by GDAndroid.activityInit.
package com.solmetro.gd.icc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceProviderType;

import java.util.UUID;

public final class GDServiceClient {
    public static final String ACTION_SERVICE = "com.solmetro.gd.icc.SERVICE";
    private static volatile GDServiceClientListener listener;

    private GDServiceClient() {
    }

    public static void setServiceClientListener(GDServiceClientListener clientListener) {
        listener = clientListener;
    }

    /** Returns the request id; the listener's onMessageSent follows on the main looper. */
    public static String sendTo(String address, String service, String version, String method, Object params,
                                String[] attachments, GDICCForegroundOptions option) throws GDServiceException {
        boolean offered = false;
        for (GDServiceProvider provider : GDAndroid.getInstance().getServiceProvidersFor(
                service, version, GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION)) {
            offered |= address != null && address.equals(provider.getAddress());
        }
        if (!offered) {
            throw new GDServiceException("No provider at " + address + " offers " + service + " " + version);
        }
        Context context = GDAndroid.getInstance().getApplicationContext();
        if (context == null) {
            throw new GDServiceException("Container not initialised (no activityInit)");
        }
        final String requestId = UUID.randomUUID().toString();
        Intent intent = new Intent(ACTION_SERVICE).setPackage(address)
                .putExtra("service", service).putExtra("version", version).putExtra("method", method)
                .putExtra("params", params == null ? null : String.valueOf(params))
                .putExtra("requestID", requestId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new GDServiceException("Application " + address + " cannot receive " + service);
        }
        final GDServiceClientListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(() -> current.onMessageSent(address, requestId, attachments));
        }
        return requestId;
    }
}
