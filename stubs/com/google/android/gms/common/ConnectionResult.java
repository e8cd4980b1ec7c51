// Stand-in for Google Play services' ConnectionResult: why a connection failed (the stand-in never reports one).
package com.google.android.gms.common;

public final class ConnectionResult
{
	private ConnectionResult()
	{
	}
}
