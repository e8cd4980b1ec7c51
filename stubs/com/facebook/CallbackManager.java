// Stand-in for the Facebook SDK's CallbackManager: gets the activity results of a Facebook
// log-in; since the stand-in never starts one, no result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	/** Returns whether the result belonged to a Facebook log-in (never, here). */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		private Factory()
		{
		}

		public static CallbackManager create()
		{
			return new CallbackManager()
			{
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					return false;
				}
			};
		}
	}
}
