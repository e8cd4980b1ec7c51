package com.brisadex.ltv;

import android.app.Application;

/**
 * The program's Application: gives AppUtils its context and reports uncaught exceptions through
 * CrashHandler before the default handler gets them.
 */
public class LtvApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppUtils.appContext = this;
		// Wraps whatever handler is default at this point; one set after this replaces the
		// CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}
}
