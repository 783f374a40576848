/*
 * Finds out whether the inapp_professional purchase exists through a two-step callback chain.
 * checkBillingService sets up a BillingClient, and its setup listener calls checkProStatus, which
 * queries the inventory. The query listener stores the answer in proState and shows or hides the
 * banner through the activity's adManager. setActivity must run first.
 */
package com.calletor.tmgr.tapcountermgr;

import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.BillingClient;
import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.BillingResult;
import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.Inventory;

import java.util.ArrayList;
import java.util.List;

/*	Asks the billing service whether the pro version (inapp_professional) was bought.
 *	MainActivity hides its purchase menu entry at proState 4 and ends the billing connection on destroy.
 */
public class ProUpgradeManager
{
	//	proState values
	public static final int PRO_STATE_UNKNOWN		= 0;	//	not checked yet
	public static final int PRO_STATE_NO_BILLING	= 1;	//	billing setup failed
	public static final int PRO_STATE_QUERY_FAILED	= 2;	//	inventory query failed
	public static final int PRO_STATE_NOT_PURCHASED	= 3;
	public static final int PRO_STATE_PURCHASED		= 4;

	MainActivity activity;
	BillingClient billing;
	/**
	 * Stays PRO_STATE_UNKNOWN until a listener answers; only the listeners change it.
	 */
	int proState = PRO_STATE_UNKNOWN;
	/**
	 * Set only after a successful setup; until then checkProStatus does nothing.
	 */
	boolean setupDone = false;
	//	pro from a licence older than in-app billing: this build has none, so it stays false
	boolean hasLegacyPro = false;
	//	set by MainActivity when the purchase screen returns while hasLegacyPro is true
	boolean hasRestoredPro = false;

	void setActivity(MainActivity activity)
	{
		this.activity = activity;
	}

	//	Connects to billing; once set up, checks the purchase.
	void checkBillingService()
	{
		billing = new BillingClient(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billing.startSetup(new BillingClient.SetupFinishedListener()
		{
			@Override
			public void onSetupFinished(BillingResult result)
			{
				// Returns with no effect when billing was set to null before setup answered.
				if (billing == null)
					return;
				if (!result.isSuccess())
				{
					proState = PRO_STATE_NO_BILLING;
					return;
				}
				setupDone = true;
				checkProStatus();
			}
		});
	}

	//	Asks billing again (after the purchase screen); the answer sets proState and the ad banner.
	void checkProStatus()
	{
		if (billing == null || !setupDone)
			return;
		List<String> skus = new ArrayList<String>();
		skus.add("inapp_professional");
		billing.queryInventoryAsync(false, skus, new BillingClient.QueryInventoryListener()
		{
			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
			{
				if (billing == null)
					return;
				// A failed query is checked first, so the inventory is read only on success.
				if (result.isFailure())
					proState = PRO_STATE_QUERY_FAILED;
				else if (inventory.getPurchase("inapp_professional") != null)
					proState = PRO_STATE_PURCHASED;
				else
					proState = PRO_STATE_NOT_PURCHASED;

				// Only a confirmed purchase hides the banner; a failed or negative answer shows
				// it.
				if (proState == PRO_STATE_PURCHASED)
					activity.adManager.hideBanner();
				else
					activity.adManager.showBanner();
			}
		});
	}
}
