package com.brisadex.ltv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsWithItsMainLayoutWithoutServer()
	{
		System.setProperty("ltv.server", "http://127.0.0.1:1");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
		assertTrue(activity.findViewById(R.id.ch_list2) instanceof ListView);
		assertNotNull(activity.findViewById(R.id.videoView));
	}
}
