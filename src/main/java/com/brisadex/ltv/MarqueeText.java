/*
 * Switches the text between one scrolling line and a still line cut off with an ellipsis.
 */
package com.brisadex.ltv;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The announcement line: its text scrolls between startScroll and stopScroll.
 */
public class MarqueeText extends TextView
{
	public MarqueeText(Context context)
	{
		super(context);
	}

	public MarqueeText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void startScroll()
	{
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
		// A TextView's marquee moves only while the view is selected, so this starts it and
		// stopScroll's setSelected(false) halts it.
		setSelected(true);
	}

	public void stopScroll()
	{
		setSelected(false);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
