package com.brisadex.ltv.custom;

import android.content.Context;

/**
 * A dialog with a message and OK / cancel buttons, as ConfirmDialog.
 */
public class MessageDialog extends ConfirmDialog
{
	/**
	 * Adds nothing: same layout, ids and listeners as ConfirmDialog.
	 */
	public MessageDialog(Context context, int themeResId)
	{
		super(context, themeResId);
	}
}
