package com.brisadex.ltv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's start here: Robolectric is the host that creates the launcher activity, on a
 * landscape TV-sized screen, against the server stand-in. Commands come from standard input,
 * one a line (see README); after each one it prints what a viewer would see. Not a test.
 */
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest
{
	/**
	 * How many toasts show() has already printed; a toast is printed only when the shown count
	 * rises above this, so each appears once.
	 */
	private int toastsSeen = 0;
	/**
	 * The video URI already handed to play(); settle() plays a URI only when it differs from this
	 * one.
	 */
	private String playing;
	/**
	 * True from the drawer leaving STATE_IDLE until it returns to it; settle() runs longer
	 * meanwhile.
	 */
	private boolean drawerMoving;

	public static void main(String[] args)
	{
		// Set before JUnit starts the application, whose onCreate wraps this handler in its
		// CrashHandler, so a crash is reported first and then ends the program here.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
		{
			// Android's part: the app's process ends, a moment after its own handler has run.
			System.out.println("app stopped: " + e);
			e.printStackTrace(System.out);
			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException ignored)
			{
			}
			System.exit(1);
		});
		// Runs the single @Test run() under Robolectric; the exit status is 0 only if it passed.
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException
	{
		System.out.println("server stand-in on " + server.base());
		// setup() takes the activity through create, start and resume before any command.
		activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		drawer().addDrawerListener(new DrawerLayout.SimpleDrawerListener()
		{
			@Override
			public void onDrawerStateChanged(int newState)
			{
				drawerMoving = newState != DrawerLayout.STATE_IDLE;
			}
		});
		// 300 steps are 3 s, as "wait 3" would give, so startup answers show in the first
		// printout.
		steps(300);
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			if (line.isBlank())
			{
				continue;
			}
			System.out.println("> " + line);
			try
			{
				// At most three words, and the third keeps its spaces: "type txtEMail a b" gives
				// type, txtEMail, "a b".
				command(line.trim().split("\\s+", 3));
			} catch (IllegalArgumentException e)
			{
				System.out.println("error: " + e);
			} catch (RuntimeException e)
			{
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
			// Settling before show() lets the command's looper work and network answers appear in
			// the printout.
			settle();
			show();
		}
	}

	private void command(String[] words) throws IOException
	{
		switch (words[0])
		{
			case "tap":
				tap(view(words[1]));
				break;
			case "type":
				((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
				break;
			case "item":
				clickItem(view(words[1]).getId(), Integer.parseInt(words[2]));
				break;
			case "broadcast":
				Intent intent = new Intent(words[1]);
				if (words.length > 2)
				{
					// Only the first "=" splits: "MSG=a=b" gives extra MSG the value "a=b"; no "="
					// gives an empty value.
					String[] extra = words[2].split("=", 2);
					intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
				}
				activity.sendBroadcast(intent);
				break;
			case "wait":
				// Seconds to 10 ms steps: "wait 1.5" runs 150.
				steps((int) Math.round(Double.parseDouble(words[1]) * 100));
				break;
			case "shot":
				View screen = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				screen.draw(canvas);
				// front()'s view is drawn over the window, so a dialog in its own window is in the
				// picture too.
				front().draw(canvas);
				try (FileOutputStream out = new FileOutputStream(words[1]))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				// Any other word is a key name: "DPAD_UP" presses KEYCODE_DPAD_UP; names the
				// platform doesn't know give KEYCODE_UNKNOWN.
				int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + words[0]);
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
				{
					throw new IllegalArgumentException("unknown command " + words[0]);
				}
				press(keyCode);
		}
	}

	/** A click for a view with a click listener, else a touch down and up at its middle. */
	private void tap(View view)
	{
		if (view.hasOnClickListeners())
		{
			view.performClick();
			return;
		}
		touch(view, 0.5f);
	}

	/** The view of that id name (the app's, else the framework's: button1 / button2 of a dialog) in front, else in the activity. */
	private View view(String name)
	{
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		id = id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
		View view = front().findViewById(id);
		view = view != null ? view : activity.findViewById(id);
		if (view == null)
		{
			throw new IllegalArgumentException("no view " + name + " on the screen");
		}
		return view;
	}

	/**
	 * Runs the main looper and lets the background threads finish a moment (0.2 s, longer while the
	 * drawer moves, so that a short-lived dialog is still there for the next command); plays a new video.
	 */
	private void settle() throws IOException
	{
		// At least 20 steps (0.2 s), up to 100 (1 s) while the drawer moves; the drawer stopping
		// ends the longer run early.
		for (int i = 0; i < 20 || drawerMoving && i < 100; i++)
		{
			step();
		}
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		String uri = video.getVideoURIString();
		if (uri != null && !uri.equals(playing))
		{
			playing = uri;
			play(video, uri);
			// Settles again so the app's prepared or error handling shows before the next command.
			settle();
		}
	}

	/** A step in which an exception thrown on the main thread goes to the handler of uncaught ones. */
	@Override
	protected void step()
	{
		try
		{
			super.step();
		} catch (RuntimeException e)
		{
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
	}

	/** The player's part: prepared when the stream answers, else an error. */
	private static void play(ShadowVideoView video, String uri) throws IOException
	{
		// An unreachable URL throws IOException out through settle() and run().
		HttpURLConnection stream = (HttpURLConnection) new URL(uri).openConnection();
		// Only HTTP 200 counts as prepared; any other code is an error. The player argument is
		// always null.
		if (stream.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			video.getOnPreparedListener().onPrepared(null);
		} else
		{
			video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		stream.disconnect();
	}

	private void show()
	{
		if (dialog() != null)
		{
			System.out.println("dialog: " + dialogText());
		}
		if (ShadowToast.shownToastCount() > toastsSeen)
		{
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + toastText());
		}
		if (activity.findViewById(R.id.lin_ch_tv).getVisibility() == View.VISIBLE)
		{
			TextView name = (TextView) activity.findViewById(R.id.chname_tv);
			System.out.println("channel: " + ((TextView) activity.findViewById(R.id.chno_tv)).getText() + " "
					+ (name.getVisibility() == View.VISIBLE ? name.getText() : ""));
		}
		System.out.println("drawer: " + (drawer().isDrawerOpen(Gravity.START) ? "open" : "closed") + " ["
				+ drawerItems().trim().replace("\n", ", ") + "]");
		System.out.println("marquee: " + ((TextView) activity.findViewById(R.id.jingji_tv)).getText());
		System.out.println("video: " + shadowOf((VideoView) activity.findViewById(R.id.videoView))
				.getVideoURIString());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		System.out.println("volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " of "
				+ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				+ (activity.findViewById(R.id.boxed_vertical).isShown() ? ", bar shown" : ""));
		// Taking each started activity drains the list, so each is printed once.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
		{
			System.out.println("started: " + started.getAction() + " " + started.getData());
		}
		if (activity.isFinishing())
		{
			System.out.println("finished");
		}
		System.out.flush();
	}
}
