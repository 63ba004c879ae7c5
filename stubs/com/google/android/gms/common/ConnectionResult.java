// Stand-in for Google Play services' ConnectionResult (not rebuilt here). The stand-in client
// always connects, so none is made; it has no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	private final String errorMessage;

	public ConnectionResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException(errorMessage);
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
