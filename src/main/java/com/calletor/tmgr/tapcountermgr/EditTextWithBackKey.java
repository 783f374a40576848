/*
 * Sees keys before the input method does and calls the listener when Back is released.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/** An EditText that reports when Back closes the keyboard while it has focus. */
public class EditTextWithBackKey extends AppCompatEditText
{
	/**
	 * Optional; while it is null, Back is not reported.
	 */
	VoidCallback backKeyListener;

	public EditTextWithBackKey(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnEditTextWithBackKeyEventListener(VoidCallback listener)
	{
		backKeyListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// The keyboard closes on the Back key's release, so onDone runs once, on ACTION_UP.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& backKeyListener != null) {
			backKeyListener.onDone();
		}
		// The event is still passed on, so the keyboard closes as usual and the listener only
		// observes it.
		return super.onKeyPreIme(keyCode, event);
	}
}
