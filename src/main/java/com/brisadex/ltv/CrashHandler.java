/*
 * Uncaught-exception handler that builds a plain-text report of the exception, its thread, its
 * stack frames and its direct cause. It sends the report with ServerApi.sendDebugLog when
 * AppUtils.appContext is set and a network is connected. It then always hands the exception to the
 * handler it received in the constructor.
 */
package com.brisadex.ltv;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler)
	{
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		StackTraceElement[] stackTrace = e.getStackTrace();
		String currentThreadName = thread.toString();
		String report = e.toString();
		report += "\n\n";

		// Stack trace
		report += "--------- Stack trace ---------\n\n";

		report = report + currentThreadName;

		for (StackTraceElement aStackTrace : stackTrace)
		{
			report += "    " + aStackTrace.toString() + "\n";
		}

		report += "-------------------------------\n\n";

		// Cause
		report += "--------- Cause ---------\n\n";
		// Only the immediate cause is listed, and deeper causes in the chain are left out.
		Throwable cause = e.getCause();
		if (cause != null)
		{
			report += cause.toString() + "\n\n";
			StackTraceElement[] causeStackTrace = cause.getStackTrace();
			for (StackTraceElement aCauseStack : causeStackTrace)
			{
				report += "    " + aCauseStack.toString() + "\n";
			}
		}

		final String fullReport = report + "-------------------------------\n\n";

		if (AppUtils.appContext != null && AppUtils.isNetworkConnected(AppUtils.appContext))
		{
			Thread sendThread = new Thread()
			{
				@Override
				public void run()
				{
					ServerApi.sendDebugLog(AppUtils.appContext, fullReport);
				}
			};
			sendThread.start();
			// The default handler ends the process: give the report up to 3 s to go out first
			try
			{
				sendThread.join(3000);
			} catch (InterruptedException ignored)
			{
			}
		}

		// Reached on every path, whether the report was sent, timed out or skipped.
		defaultHandler.uncaughtException(thread, e);
	}
}
