// Stand-in for Google Play services' GoogleApiClient: a client that never connects to anything.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private GoogleApiClient()
	{
	}

	/** Nothing to connect to. */
	public void connect()
	{
	}

	/** Never connected. */
	public boolean isConnected()
	{
		return false;
	}

	public static final class Builder
	{
		public Builder(Context context)
		{
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}
}
