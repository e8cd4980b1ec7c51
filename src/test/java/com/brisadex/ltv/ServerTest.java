package com.brisadex.ltv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
	protected ActivityController<WebViewActivity> controller;
	protected WebViewActivity activity;

	@BeforeClass
	public static void startServer()
	{
		server = StubServer.start(0, "stubs/server/data.txt");
		// Set before any activity is built. A test that points ltv.server elsewhere must set it
		// back to server.base() for the tests after it.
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
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		activity = controller.get();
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
		// 2500 steps of at least 10 ms each make at least 25 s, which is longer than the 20 s
		// lock.
		for (int i = 0; i < 2500 && !condition.getAsBoolean(); i++)
		{
			step();
		}
		// Checked once more, so a condition that becomes true on the last step still passes.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** 10 ms pass: on the clock for the main looper, and for real for the background threads. */
	protected void step()
	{
		// Delayed main-thread work runs only as this clock moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		if (activity != null)
		{
			View decor = activity.getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		try
		{
			// Real time, since the background threads don't run on the looper's clock.
			Thread.sleep(10);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** That many steps. */
	protected void steps(int count)
	{
		for (int i = 0; i < count; i++)
		{
			step();
		}
	}

	/** A finger's touch, down and up, at the middle of the view's width and that share of its height. */
	protected void touch(View view, float yShare)
	{
		long now = SystemClock.uptimeMillis();
		float y = view.getHeight() * yShare;
		// Both events share the down time and the up comes 50 ms later, so the view takes it as a
		// tap rather than a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, y, 0));
		step();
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
			// A null convertView makes the adapter build a fresh row, so rows scrolled out of
			// sight are read too.
			View item = list.getAdapter().getView(i, null, list);
			items.append(((TextView) item.findViewById(R.id.ch_item_text)).getText()).append('\n');
		}
		return items.toString();
	}

	/** The text of the newest toast, or null. */
	protected static String toastText()
	{
		Toast toast = ShadowToast.getLatestToast();
		// The toast's view must hold a TextView with the app's id message, or this throws
		// NullPointerException.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
	}

	/** The top dialog that shows, or null. */
	protected static Dialog dialog()
	{
		Dialog top = null;
		// Dialogs shown later come later in the list, so the last one still showing is the top
		// one.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
			{
				top = dialog;
			}
		}
		return top;
	}

	/** The window in front: the top dialog's if one shows, else the activity's. */
	protected View front()
	{
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	/** Presses a key of the remote in the window in front, and lets the screen show it. */
	protected void press(int keyCode)
	{
		// front() is asked again for the up event, since the down event may open or close a
		// dialog.
		front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		step();
	}

	/** The texts of the top dialog, or null. */
	protected static String dialogText()
	{
		return dialog() == null ? null : texts(dialog().getWindow().getDecorView(), new StringBuilder()).toString();
	}

	/** The texts of the visible TextViews (buttons and fields too) under a view. */
	protected static StringBuilder texts(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			// Texts are joined with " | ", so a title and two buttons give "Title | OK | Cancel".
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	/** The URI the video view was last given, or null. */
	protected String videoUri()
	{
		return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString();
	}

	/** The player's part: the stream opened, as a device would report it. */
	protected void prepared()
	{
		// The listener gets a null MediaPlayer, so app code it runs must not use the player.
		shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
	}

	/** Clicks an item of a list, as a tap or the remote's centre key on it does. */
	protected void clickItem(int listId, int position)
	{
		ListView list = (ListView) front().findViewById(listId);
		list = list != null ? list : (ListView) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
