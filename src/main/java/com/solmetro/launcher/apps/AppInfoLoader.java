/*
 * Builds an AppInfo for a package name: the icon and label come from the package manager, then an
 * XML raw resource listing section shortcuts is parsed into descriptors and attached. loadAppInfo
 * resolves icon and label and creates the AppInfo. It then loads the package's Resources, may
 * switch to a resources package named in the app's meta-data, and hands the parsed XML to
 * parseSections. Each failure after the AppInfo exists is logged, and that same AppInfo is
 * returned with whatever it holds so far.
 */
package com.solmetro.launcher.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.solmetro.launcher.R;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.appresources.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppInfoLoader {
    private Context context;

    public AppInfoLoader(Context context) {
        this.context = context;
    }

    @SuppressWarnings("ConstantConditions")
    public AppInfo loadAppInfo(String packageName) {
        final PackageManager pm = context.getPackageManager();
        Drawable icon;
        // Three chat packages get the bundled chat icon instead of their own; any other package
        // the package manager cannot find gets the system default activity icon.
        if (packageName.equals("com.solmetro.eagoodconnect")
                || packageName.equals("com.solmetro.goodconnect")
                || packageName.equals("com.solmetro.goodconnect2.enterprise")) {
            icon = context.getResources().getDrawable(R.drawable.launcher_chat);
        } else {
            try {
                icon = pm.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                        "Failed to extract application icon for " +
                                packageName +
                                ", using default");
                icon = pm.getDefaultActivityIcon();
            }
        }

        // Stays empty when the package is not found. The chat title is set inside the same try, so
        // the chat packages also keep an empty label if the lookup fails.
        String label = "";
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if (packageName.equals("com.solmetro.eagoodconnect")
                    || packageName.equals("com.solmetro.goodconnect")
                    || packageName.equals("com.solmetro.goodconnect2.enterprise")) {
                label = context.getResources().getString(R.string.launcher_chat_title);
            } else if (appInfo != null) {
                label = pm.getApplicationLabel(appInfo).toString();
            }


        } catch (final PackageManager.NameNotFoundException e) {
            Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to extract application label for" + packageName);
        }


        // Created before any resource work so every early return below still yields an app with
        // icon, label and launch flag, just without sections.
        AppInfo appInfo = new AppInfo(icon, label, packageName);

        Resources appResources = getAppResources(packageName);
        if (appResources == null) {
            Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to extract " + packageName + " resources.");
            return appInfo;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into the surrounding text nodes.
        factory.setCoalescing(true);
        DocumentBuilder dBuilder;

        try {
            dBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to load parser configuration for " + packageName);
            return appInfo;
        }

        //If meta-data for sections resources is not set, use default configuration
        String resourcesPackage = packageName;

        // A non-null, non-blank name under the meta-data key, other than the excluded package,
        // replaces the resources package. The NullPointerException branch covers an app that
        // declares no meta-data, where the bundle is null.
        try {
            ApplicationInfo metaDataAppInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String resPkgName = metaDataAppInfo.metaData.getString("GOOD_LAUNCHER_RES_PKG");

            if (ServiceProviderPackages.isValidPackage(resPkgName)) {
                resourcesPackage = resPkgName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB", "There are no sections resource package name provided in meta-data. Using " + packageName + " by default.");
        } catch (NullPointerException e) {
            Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB", "Failed to retrieve meta-data for " + packageName + ".");
        }
        Document sectionsConfig;

        try {
            // getIdentifier returns 0 when the raw resource is missing; openRawResource(0) then
            // throws Resources.NotFoundException, handled below.
            int sectionsConfigIdentifier = appResources.getIdentifier("launcher_sections", "raw", resourcesPackage);

            InputStream configurationInputStream = appResources.openRawResource(sectionsConfigIdentifier);
            InputSource configurationSource = new InputSource();

            // The reader decodes with the platform default charset.
            configurationSource.setCharacterStream(new InputStreamReader(configurationInputStream));
            sectionsConfig = dBuilder.parse(configurationSource);
        } catch (IOException ioe) {
            Logger.errorTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to extract sections configuration for " +
                            resourcesPackage);
            return appInfo;
        } catch (SAXException se) {
            Logger.errorTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to parse sections configuration for " +
                            resourcesPackage);
            return appInfo;
        } catch (Resources.NotFoundException nfe) {
            Logger.infoTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to extract sections configuration for" +
                            resourcesPackage);
            return appInfo;
        }

        parseSections(appInfo, sectionsConfig, appResources, resourcesPackage);

        return appInfo;
    }

    /**
     * Walks every section element anywhere in the document and adds one descriptor per element
     * that passes all checks; elements that fail are skipped without logging. title, action, icon
     * and type are required, while enabled is optional.
     */
    private void parseSections(AppInfo appInfo, Document sectionsConfig,
                               Resources appResources, String resourcesPackage) {
        if (sectionsConfig == null)
            return;

        NodeList sectionItemNodes = sectionsConfig.getElementsByTagName("section");

        if (sectionItemNodes == null) return;

        String packageName = appInfo.getPackageName();

        for (int i = 0; i < sectionItemNodes.getLength(); i++) {
            Node sectionNode = sectionItemNodes.item(i);
            String name = getNodeAttribute(sectionNode, "title");
            String action = getNodeAttribute(sectionNode, "action");
            String icon = getNodeAttribute(sectionNode, "icon");
            String type = getNodeAttribute(sectionNode, "type");
            String policy = getNodeAttribute(sectionNode, "enabled");


            if (name != null && action != null && icon != null && type != null) {
                int sectionType = 0;
                try {
                    // A non-numeric type, for example type="a", skips the element.
                    sectionType = Integer.valueOf(type);
                } catch (NumberFormatException ex) {
                    continue;
                }
                String title;
                Drawable drawable;
                // title and icon are resource names looked up in the resources package. An unknown
                // name gives identifier 0, the lookup throws, and the element is skipped.
                try {
                    title = appResources.getText(appResources.getIdentifier(name, "string", resourcesPackage)).toString();
                    drawable = appResources.getDrawable(appResources.getIdentifier(icon, "drawable", resourcesPackage));
                } catch (Resources.NotFoundException ex) {
                    continue;
                }

                // A missing enabled attribute makes Integer.valueOf(null) throw
                // NumberFormatException, so absent and non-numeric values both keep the default 1.
                // Only enabled="2" marks the section restricted.
                int policyVal = 1;
                try {
                    policyVal = Integer.valueOf(policy);
                } catch (NumberFormatException ex) {
                    // leave it as 1
                }

                // The descriptor carries the app's own package name even when titles and icons
                // came from another resources package.
                AppDescriptor sectionInfo = new AppDescriptor(title, drawable,
                        packageName, action, sectionType, policyVal == 2);
                appInfo.addSection(sectionInfo);
            }
        }
    }

    /**
     * Returns null, after logging, when the package cannot be found; loadAppInfo then returns the
     * app without sections.
     */
    private Resources getAppResources(String packageName) {
        Resources appResources;
        try {
            appResources = ResourceLoader.getResourcesForPackage(context, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorTagged(AppInfoLoader.class, "LAUNCHER_LIB",
                    "Failed to get resources for application package " +
                            packageName);

            return null;
        }

        return appResources;
    }

    /**
     * Returns the attribute's value, or null when the node has no attribute of that name.
     */
    private String getNodeAttribute(Node node, String attrName) {
        String nodeValue = null;
        Node attrNode = node.getAttributes().getNamedItem(attrName);
        if (attrNode != null) {
            nodeValue = attrNode.getNodeValue();
        }

        return nodeValue;
    }
}
