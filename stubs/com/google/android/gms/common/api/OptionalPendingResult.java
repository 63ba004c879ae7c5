// Stand-in for Google Play services' pending results (not rebuilt here): the stand-in service
// answers at once, so every result is done.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
	private final R result;

	public OptionalPendingResult(R result) {
		this.result = result;
	}

	public boolean isDone() {
		return true;
	}

	public R get() {
		return result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
