// Stand-in for Google Play services' Status: the outcome of a call; it carries nothing here.
package com.google.android.gms.common.api;

public final class Status
{
}
