package com.brisadex.ltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StartTest extends ServerTest
{
	@Test
	public void startUpListsTheServersChannelsAndOpensTheDrawer()
	{
		start();
		assertEquals("001 Morning News\n002 World Report\n003 Business Daily\n", drawerItems());
		assertEquals("L2TV", server.last("LTV_NOTICE").get("REGISTER_ID"));
		assertNotNull(server.last("APP_VERSION"));
		// Every dialog shown during start-up is checked, not just the top one, so an update dialog
		// that has closed again still fails the test.
		for (Dialog shown : ShadowDialog.getShownDialogs())
		{
			String text = texts(shown.getWindow().getDecorView(), new StringBuilder()).toString();
			assertFalse("the same version starts no update", text.contains(activity.getString(R.string.waitdown)));
		}
		assertEquals("Welcome to LTV! Maintenance tonight from 02:00 to 03:00.",
				((TextView) activity.findViewById(R.id.jingji_tv)).getText().toString());
	}

	@Test
	public void startsWithItsMainLayoutAndShowsTheNetworkErrorWithoutServerAndNoDrawer()
	{
		System.setProperty("ltv.server", "http://127.0.0.1:1");
		activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
		assertTrue(activity.findViewById(R.id.ch_list2) instanceof ListView);
		assertNotNull(activity.findViewById(R.id.videoView));
		waitFor(() -> activity.getString(R.string.wrong_wangluo).equals(toastText()));
		activity.findViewById(R.id.rel).performClick();
		waitFor(() -> activity.getString(R.string.warmning).equals(toastText()));
		System.setProperty("ltv.server", server.base());
	}

	@Test
	public void tipsOtherThanOkAreShownAndTheirToastCancelledFiveSecondsLater()
	{
		server.set("tips", "This device is on a trial list.");
		try
		{
			start();
		} finally
		{
			// Restored even if start() throws, because the server is static and later tests expect
			// the tips answer "OK".
			server.set("tips", "OK");
		}
		waitFor(() -> "This device is on a trial list.".equals(toastText()));
		assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		// Advances only the main looper's clock, by 5 s and without a real wait, so the toast's
		// delayed cancel runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}
}
