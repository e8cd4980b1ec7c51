// Stand-in for the Facebook SDK's AccessToken. None is ever made: the stand-in SDK signs nobody in.
package com.facebook;

public final class AccessToken
{
	private AccessToken()
	{
	}

	public String getUserId()
	{
		return null;
	}
}
