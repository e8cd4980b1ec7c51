// Stand-in for Google Play services' GoogleSignInResult: always a failed sign-in without account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult
{
	GoogleSignInResult()
	{
	}

	public boolean isSuccess()
	{
		return false;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return null;
	}
}
