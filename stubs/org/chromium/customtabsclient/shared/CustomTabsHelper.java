// Small replacement for the Custom Tabs sample's CustomTabsHelper (sample code, no package): finds
// an installed browser that handles http pages and offers a Custom Tabs service.
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class CustomTabsHelper {
	public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

	/** The package of such a browser, or null when there is none. */
	public static String getPackageNameToUse(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
		// Takes the first match; the sample prefers the default browser.
		for (ResolveInfo info : pm.queryIntentActivities(page, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent service = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
			if (pm.resolveService(service, 0) != null) {
				return packageName;
			}
		}
		return null;
	}
}
