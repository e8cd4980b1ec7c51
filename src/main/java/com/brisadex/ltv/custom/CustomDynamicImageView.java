package com.brisadex.ltv.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for the pictures the layouts show (the Facebook image, the QR code).
 */
public class CustomDynamicImageView extends ImageView
{
	/**
	 * Both constructors only pass on; the second is the one layout inflation uses.
	 */
	public CustomDynamicImageView(Context context)
	{
		super(context);
	}

	public CustomDynamicImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
