package com.brisadex.ltv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs WebViewActivity against the server stand-in, started in-process with ltv.server pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest
{
	protected static StubServer server;
	protected WebViewActivity activity;

	@BeforeClass
	public static void startServer()
	{
		server = StubServer.start(0, "stubs/server/data.txt");
		System.setProperty("ltv.server", server.base());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** Starts the app and waits until its start-up has opened the drawer with the channels. */
	protected WebViewActivity start()
	{
		activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		waitFor(() -> drawer().isDrawerOpen(Gravity.START));
		return activity;
	}

	/**
	 * Lets the clock, the main looper and the background threads run until the condition holds,
	 * drawing the window as a display would (the drawer's animation moves when it is drawn). The
	 * bound outlasts the 20 s a call left waiting by an earlier test holds ServerApi's lock.
	 */
	protected void waitFor(BooleanSupplier condition)
	{
		for (int i = 0; i < 2500 && !condition.getAsBoolean(); i++)
		{
			step();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** 10 ms pass: on the clock for the main looper, and for real for the background threads. */
	protected void step()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		View decor = activity == null ? null : activity.getWindow().getDecorView();
		if (decor != null)
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		try
		{
			Thread.sleep(10);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	protected DrawerLayout drawer()
	{
		return (DrawerLayout) activity.findViewById(R.id.drawerLayout);
	}

	/** The texts of the drawer's channel list. */
	protected String drawerItems()
	{
		ListView list = (ListView) activity.findViewById(R.id.ch_list2);
		StringBuilder items = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			View item = list.getAdapter().getView(i, null, list);
			items.append(((TextView) item.findViewById(R.id.ch_item_text)).getText()).append('\n');
		}
		return items.toString();
	}

	/** The text of the newest toast, or null. */
	protected static String toastText()
	{
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
	}
}
