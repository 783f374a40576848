/*
 * Asks the user to rate the app and stores the answer as play_rating_flag in the
 * JK.Fantasy_PlayRating.ini preferences. Each answer button sets ratingFlag, saves it, shows a
 * thank-you toast and closes the screen; Rate now also opens the store page. Rate next time and
 * Back close without saving, so any earlier flag stays as it was.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class PlayRatingActivity extends Activity
{
	Button rateNowButton;
	Button alreadyRatedButton;
	Button dontAskAgainButton;
	Button rateNextTimeButton;
	/**
	 * Stays 0 until a button sets it, and only those buttons save it.
	 */
	int ratingFlag = 0;	//	record what user clicked
	SharedPreferences prefs;
	

	//	play_rating_flag values:
	//	0: user didn't interact with this activity
	//	1: user click Rate now.
	//	2: user click I already rated
	//	3: user click Don't ask me again
	
	
	private void initButtons()
	{
		rateNowButton = (Button)findViewById(R.id.btn_rate_now);
		alreadyRatedButton = (Button)findViewById(R.id.btn_already_rated);
		dontAskAgainButton = (Button)findViewById(R.id.btn_rating_dont_ask_again);
		rateNextTimeButton = (Button)findViewById(R.id.btn_rate_next_time);
		
		rateNowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ratingFlag = 1;
				saveRatingFlag();
				
				Toast.makeText(PlayRatingActivity.this, getString(R.string.thanks_i_love_you), Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calletor.tmgr.tapcountermgr"));
				PlayRatingActivity.this.startActivity(intent);
				
				// Finishing right after starting the store keeps this screen off the back stack.
				PlayRatingActivity.this.finish();
			}
		});
		
		alreadyRatedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ratingFlag = 2;
				saveRatingFlag();
				
				Toast.makeText(PlayRatingActivity.this, getString(R.string.thanks_i_love_you), Toast.LENGTH_SHORT).show();
				
				PlayRatingActivity.this.finish();
			}
		});
		
		dontAskAgainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ratingFlag = 3;
				saveRatingFlag();
				
				Toast.makeText(PlayRatingActivity.this, getString(R.string.thanks_use_app), Toast.LENGTH_SHORT).show();

				PlayRatingActivity.this.finish();
			}
		});
		
		rateNextTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlayRatingActivity.this.finish();
			}
		});
	}
	
	void saveRatingFlag()
	{
		// Opened on each save; commit writes synchronously before the screen finishes.
		prefs = getSharedPreferences("JK.Fantasy_PlayRating.ini", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("play_rating_flag", ratingFlag);
		editor.commit();
	}
	
	@Override
	public void onBackPressed()
	{
		// Same as Rate next time: closes with no flag written.
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_rating_activity);
		initButtons();
	}
}
