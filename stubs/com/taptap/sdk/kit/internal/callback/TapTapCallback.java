package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

/** Stand-in for the TapTap SDK's result callback. */
public interface TapTapCallback<T> {
	void onSuccess(T result);

	void onFail(TapTapException error);

	void onCancel();
}
