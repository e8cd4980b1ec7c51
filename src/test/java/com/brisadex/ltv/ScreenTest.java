/*
 * Checks the screen's other parts in the running activity: the notice dialog's line wrapping
 * measured with native graphics, the announcement refreshed on a timer, the volume controls, the
 * back-key exit, pushed messages and status broadcasts, the public IP sent with the channel URL
 * request, the self-update install intent and the page-link image. Timed behavior is driven by
 * idling the main looper by seconds or minutes, and the server's answers are changed with
 * server.set before each idle.
 */
package com.brisadex.ltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.brisadex.ltv.prefs.AccountPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Notice (its text measured as the screen draws it), announcement, volume, exit, messages, public IP, self-update and the Facebook page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest extends ServerTest
{
	/**
	 * Gives null while the line is hidden, so a test can tell no announcement from an empty one.
	 */
	private String marquee()
	{
		TextView marquee = (TextView) activity.findViewById(R.id.jingji_tv);
		return marquee.getVisibility() == View.VISIBLE ? marquee.getText().toString() : null;
	}

	/**
	 * The TV landscape qualifiers fix the dialog's width, so the wrap check measures against a
	 * known layout.
	 */
	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
	public void theNoticeDialogWrapsTheDisclaimerToItsWidthAndCloses()
	{
		start();
		press(KeyEvent.KEYCODE_MENU);
		front().findViewById(R.id.noticeButton).performClick();
		TextView disclaimer = (TextView) front().findViewById(R.id.disclaimerTextView);
		// The wrapped text is filled in after the dialog shows, so this waits for more than three
		// lines.
		waitFor(() -> disclaimer.getText().toString().split("\n").length > 3);
		String[] lines = disclaimer.getText().toString().split("\n");
		// Each line, measured with the view's own paint, must fit inside the padding, so the
		// inserted breaks alone keep every line within the width.
		float width = disclaimer.getWidth() - disclaimer.getPaddingLeft() - disclaimer.getPaddingRight();
		for (String line : lines)
		{
			assertTrue(line, disclaimer.getPaint().measureText(line) <= width);
		}
		front().findViewById(R.id.bt_close).performClick();
		waitFor(() -> dialog() == null);
	}

	@Test
	public void theAnnouncementIsFetchedAgainEveryFiveMinutes()
	{
		start();
		// A plain OK answer hides the announcement after the next five-minute fetch, and a real
		// text shows it after the following one; the last set puts a text back for later tests.
		server.set("notice", "OK");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> marquee() == null);
		server.set("notice", "Tonight: the final live on 11.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> "Tonight: the final live on 11.".equals(marquee()));
		server.set("notice", "Welcome to LTV! Maintenance tonight from 02:00 to 03:00.");
	}

	@Test
	public void theVolumeBarTheChannelDialogButtonsAndTheArrowsSetTheVolume()
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		start();
		activity.findViewById(R.id.speaker_volume).performClick();
		View bar = activity.findViewById(R.id.boxed_vertical);
		assertTrue(bar.isShown());
		// A touch a quarter of the way down the vertical bar sets more than half the maximum, so
		// the bar's top is the loud end.
		touch(bar, 0.25f);
		int set = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(set > audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);

		activity.sendBroadcast(new Intent("com.yxh.updata"));
		waitFor(() -> dialog() != null);
		// The dialog's temp_small button lowers the volume by one step; later, RIGHT during
		// playback raises it back to the bar's value.
		touch(front().findViewById(R.id.temp_small), 0.5f);
		assertEquals(set - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		waitFor(() -> dialog() == null);
		clickItem(R.id.ch_list2, 0);
		waitFor(() -> videoUri() != null);
		prepared();
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(set, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backClosesTheDrawerThenAsksBeforeExiting()
	{
		start();
		// The first BACK only closes the drawer, with no dialog; the second asks before exiting,
		// and OK finishes the activity.
		press(KeyEvent.KEYCODE_BACK);
		waitFor(() -> !drawer().isDrawerOpen(Gravity.START));
		assertEquals(null, dialog());
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(activity.getString(R.string.alert_finsh) + " | OK | Cancel", dialogText());
		front().findViewById(android.R.id.button1).performClick();
		assertTrue(activity.isFinishing());

		// After destroy, five idle minutes must bring no new announcement request: the last one
		// still carries L2TV, the id used while logged out, and not the e-mail set afterwards.
		controller.pause().stop().destroy();
		AccountPrefs.setLoggedIn(activity, true);
		AccountPrefs.setEmail(activity, "after@example.com");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		steps(50);
		assertEquals("the announcement is no longer fetched", "L2TV", server.last("LTV_NOTICE").get("REGISTER_ID"));
	}

	@Test
	public void aPushedMessageAndTheStatusBroadcastsAreShown()
	{
		start();
		// A pushed message is shown in a dialog, closed here with OK.
		activity.sendBroadcast(new Intent("GLOBAL_ReceivedPushNotification").putExtra("MESSAGE", "Hello viewers"));
		waitFor(() -> dialogText() != null && dialogText().contains("Hello viewers"));
		front().findViewById(android.R.id.button1).performClick();

		activity.sendBroadcast(new Intent("com.yxh.error.msg").putExtra("MSG_TEXT", "Server busy"));
		waitFor(() -> "Server busy".equals(toastText()));
		activity.sendBroadcast(new Intent("com.yxh.error.mac").putExtra("msg", "Device not allowed"));
		waitFor(() -> "Device not allowed".equals(toastText()));
		press(KeyEvent.KEYCODE_MENU);
		front().findViewById(R.id.noticeButton).performClick();
		step();
		// The feedback message toasts and closes the notice dialog that was opened just before.
		activity.sendBroadcast(new Intent("com.yxh.Player_FeedBack.msg").putExtra("msg", "Thanks"));
		waitFor(() -> "Thanks".equals(toastText()) && dialog() == null);
		activity.sendBroadcast(new Intent("com.yxh.Player_Register.msg").putExtra("msg", "E-mail taken"));
		waitFor(() -> "E-mail taken".equals(toastText()));
		// After the register message, the front dialog holds the disclaimer view.
		assertNotNull(dialog().findViewById(R.id.disclaimerTextView));
		activity.sendBroadcast(new Intent("com.yxh.Player_NULL"));
		// Player_NULL carries no extra and gives a fixed toast text.
		waitFor(() -> "未輸入序號".equals(toastText()));
	}

	@Test
	public void thePublicIpGoesWithTheChannelUrlCall()
	{
		start();
		// Waits for the IP lookup and lets its answer settle before the click, so the channel URL
		// request carries it as REGISTER_IP.
		waitFor(() -> server.last("GetMyIP") != null);
		steps(20);
		clickItem(R.id.ch_list2, 0);
		waitFor(() -> videoUri() != null);
		assertEquals("127.0.0.1", server.last("LTV_CHANNEL_URL").get("REGISTER_IP"));
		// Then waits until no Volley NetworkDispatcher thread is still running.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetworkDispatcher));
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception
	{
		// Version 2 on the server makes the app fetch an update at start; finally puts version 1
		// back so later starts find none.
		server.set("version", "2");
		try
		{
			start();
		} finally
		{
			server.set("version", "1");
		}
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		// The installer gets a content URI under the app's own authority and the package MIME
		// type, and tmp.apk in the cache holds the served body.
		assertEquals("content", install.getData().getScheme());
		assertEquals("com.brisadex.ltv", install.getData().getAuthority());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(activity.getCacheDir(), "tmp.apk");
		assertTrue(new String(Files.readAllBytes(apk.toPath())).contains("versionCode 2"));
	}

	@Test
	public void theFacebookImageOpensThePage()
	{
		start();
		shadowOf(activity).clearNextStartedActivities();
		// Clicking adImageView2 starts a view of the page's timeline link.
		activity.findViewById(R.id.adImageView2).performClick();
		assertEquals("https://www.facebook.com/example.page/timeline",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
