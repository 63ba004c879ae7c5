// Stand-in for the sign-in service of Google Play services (not rebuilt here): it remembers the
// account that signed in last, in this process. The sign-in screen is an Intent with ACTION_SIGN_IN
// and the client id that the ID token is asked for in the extra "serverClientId"; the screen answers
// with the chosen account's ID token in the extra "idToken".
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
	public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi {
		public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
		/**
		 * Kept only in this object for the process, unlike Google's sign-in, which keeps the
		 * signed-in account across restarts.
		 */
		private GoogleSignInAccount lastAccount;

		public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
			int code = lastAccount != null ? GoogleSignInStatusCodes.SUCCESS : GoogleSignInStatusCodes.SIGN_IN_REQUIRED;
			return new OptionalPendingResult<>(new GoogleSignInResult(lastAccount, new Status(code)));
		}

		public OptionalPendingResult<Status> signOut(GoogleApiClient client) {
			lastAccount = null;
			return new OptionalPendingResult<>(new Status(GoogleSignInStatusCodes.SUCCESS));
		}

		public Intent getSignInIntent(GoogleApiClient client) {
			GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(GOOGLE_SIGN_IN_API);
			return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			String idToken = data == null ? null : data.getStringExtra("idToken");
			if (idToken == null) {
				return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
			}
			lastAccount = new GoogleSignInAccount(idToken);
			return new GoogleSignInResult(lastAccount, new Status(GoogleSignInStatusCodes.SUCCESS));
		}
	}
}
