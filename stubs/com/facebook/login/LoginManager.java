// Stand-in for the Facebook SDK's LoginManager: logging in never succeeds (nothing happens
// and no callback is called), logging out does nothing.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager
{
	private static final LoginManager INSTANCE = new LoginManager();

	private LoginManager()
	{
	}

	public static LoginManager getInstance()
	{
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
	}

	public void logOut()
	{
	}
}
