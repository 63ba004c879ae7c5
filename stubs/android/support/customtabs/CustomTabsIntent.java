// Small replacement for the Custom Tabs support library's CustomTabsIntent (no version of it is
// served): a VIEW Intent marked as a Custom Tab by its session extra, opened on launchUrl.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsIntent {
	public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

	public final Intent intent;

	private CustomTabsIntent(Intent intent) {
		this.intent = intent;
	}

	public void launchUrl(Context context, Uri url) {
		intent.setData(url);
		context.startActivity(intent);
	}

	public static final class Builder {
		public CustomTabsIntent build() {
			Bundle extras = new Bundle();
			extras.putBinder(EXTRA_SESSION, null);
			return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW).putExtras(extras));
		}
	}
}
