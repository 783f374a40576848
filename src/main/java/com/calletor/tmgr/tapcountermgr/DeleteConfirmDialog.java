/*
 * Builds a titleless dialog that shows the record text inside the delete_record_message string and
 * returns the user's choice through the callback. Confirm dismisses first, then passes the
 * checkbox state. Cancel and Back close the dialog without calling back.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Asks whether to delete one history record. Confirm reports whether the record is also to be
 * taken out of the counter's totals (the checkbox); Cancel reports nothing.
 */
public class DeleteConfirmDialog extends Dialog
{
	String text;
	BooleanCallback callback;

	public DeleteConfirmDialog(Context context, String text, BooleanCallback callback)
	{
		super(context, android.R.style.Theme_Dialog);
		this.text = text;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_delete_record);
		setCancelable(true);

		// Final so the confirm listener can read its state when clicked.
		final CheckBox updateTotalCheckBox = (CheckBox)findViewById(R.id.cb_update_total);
		((TextView)findViewById(R.id.tv_message)).setText(
				getContext().getString(R.string.delete_record_message, text));

		((Button)findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				callback.onResult(updateTotalCheckBox.isChecked());
			}
		});

		((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
