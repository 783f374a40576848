/*
 * Shows or hides the activity's layout_ad view as the ad banner. setActivity must run before
 * showBanner or hideBanner, since both look the view up through the stored activity each time.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.view.View;

/*	Stand-in for the ad service (no ad network here): it shows no real ads.
 *	The banner is the layout_ad area of the activity, shown or hidden; the interstitial shows nothing.
 */
public class AdManager
{
	Activity activity;

	void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	void showBanner()
	{
		activity.findViewById(R.id.layout_ad).setVisibility(View.VISIBLE);
	}

	void hideBanner()
	{
		activity.findViewById(R.id.layout_ad).setVisibility(View.GONE);
	}

	//	No ad network: there is never an interstitial to show.
	void maybeShowInterstitial()
	{
	}
}
