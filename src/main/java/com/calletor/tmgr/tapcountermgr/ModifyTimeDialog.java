/*
 * Lets the user edit one timestamp down to the second. The constructor loads the millisecond value
 * into a Calendar. onCreate then inflates the layout and wires the date and number pickers so each
 * change writes straight into that Calendar. Confirm passes the Calendar's milliseconds to the
 * TimeChangeListener and then dismisses; Cancel or back dismisses without calling back. The
 * Calendar is the only shared state, so the value handed back is whatever the pickers last set.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

public class ModifyTimeDialog extends Dialog
{
	Context context;

	TextView messageView;
	DatePicker datePicker;
	NumberPicker hoursPicker;
	NumberPicker minutesPicker;
	NumberPicker secondsPicker;
	
	Button confirmButton;
	Button cancelButton;

	/**
	 * Holds the edited moment in the default time zone; every picker listener changes it and
	 * Confirm reads it.
	 */
	Calendar calendar;
	
	String itemTitle;
	/**
	 * Initial value only; edits never write back to this field.
	 */
	long timeMillis;
	
	TimeChangeListener callback;
	
	
	public ModifyTimeDialog(Context context, int theme, String itemTitle, long timeMillis, TimeChangeListener callback)
	{
		super(context, theme);
		this.context = context;
		this.itemTitle = itemTitle;
		this.timeMillis = timeMillis;
		this.callback = callback;
		
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(this.timeMillis);
		// Milliseconds are zeroed because no picker can edit them. For example, 12:00:05.750
		// becomes 12:00:05.000, and the callback never carries the stray 750.
		calendar.set(Calendar.MILLISECOND, 0);
		//	recompute the calendar fields
		calendar.getTimeInMillis();
	}

	/**
	 * Must run after setContentView, since every findViewById here reads the inflated layout;
	 * onCreate keeps that order.
	 */
	void initViews()
	{
		messageView = (TextView)findViewById(R.id.tv_msg);
		LinearLayout llEnd = (LinearLayout)findViewById(R.id.ll_end_container);
		datePicker = (DatePicker)findViewById(R.id.date_picker_end);
		
		hoursPicker = (NumberPicker)findViewById(R.id.np_hours_end);
		minutesPicker = (NumberPicker)findViewById(R.id.np_minutes_end);
		secondsPicker = (NumberPicker)findViewById(R.id.np_seconds_end);
		CheckBox updateTotalCheckBox = (CheckBox)findViewById(R.id.cb_update_total);
		TextView tvMessage = (TextView)findViewById(R.id.tv_message);
		confirmButton = (Button)findViewById(R.id.btn_confirm);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		
		// Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
		// values change by scrolling rather than typing.
		hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// The ranges match HOUR_OF_DAY 0-23 and MINUTE/SECOND 0-59, so picker values go into the
		// Calendar without conversion.
		hoursPicker.setMaxValue(23);
		hoursPicker.setMinValue(0);

		minutesPicker.setMaxValue(59);
		minutesPicker.setMinValue(0);

		secondsPicker.setMaxValue(59);
		secondsPicker.setMinValue(0);
		
		// Seeded from the Calendar rather than timeMillis, so the pickers show local-time fields.
		hoursPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutesPicker.setValue(calendar.get(Calendar.MINUTE));
		secondsPicker.setValue(calendar.get(Calendar.SECOND));

        String msg = context.getResources().getString(R.string.Modify) + " " + itemTitle;
		messageView.setText(msg);
		
		// MONTH is zero-based in both Calendar and DatePicker, so it passes through unchanged;
		// March is 2 on both sides.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// Forces the Calendar to recompute after the set calls, so later reads see
				// normalised fields.
				calendar.getTimeInMillis();
			}
		});
		
		hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// HOUR_OF_DAY is the 24-hour field, matching the picker's 0-23 range.
				calendar.set(Calendar.HOUR_OF_DAY, newVal);
				calendar.getTimeInMillis();
			}
		});
		
		minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				calendar.set(Calendar.MINUTE, newVal);
				calendar.getTimeInMillis();
			}
		});
		
		secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				calendar.set(Calendar.SECOND, newVal);
				calendar.getTimeInMillis();
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the Calendar at click time, so it reflects the last date and time changes.
				// The callback runs before dismiss.
				callback.onTime(calendar.getTimeInMillis());
				ModifyTimeDialog.this.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ModifyTimeDialog.this.dismiss();
			}
		});
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android refuses window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_modify_clv1_one_item);
		setCancelable(true);
		initViews();
	}
}
