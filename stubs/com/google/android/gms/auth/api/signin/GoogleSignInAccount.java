// Stand-in for Google Play services' GoogleSignInAccount. None is ever made: the stand-in signs nobody in.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
	private GoogleSignInAccount()
	{
	}

	public String a()
	{
		return null;
	}

	public String b()
	{
		return null;
	}

	public String c()
	{
		return null;
	}

	public String d()
	{
		return null;
	}

	public String e()
	{
		return null;
	}

	public String f()
	{
		return null;
	}
}
