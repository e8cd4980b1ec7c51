// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for; the stand-in keeps nothing.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	/** The default sign-in options. */
	public static final GoogleSignInOptions e = new GoogleSignInOptions();

	private GoogleSignInOptions()
	{
	}

	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		/** Ask for an ID token for the given server client id. */
		public Builder a(String serverClientId)
		{
			return this;
		}

		/** Ask for the e-mail address. */
		public Builder b()
		{
			return this;
		}

		/** Build. */
		public GoogleSignInOptions d()
		{
			return new GoogleSignInOptions();
		}
	}
}
