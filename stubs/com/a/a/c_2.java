// Stand-in for an obfuscated image-loading library: c_2.b(context).a(url).a(imageView)
// downloads the picture on a background thread and shows it in the view on the main thread.
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class c_2
{
	private static final c_2 LOADER = new c_2();

	private c_2()
	{
	}

	/** The loader. */
	public static c_2 b(Context context)
	{
		return LOADER;
	}

	/** A request for the picture at url. */
	public Request a(URL url)
	{
		return new Request(url);
	}

	public static final class Request
	{
		private final URL url;

		private Request(URL url)
		{
			this.url = url;
		}

		/** Loads the picture into view; if it can't be had the view is left as it is. */
		public void a(final ImageView view)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					final Bitmap bitmap;
					try
					{
						InputStream in = url.openStream();
						try
						{
							bitmap = BitmapFactory.decodeStream(in);
						} finally
						{
							in.close();
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						return;
					}
					if (bitmap == null)
					{
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							view.setImageBitmap(bitmap);
						}
					});
				}
			}.start();
		}
	}
}
