// Stand-in for Google Play services' GoogleSignInResult: always a failed sign-in without account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult
{
	GoogleSignInResult()
	{
	}

	/** Whether the sign-in succeeded. */
	public boolean c()
	{
		return false;
	}

	/** The signed-in account. */
	public GoogleSignInAccount a()
	{
		return null;
	}
}
