// Stand-in for an unnamed obfuscated library's set-up call; it has nothing to set up.
package com.b.a;

import android.content.Context;

public final class a_2
{
	private a_2()
	{
	}

	public static void a(Context context)
	{
	}
}
