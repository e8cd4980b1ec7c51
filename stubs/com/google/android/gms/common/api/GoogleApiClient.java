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

	/** Connect/disconnect: nothing to do. */
	public void e()
	{
	}

	/** Whether it is connected (never). */
	public boolean i()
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

		/** Build. */
		public GoogleApiClient b()
		{
			return new GoogleApiClient();
		}
	}
}
