/*
 * Asks the user to share the app and records the answer. Three of the four buttons store a code
 * under share_app_flag in a private preferences file and then finish. The fourth finishes without
 * storing anything, so any earlier value stays. Share now also sends a plain-text link through
 * ACTION_SEND.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ShareAppActivity extends Activity
{
	Button shareNowButton;
	Button alreadySharedButton;
	Button dontAskAgainButton;
	Button shareNextTimeButton;
	int shareFlag = 0;	//	record what user clicked
	SharedPreferences prefs;
	

	//	share_app_flag values:
	//	0: user didn't interact with this activity
	//	1: user click Share now.
	//	2: user click I already shared
	//	3: user click Don't ask me again
	
	
	private void initButtons()
	{
		shareNowButton = (Button)findViewById(R.id.btn_share_now);
		alreadySharedButton = (Button)findViewById(R.id.btn_already_share);
		dontAskAgainButton = (Button)findViewById(R.id.btn_dont_ask_me_again);
		shareNextTimeButton = (Button)findViewById(R.id.btn_share_it_next_time);
		
		shareNowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saved before the share intent starts, so the choice is recorded even if the user
				// then abandons the share.
				shareFlag = 1;
				saveShareFlag();
				
				Toast.makeText(ShareAppActivity.this, getString(R.string.thanks_i_love_you), Toast.LENGTH_SHORT).show();

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				String text = "https://play.google.com/store/apps/details?id=com.calletor.tmgr.tapcountermgr";
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				// Started before finish, so the share target opens while this screen closes behind
				// it.
				ShareAppActivity.this.startActivity(sendIntent);
				
				ShareAppActivity.this.finish();
			}
		});
		
		alreadySharedButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				shareFlag = 2;
				saveShareFlag();
				
				Toast.makeText(ShareAppActivity.this, getString(R.string.thanks_i_love_you), Toast.LENGTH_SHORT).show();
				
				ShareAppActivity.this.finish();	
			}
		});
		
		dontAskAgainButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				shareFlag = 3;
				saveShareFlag();
				
				Toast.makeText(ShareAppActivity.this, getString(R.string.thanks_use_app), Toast.LENGTH_SHORT).show();

				ShareAppActivity.this.finish();	
			}
		});
		
		shareNextTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stores nothing, so any earlier share_app_flag value is kept.
				ShareAppActivity.this.finish();
			}
		});
		

	}
	
	/**
	 * Reopens the preferences file on each call and writes with commit, which saves synchronously
	 * before returning. Other code reading the same file name and key sees the latest choice.
	 */
	void saveShareFlag()
	{
		prefs = getSharedPreferences("JK.Fantasy_PlayRating.ini", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("share_app_flag", shareFlag);
		editor.commit();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.share_app_activity);
		initButtons();		
        
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
}
