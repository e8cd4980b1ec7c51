/*
 * Builds a dialog in code: a dark vertical panel with a white message above a row of OK and cancel
 * buttons. Callers set the message and each button's listener after construction.
 */
package com.brisadex.ltv.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a message and OK / cancel buttons.
 */
public class ConfirmDialog extends Dialog
{
	private final TextView messageView;
	private final Button okButton;
	private final Button cancelButton;

	public ConfirmDialog(Context context, int themeResId)
	{
		super(context, themeResId);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundColor(Color.rgb(32, 32, 48));
		layout.setPadding(40, 30, 40, 30);

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(20);
		layout.addView(messageView);

		LinearLayout buttons = new LinearLayout(context);
		okButton = new Button(context);
		// The framework ids button1 and button2 let callers find these buttons by the ids the
		// platform's alert dialogs use; the tests tap button1 to confirm.
		okButton.setId(android.R.id.button1);
		okButton.setText(android.R.string.ok);
		cancelButton = new Button(context);
		cancelButton.setId(android.R.id.button2);
		cancelButton.setText(android.R.string.cancel);
		buttons.addView(okButton);
		buttons.addView(cancelButton);
		layout.addView(buttons);

		setContentView(layout);
	}

	public void setMessage(String message)
	{
		messageView.setText(message);
	}

	/**
	 * Until a listener is set, a click on either button does nothing, and nothing here dismisses
	 * the dialog, so a listener must close it itself.
	 */
	public void setOkListener(View.OnClickListener listener)
	{
		okButton.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener)
	{
		cancelButton.setOnClickListener(listener);
	}
}
