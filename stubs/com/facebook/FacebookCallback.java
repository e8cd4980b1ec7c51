// Stand-in for the Facebook SDK's FacebookCallback (without type parameter, as the app uses it):
// told how a Facebook log-in ended.
package com.facebook;

public interface FacebookCallback
{
	void onSuccess(Object result);

	void onCancel();

	void onError(FacebookException error);
}
