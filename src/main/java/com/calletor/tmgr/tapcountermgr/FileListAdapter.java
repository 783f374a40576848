/*
 * Shows a list of DriveFile entries, one row each with the file name and, when known, its creation
 * date and time, and highlights the row at selectedPosition. The list is held by reference, so
 * changes the caller makes to it appear on the next redraw.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class FileListAdapter extends BaseAdapter {

	/**
	 * -1 matches no position, so every row gets the darker background until a caller sets it.
	 */
	int selectedPosition = -1;

	Context context;

	ArrayList<DriveFile> items;

	public FileListAdapter(Context context, ArrayList<DriveFile> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated only when no recycled view is offered; the child lookups below run on every
			// call.
			convertView = View.inflate(context, R.layout.goo_drv_lv_item, null);
		}

		DriveFile item = items.get(position);

		LinearLayout rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_root);

		// The background is reset on each call because a recycled row may still carry the
		// highlight of another position.
		if (selectedPosition == position) {
			rootLayout.setBackgroundColor(0xff888888);
		} else {
			rootLayout.setBackgroundColor(0xff555555);
		}

		TextView fileName = (TextView) convertView.findViewById(R.id.tv_filename);
		fileName.setText(item.getFileName());

		LinearLayout createDateTime = (LinearLayout) convertView.findViewById(R.id.ll_create_date_time);

		long createdTime = item.getCreatedTime();
		// A createdTime of 0 means no time is known; the date block is made INVISIBLE rather than
		// GONE, which keeps its space so rows keep the same height.
		if (createdTime != 0) {
			Date date = new java.util.Date(createdTime);
			CharSequence dateText = DateFormat.format("yyyy/MM/dd", date.getTime());
			CharSequence timeText = DateFormat.format("kk:mm", date.getTime());

			TextView createDate = (TextView) convertView.findViewById(R.id.tv_create_date);
			TextView createTime = (TextView) convertView.findViewById(R.id.tv_create_time);

			createDate.setText(dateText.toString());
			createTime.setText(timeText.toString());

			createDateTime.setVisibility(View.VISIBLE);
		} else {
			createDateTime.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

}
