package com.facebook;

/**
 * Stand-in for the Facebook SDK's callback of a share.
 */
public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
