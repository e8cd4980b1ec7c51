// Stand-in for an obfuscated Facebook SDK class (app event logging set-up): does nothing.
package com.facebook.a;

import android.content.Context;

public final class g
{
	private g()
	{
	}

	public static void a(Context context)
	{
	}
}
