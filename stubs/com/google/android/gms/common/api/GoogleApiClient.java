// Stand-in for Google Play services' GoogleApiClient (not rebuilt here): connect() always succeeds
// and calls onConnected at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
	private final ConnectionCallbacks callbacks;
	private final Map<Object, Object> apiOptions;
	private boolean connected;

	private GoogleApiClient(ConnectionCallbacks callbacks, Map<Object, Object> apiOptions) {
		this.callbacks = callbacks;
		this.apiOptions = apiOptions;
	}

	public Object getApiOptions(Object api) {
		return apiOptions.get(api);
	}

	public void connect() {
		connected = true;
		if (callbacks != null) {
			// Runs onConnected inside connect; Play services reports it later, asynchronously.
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle bundle);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult connectionResult);
	}

	public static class Builder {
		private final Map<Object, Object> apiOptions = new HashMap<>();
		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			// The listener is dropped, so onConnectionFailed never runs, unlike Play services.
			return this;
		}

		public <O> Builder addApi(Object api, O options) {
			apiOptions.put(api, options);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks, apiOptions);
		}
	}
}
