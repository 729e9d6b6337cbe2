package com.solmetro.launcher.webapps.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceProviderType;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.R;
import com.solmetro.launcher.util.GdServiceUtils;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.ScreenUtils;

import java.util.Vector;

public class ServiceWebApp extends WebAppItem {

    public ServiceWebApp(Drawable icon, String name, String url, String webAppId) {
        super(icon, name, url, webAppId);
    }

    @Override
    public int getType() {
        // Item type 4, where UrlWebApp reports 5.
        return 4;
    }

    @Override
    public void launch(Activity context) {
        if (TextUtils.isEmpty(url)) {
            Logger.info(ServiceWebApp.class, "Failed to launch web app " + getLabel() + ": url is empty.");
            ScreenUtils.showToast(context, R.string.web_app_invalid_url_error);
            return;
        }
        // Remains null unless some provider passes isGoodAccessPackage; the loop stops at the
        // first such provider.
        GDServiceProvider goodAccess = null;
        Vector<GDServiceProvider> providers = GDAndroid.getInstance().getServiceProvidersFor("com.solmetro.gdservice.open-url.http",
                "1.0.0.0", GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION);
        // Read only after a provider has been found, since launch returns early otherwise.
        boolean doSendTo = true;
        if (providers != null && !providers.isEmpty()) {
            for (GDServiceProvider provider : providers) {
                String address = GdServiceUtils.getProviderAddress(provider);
                if (GdServiceUtils.isGoodAccessPackage(address)) {
                    goodAccess = provider;
                    // When this app is itself the provider, the message is delivered locally
                    doSendTo = !context.getPackageName().equals(address);
                    break;
                }
            }
        }
        if (goodAccess == null) {
            showLaunchFailure(context, getLabel());
            return;
        }
        if (doSendTo) {
            try {
                // The hosting app's client listener is registered again before every send.
                GDServiceClient.setServiceClientListener(HostingApp.getInstance().getClientServiceListener());
                GDServiceClient.sendTo(
                        goodAccess.getAddress(),
                        "com.solmetro.gdservice.open-url.http",
                        "1.0.0.0",
                        "open",
                        url,
                        null,
                        GDICCForegroundOptions.PreferPeerInForeground);
            } catch (GDServiceException e) {
                // A failed send is only logged; the user gets no toast on this path.
                Logger.error(ServiceWebApp.class, "LAUNCHER_LIB", "Failed to launch "
                        + context.getPackageName() + " with command " + getActivityName());
            }
        } else {
            GDServiceListener gdServiceListener = HostingApp.getInstance().getServiceListener();
            // If the hosting app has no service listener, the launch does nothing and shows
            // nothing.
            if (gdServiceListener != null) {
                Logger.debug(ServiceWebApp.class, "Using GDServiceListener directrly.");
                // Passes the same service, version, command and URL that sendTo would, with this
                // item's getPackageName() as the sender.
                gdServiceListener.onReceiveMessage(getPackageName(),
                        "com.solmetro.gdservice.open-url.http",
                        "1.0.0.0",
                        "open",
                        url,
                        null,
                        null);
            }
        }
    }

    /**
     * Also reached when providers exist but none is accepted by isGoodAccessPackage.
     */
    private static void showLaunchFailure(Activity context, String name) {
        Toast.makeText(context, R.string.web_app_bba_not_installed, Toast.LENGTH_SHORT).show();
        Logger.info(ServiceWebApp.class, "Failed to launch web app " + name
                + ": there are no open-url service providers.");
    }

}
