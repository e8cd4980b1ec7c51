// Stand-in for the Facebook SDK's LoginResult. None is ever made: the stand-in SDK signs nobody in.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult
{
	private LoginResult()
	{
	}

	public AccessToken getAccessToken()
	{
		return null;
	}
}
