package jp.co.garnolin.bitnyanters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start example, no test: under Robolectric it does Unity's part. It starts GoogleSignIn as the
 * launcher does, calls the plugin as the game does, answers the sign-in screen with an account, and
 * prints each screen the plugin opens and each message it sends to the game. Run it with
 * {@code mvn test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		GoogleSignIn activity = Robolectric.buildActivity(GoogleSignIn.class).setup().get();
		GoogleSignIn.onInitialize();
		System.out.println("connected: " + GoogleSignIn.isConnected());
		GoogleSignIn.beginSignIn();
		// Run on its own, no account is remembered yet, so the first sign-in opens the screen.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("screen opened: " + screen.intent + ", request " + screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
				new Intent().putExtra("idToken", "example-id-token"));
		// Answered silently from the account just signed in, so the game gets the token twice.
		GoogleSignIn.beginSignIn();
		for (String message : Game.messages()) {
			System.out.println("to the game: " + message);
		}
	}
}
