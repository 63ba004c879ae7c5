package jp.co.garnolin.bitnyanters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private GoogleSignIn activity;

	@Before
	public void startSignedOut() throws ReflectiveOperationException {
		activity = Game.start().get();
		GoogleSignIn.onInitialize();
		GoogleSignIn.beginSignOut();
		ShadowLog.clear();
	}

	/** The sign-in screen that the plugin opened, checked to be one, or null when none opened. */
	private IntentForResult signInScreen() {
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Null means the plugin answered silently without opening a screen.
		if (screen != null) {
			assertEquals(Auth.SignInApi.ACTION_SIGN_IN, screen.intent.getAction());
			assertEquals(9001, screen.requestCode);
		}
		return screen;
	}

	private void answer(IntentForResult screen, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	private void signInAs(String idToken) {
		GoogleSignIn.beginSignIn();
		answer(signInScreen(), Activity.RESULT_OK, new Intent().putExtra("idToken", idToken));
	}

	@Test
	public void connectsAsksForTheWebClientsIdTokenAndDisconnects() {
		assertTrue(GoogleSignIn.isConnected());
		GoogleSignIn.beginSignIn();
		// The screen asks for an ID token for the client id in the default_web_client_id resource.
		assertEquals(activity.getString(R.string.default_web_client_id),
				signInScreen().intent.getStringExtra("serverClientId"));
		GoogleSignIn.onFinalize();
		assertFalse(GoogleSignIn.isConnected());
	}

	@Test
	public void resolvedConnectionFailureReconnectsAndAFailedOneIsAnError() {
		GoogleSignIn.onFinalize();
		// Request 9002 carries the answer to a connection failure: RESULT_OK reconnects silently,
		// and RESULT_CANCELED, whose value is 0, becomes an error naming that code.
		activity.onActivityResult(9002, Activity.RESULT_OK, null);
		assertTrue(GoogleSignIn.isConnected());
		assertEquals(Collections.emptyList(), Game.messages());
		activity.onActivityResult(9002, Activity.RESULT_CANCELED, null);
		assertEquals(Collections.singletonList("ProjectContext.OnOAuthError(onConnectionFailed:resultCode 0)"),
				Game.messages());
	}

	@Test
	public void signInOpensTheScreenOnceThenAnswersSilently() {
		signInAs("token-1");
		GoogleSignIn.beginSignIn();
		// The second call finds the remembered account, opens no screen and sends the same token
		// again.
		assertNull(signInScreen());
		assertEquals(Arrays.asList("ProjectContext.OnOAuthSuccess(token-1)", "ProjectContext.OnOAuthSuccess(token-1)"),
				Game.messages());
	}

	@Test
	public void cancelledSignInSendsTheErrorStatus() {
		GoogleSignIn.beginSignIn();
		answer(signInScreen(), Activity.RESULT_CANCELED, null);
		assertEquals(Collections.singletonList("ProjectContext.OnOAuthError(Status{statusCode=12501})"), Game.messages());
	}

	@Test
	public void selectionOpensTheScreenWhileSignedIn() {
		signInAs("token-1");
		GoogleSignIn.beginSignInSelection();
		answer(signInScreen(), Activity.RESULT_OK, new Intent().putExtra("idToken", "token-2"));
		assertEquals("ProjectContext.OnOAuthSuccess(token-2)", Game.messages().get(1));
	}

	@Test
	public void signOutEndsAndTheNextSignInOpensTheScreen() {
		signInAs("token-1");
		GoogleSignIn.beginSignOut();
		assertEquals("ProjectContext.OnOAuthEnd()", Game.messages().get(1));
		GoogleSignIn.beginSignIn();
		assertTrue(signInScreen() != null);
	}
}
