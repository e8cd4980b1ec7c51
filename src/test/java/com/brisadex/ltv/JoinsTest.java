/*
 * Checks two pieces the manifest wires in: the Application's crash handler, which must post a
 * report to the server's debug address before passing the exception on, and the connectivity
 * receiver, which sends the device's push token. A class-wide recorder replaces the default
 * handler to capture what is passed on.
 */
package com.brisadex.ltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brisadex.ltv.prefs.AccountPrefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The parts the manifest joins: the Application's crash handler and the network receiver. */
public class JoinsTest extends ServerTest
{
	/** The exceptions handed on to the default handler, each with the debug report the stand-in held then. */
	private static final Map<Throwable, String> handedOn = new ConcurrentHashMap<>();

	@BeforeClass
	public static void recordTheDefaultHandler()
	{
		// Set before any test, so the Application created for each test wraps this recorder as the
		// handler it passes on to; the recorder stores the server's last debug report at that
		// moment.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.put(e, String.valueOf(server.last("debug"))));
	}

	@Test
	public void anUncaughtExceptionIsReportedToTheDebugAddressAndHandedOn()
	{
		Thread thread = new Thread(() ->
		{
			throw new IllegalStateException("crash on purpose");
		});
		thread.start();
		waitFor(() -> !thread.isAlive());
		// The report is posted asynchronously, so the test waits for one that names this
		// exception.
		waitFor(() -> server.last("debug") != null && server.last("debug").get("content").contains("crash on purpose"));
		Map<String, String> report = server.last("debug");
		assertEquals("ANDROID", report.get("platform"));
		assertEquals("com.brisadex.ltv(1.0)", report.get("package"));
		assertTrue(report.get("content").startsWith("java.lang.IllegalStateException: crash on purpose"));
		assertTrue(report.get("content").contains("JoinsTest"));
		Throwable crash = handedOn.keySet().stream().filter(e -> "crash on purpose".equals(e.getMessage())).findFirst().get();
		// The report held when the exception was passed on must already name the crash, so the
		// post had finished before the default handler ran.
		assertTrue("the report went out before the process would end", handedOn.get(crash).contains("crash on purpose"));
	}

	@Test
	public void aNetworkChangeSendsThePushTokenWithARightAuthCode()
	{
		Context app = RuntimeEnvironment.getApplication();
		// A connectivity broadcast makes the receiver send the token; the server's token for the
		// stored device id must equal the one saved in the prefs.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> server.deviceToken(AccountPrefs.getDeviceId(app)) != null);
		assertNotNull(AccountPrefs.getDeviceToken(app));
		assertEquals(AccountPrefs.getDeviceToken(app), server.deviceToken(AccountPrefs.getDeviceId(app)));
	}
}
