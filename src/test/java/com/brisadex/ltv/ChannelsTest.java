/*
 * Checks channel browsing and playback in the activity against the test server: the channel dialog
 * and the drawer, drawer clicks that play a channel URL, zapping with the arrow keys, number entry
 * with the digit keys, and the drawer's ads. Results are read from the views (overlay number and
 * name, drawer items, dialog text), the VideoView's URI, stored prefs and the server's last
 * requests. Since nothing is decoded, tests call the player's prepared and error callbacks
 * themselves.
 */
package com.brisadex.ltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brisadex.ltv.prefs.AccountPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Browsing, playing, zapping and number entry. */
public class ChannelsTest extends ServerTest
{
	/**
	 * The overlay's number and name joined by a space, e.g. "2 World Report".
	 */
	private String overlay()
	{
		return ((TextView) activity.findViewById(R.id.chno_tv)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.chname_tv)).getText();
	}

	@Test
	public void theChannelDialogBrowsesTypesRoundAndTheScreenTogglesTheDrawer()
	{
		start();
		activity.sendBroadcast(new Intent("com.yxh.updata"));
		waitFor(() -> dialog() != null);
		// LEFT switches the open channel dialog to the Movies type and its channels; the dialog
		// then closes by itself and the drawer opens on that type's list.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(dialogText(), dialogText().startsWith("Movies | 021 Classic Movies | 022 Family Cinema |"));
		waitFor(() -> dialog() == null && drawer().isDrawerOpen(Gravity.START));
		assertEquals("021 Classic Movies\n022 Family Cinema\n", drawerItems());
		// A click on the screen area closes the drawer, and CENTER opens it again.
		activity.findViewById(R.id.rel).performClick();
		waitFor(() -> !drawer().isDrawerOpen(Gravity.START));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> drawer().isDrawerOpen(Gravity.START));
	}

	@Test
	public void aDrawerItemPlaysItsChannelWithTheStTokenOfItsExpiryAndReportsWhatFails() throws Exception
	{
		start();
		// The server object's lock is held while clicking and stepping; the click and fifty steps
		// must finish within ten seconds, so the screen does not wait on an answer held back
		// behind that lock.
		synchronized (server)
		{
			long begin = System.nanoTime();
			clickItem(R.id.ch_list2, 1);
			steps(50);
			assertTrue("the screen goes on while the server answers", System.nanoTime() - begin < 10_000_000_000L);
		}
		waitFor(() -> videoUri() != null);
		// The URL carries the channel, ex and an st token; st must equal the unpadded URL-safe
		// Base64 of the MD5 of ex's digits.
		Matcher uri = Pattern.compile("/live/2\\.m3u8\\?ch=2&ex=(\\d+)&st=([\\w-]+)$").matcher(videoUri());
		assertTrue(videoUri(), uri.find());
		byte[] md5 = MessageDigest.getInstance("MD5").digest(uri.group(1).getBytes());
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(md5), uri.group(2));
		assertEquals("2 World Report", overlay());
		assertEquals(activity.getString(R.string.load_video), dialogText());
		// The channel being played is saved as CURR_CH_NO.
		assertEquals("2", StorageUtil.getPrefString("CURR_CH_NO", activity));

		// Twenty idle seconds without a prepared callback give the network-error toast and close
		// the loading dialog; a later error callback shows load_error and clears CURR_CH_NO.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(activity.getString(R.string.wrong_wangluo), toastText());
		assertNull(dialog());
		shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnErrorListener()
				.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(activity.getString(R.string.load_error), dialogText());
		assertEquals("", StorageUtil.getPrefString("CURR_CH_NO", activity));
	}

	@Test
	public void aPlayAnswerThatIsNoUrlIsShownAndNothingPlays()
	{
		start();
		// Logged in with an e-mail the server does not know, the play request answers with a
		// message instead of a URL; it is toasted and no video URI is set.
		AccountPrefs.setLoggedIn(activity, true);
		AccountPrefs.setEmail(activity, "nobody@example.com");
		clickItem(R.id.ch_list2, 0);
		waitFor(() -> "Please log in again.".equals(toastText()));
		assertNull(videoUri());
	}

	@Test
	public void upAndDownPlayThePreviousAndNextChannelOfTheType()
	{
		start();
		clickItem(R.id.ch_list2, 0);
		waitFor(() -> videoUri() != null);
		prepared();
		waitFor(() -> !drawer().isDrawerOpen(Gravity.START));
		List<String> played = new ArrayList<>();
		// Starting on channel 1: DOWN plays 2, UP plays 1, and UP again wraps round to 3, the last
		// channel of the type.
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP })
		{
			String before = videoUri();
			press(key);
			// Each key waits for a new URI and calls the prepared callback before the next key, so
			// every zap starts from a playing channel.
			waitFor(() -> !before.equals(videoUri()));
			prepared();
			played.add(overlay());
		}
		assertEquals(List.of("2 World Report", "1 Morning News", "3 Business Daily"), played);
	}

	@Test
	public void digitsPlayTheirChannelAfterAPauseUnlessUnknownOrAlreadyOn()
	{
		start();
		// Two digits pressed in a row make 22; after the pause channel 22 plays and the drawer
		// switches to its type.
		press(KeyEvent.KEYCODE_2);
		press(KeyEvent.KEYCODE_2);
		assertEquals("22", ((TextView) activity.findViewById(R.id.chno_tv)).getText().toString());
		waitFor(() -> videoUri() != null);
		assertTrue(videoUri(), videoUri().contains("/live/22.m3u8"));
		assertEquals("021 Classic Movies\n022 Family Cinema\n", drawerItems());
		prepared();

		// Entering the channel already on toasts wrong1, and an unknown number such as 99 toasts
		// wrong; neither changes the overlay.
		press(KeyEvent.KEYCODE_2);
		press(KeyEvent.KEYCODE_2);
		waitFor(() -> activity.getString(R.string.wrong1).equals(toastText()));
		press(KeyEvent.KEYCODE_9);
		press(KeyEvent.KEYCODE_9);
		waitFor(() -> activity.getString(R.string.wrong).equals(toastText()));
		assertEquals("22 Family Cinema", overlay());
	}

	@Test
	public void theDrawersAdsOpenTheirLinksAndOneWithoutLinkSaysSo()
	{
		start();
		// Waits for the ads request, then a few steps so the images are set before the rounds.
		waitFor(() -> server.last("LTV_ADVERTISMENT") != null);
		steps(20);
		List<String> clicks = new ArrayList<>();
		shadowOf(activity).clearNextStartedActivities();
		// Each round closes the drawer until the ad image changes, clicks the ad and records the
		// started link or, if none, the toast. The three rounds must cover both linked ads and the
		// one without a link, in any order, hence the set.
		for (int i = 0; i < 3; i++)
		{
			ImageView ad = (ImageView) activity.findViewById(R.id.adImageView3);
			Drawable shown = ad.getDrawable();
			activity.findViewById(R.id.rel).performClick();
			waitFor(() -> !drawer().isDrawerOpen(Gravity.START) && ad.getDrawable() != shown);
			int toasts = ShadowToast.shownToastCount();
			activity.findViewById(R.id.adImageView3).performClick();
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
			Intent link = shadowOf(activity).getNextStartedActivity();
			clicks.add(link != null ? link.getDataString() : toastText());
			activity.findViewById(R.id.rel).performClick();
			waitFor(() -> drawer().isDrawerOpen(Gravity.START));
		}
		assertEquals(Set.of("http://www.example.com/promo", "http://www.example.com/sports",
				activity.getString(R.string.click_advertising)), new HashSet<>(clicks));
	}
}
