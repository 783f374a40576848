/*
 * Shows an AlertDialog whose button opens the link in promote_store_link through an ACTION_VIEW
 * intent; Cancel just closes it. setActivity must run before showDialog.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/*	Menu "my app category": a dialog whose button opens the store's list of this maker's apps.
 */
public class PromoteDialog
{
	Activity activity;

	void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	void showDialog()
	{
		new AlertDialog.Builder(activity)
				.setTitle(R.string.promote_title)
				.setMessage(R.string.promote_message)
				.setPositiveButton(R.string.promote_open_store, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The link is read from resources when the button is pressed.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.promote_store_link)));
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
