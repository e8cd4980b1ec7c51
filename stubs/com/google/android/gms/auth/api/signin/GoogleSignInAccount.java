// Stand-in for Google Play services' GoogleSignInAccount. None is ever made: the stand-in signs nobody in.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
	private GoogleSignInAccount()
	{
	}

	public String getId()
	{
		return null;
	}

	public String getIdToken()
	{
		return null;
	}

	public String getEmail()
	{
		return null;
	}

	public String getDisplayName()
	{
		return null;
	}

	public String getGivenName()
	{
		return null;
	}

	public String getFamilyName()
	{
		return null;
	}
}
