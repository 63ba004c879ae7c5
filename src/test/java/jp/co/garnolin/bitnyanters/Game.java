package jp.co.garnolin.bitnyanters;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The tests' side of the game: what the plugin sent it, and a fresh start of the app. */
final class Game {
	/** The messages that reached the game, as "object.method(message)". */
	static List<String> messages() {
		List<String> messages = new ArrayList<>();
		// Only what UnityPlayer logs under "Unity", in sending order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Starts GoogleSignIn as the launcher does, with the plugin's statics as in a new process. */
	static ActivityController<GoogleSignIn> start() throws ReflectiveOperationException {
		// Robolectric may keep a class loader across tests, so these statics would otherwise carry
		// an earlier test's client and photo.
		for (String name : new String[] {"sGoogleApiClient", "sPhotoUri"}) {
			Field field = GoogleSignIn.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		return Robolectric.buildActivity(GoogleSignIn.class).setup();
	}
}
