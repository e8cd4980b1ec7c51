// Stand-in for Google Play services' GoogleSignInApi: every sign-in result is a failure,
// silent sign-in does nothing and signing out reports at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi
{
	public GoogleSignInResult getSignInResultFromIntent(Intent data)
	{
		return new GoogleSignInResult();
	}

	public void silentSignIn(GoogleApiClient client)
	{
	}

	public PendingResult<Status> signOut(GoogleApiClient client)
	{
		return new PendingResult<>(new Status());
	}
}
