/*
 * Checks the plugin's browser side under Robolectric: opening a login page and catching the
 * redirect back. launchUrl runs against a fake browser installed in the shadow package manager,
 * with and without a Custom Tabs service, and the intent it starts is read from the game
 * activity's shadow. The redirect tests build NativeWebBrowser from a gameauth URI, check what
 * reaches the game, and then check that the activity returns to the game after a short delay and
 * finishes.
 */
package jp.co.garnolin.bitnyanters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeWebBrowserTest {
	private static final String PAGE = "https://example.com/login";

	/** The game's activity, with a browser installed that handles http, and Custom Tabs if asked. */
	private UnityPlayerActivity gameWithBrowser(boolean customTabs) {
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
		pages.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter names only http, the scheme CustomTabsHelper probes with.
		pages.addDataScheme("http");
		pm.addActivityIfNotPresent(browser);
		pm.addIntentFilterForActivity(browser, pages);
		if (customTabs) {
			ComponentName service = new ComponentName("org.example.browser", "org.example.browser.Tabs");
			pm.addServiceIfNotPresent(service);
			// This service filter is what lets resolveService find the browser, so
			// getPackageNameToUse returns its package.
			pm.addIntentFilterForService(service, new IntentFilter(CustomTabsHelper.ACTION_CUSTOM_TABS_CONNECTION));
		}
		return game;
	}

	@Test
	public void launchUrlOpensThePageInTheCustomTabsBrowser() {
		UnityPlayerActivity game = gameWithBrowser(true);
		NativeWebBrowser.launchUrl(PAGE);
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals("org.example.browser", opened.getPackage());
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(PAGE, opened.getDataString());
	}

	@Test
	public void launchUrlOpensThePageInAPlainBrowserWithoutCustomTabs() {
		UnityPlayerActivity game = gameWithBrowser(false);
		NativeWebBrowser.launchUrl(PAGE);
		Intent opened = shadowOf(game).getNextStartedActivity();
		// Without a Custom Tabs browser the intent names no package and is left to whatever
		// handles the page.
		assertNull(opened.getPackage());
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(PAGE, opened.getDataString());
	}

	private static Intent redirect(String uri) {
		// resolveActivity only matches filters that list every category of the intent, so this
		// checks that the manifest accepts browsable links.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	@Test
	public void redirectSendsTheCodeThenBringsTheGameToTheFront() {
		Intent intent = redirect("gameauth://callback?code=abc&state=1");
		ComponentName receiver = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		assertEquals(NativeWebBrowser.class.getName(), receiver.getClassName());

		NativeWebBrowser browser = Robolectric.buildActivity(NativeWebBrowser.class, intent).create().get();
		assertEquals(Arrays.asList("ProjectContext.OnOAuthSuccess(abc)"), Game.messages());
		browser.onBackPressed();
		// While the return is pending, back is swallowed and the activity stays open.
		assertFalse(browser.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent game = shadowOf(browser).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
		// The flags must be exactly REORDER_TO_FRONT, with nothing added.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, game.getFlags());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void redirectWithoutCodeIsAnErrorAlsoOnANewIntent() {
		ActivityController<NativeWebBrowser> controller =
				Robolectric.buildActivity(NativeWebBrowser.class, redirect("gameauth://callback?error=denied")).setup();
		// The new intent is handled like the first; an error carries the whole redirect URI.
		controller.newIntent(redirect("gameauth://callback?code=xyz"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(Arrays.asList("ProjectContext.OnOAuthError(gameauth://callback?error=denied)",
				"ProjectContext.OnOAuthSuccess(xyz)"), Game.messages());
		assertTrue(controller.get().isFinishing());
	}
}
