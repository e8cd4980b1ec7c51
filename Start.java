package com.brisadex.ltv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's start here: Robolectric is the host that creates the launcher activity, on a
 * landscape TV-sized screen, against the server stand-in. Commands come from standard input,
 * one a line (see README); after each one it prints what a viewer would see. Not a test.
 */
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest
{
	private int toastsSeen = 0;

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException
	{
		System.out.println("server stand-in on " + server.base());
		activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		for (int i = 0; i < 300; i++)
		{
			step();
		}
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
				command(line.trim().split("\\s+", 3));
			} catch (RuntimeException e)
			{
				System.out.println("error: " + e);
			}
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
				AdapterView<?> list = (AdapterView<?>) view(words[1]);
				int position = Integer.parseInt(words[2]);
				list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
				break;
			case "broadcast":
				Intent intent = new Intent(words[1]);
				if (words.length > 2)
				{
					String[] extra = words[2].split("=", 2);
					intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
				}
				activity.sendBroadcast(intent);
				break;
			case "wait":
				for (long i = Math.round(Double.parseDouble(words[1]) * 100); i > 0; i--)
				{
					step();
				}
				break;
			case "shot":
				View screen = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				screen.draw(canvas);
				front().draw(canvas);
				try (FileOutputStream out = new FileOutputStream(words[1]))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + words[0]);
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
				{
					throw new IllegalArgumentException("unknown command " + words[0]);
				}
				front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
	}

	/** A click for a view with a click listener, else a touch down and up at its middle. */
	private static void tap(View view)
	{
		if (view.hasOnClickListeners())
		{
			view.performClick();
			return;
		}
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The top dialog that shows, or null. */
	private static Dialog dialog()
	{
		Dialog top = null;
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
	private View front()
	{
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	/** The view of that id name in the window in front, else in the activity. */
	private View view(String name)
	{
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View view = front().findViewById(id);
		view = view != null ? view : activity.findViewById(id);
		if (view == null)
		{
			throw new IllegalArgumentException("no view " + name + " on the screen");
		}
		return view;
	}

	/** Runs the main looper and lets the background threads finish a moment. */
	private void settle()
	{
		for (int i = 0; i < 50; i++)
		{
			step();
		}
	}

	private void show()
	{
		Dialog dialog = dialog();
		if (dialog != null)
		{
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
		}
		if (ShadowToast.shownToastCount() > toastsSeen)
		{
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + toastText());
		}
		if (activity.findViewById(R.id.lin_ch_tv).getVisibility() == View.VISIBLE)
		{
			System.out.println("channel: " + ((TextView) activity.findViewById(R.id.chno_tv)).getText() + " "
					+ ((TextView) activity.findViewById(R.id.chname_tv)).getText());
		}
		System.out.println("drawer: " + (drawer().isDrawerOpen(Gravity.START) ? "open" : "closed") + " ["
				+ drawerItems().trim().replace("\n", ", ") + "]");
		System.out.println("marquee: " + ((TextView) activity.findViewById(R.id.jingji_tv)).getText());
		System.out.println("video: " + shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoView))
				.getVideoURIString());
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
		{
			System.out.println("started: " + started.getAction() + " " + started.getData());
		}
		System.out.flush();
	}

	/** The texts of the visible TextViews (buttons and fields too) under a view. */
	private static StringBuilder texts(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
