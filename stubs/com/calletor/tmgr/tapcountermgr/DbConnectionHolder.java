/*
 * Every answer reaches its listener through answer(), so nothing is reported until the main looper
 * runs ANSWER_DELAY_MS on, and nothing at all once endConnection() or dispose() has run;
 * queryInventoryAsync reports an error with no inventory unless startSetup's answer came first,
 * and gives prices only for catalogue skus named in moreSkus.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

/*	Stand-in for the store's in-app billing service and its helper (no store here).
 *	It answers "unpaid": setup succeeds, the catalogue lists inapp_professional with a price,
 *	a purchase attempt fails (no payment can be made). A purchase exists only when a test records
 *	one with recordPurchase(); the store's record of purchases is the preferences file below.
 *	Answers come on the main thread ANSWER_DELAY_MS after the call, as a remote service's do.
 */
public class DbConnectionHolder
{
	static final String PURCHASES_FILE = "billing_standin_purchases.ini";
	static final long ANSWER_DELAY_MS = 100;
	static final String[][] CATALOGUE = { { "inapp_professional", "USD 1.99" } };

	//	For tests only: the store records a purchase of sku for this app.
	public static void recordPurchase(Context context, String sku)
	{
		context.getSharedPreferences(PURCHASES_FILE, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
	}

	public static class BillingResult
	{
		public static final int OK = 0;
		public static final int ERROR = 6;
		int response;
		String message;

		BillingResult(int response, String message)
		{
			this.response = response;
			this.message = message;
		}
		public boolean isSuccess()
		{
			return response == OK;
		}
		public boolean isFailure()
		{
			return !isSuccess();
		}
	}

	public static class SkuDetails
	{
		String sku;
		String price;

		SkuDetails(String sku, String price)
		{
			this.sku = sku;
			this.price = price;
		}
		public String getPrice()
		{
			return price;
		}
	}

	public static class Purchase
	{
		String sku;
		String developerPayload;

		Purchase(String sku, String developerPayload)
		{
			this.sku = sku;
			this.developerPayload = developerPayload;
		}
		public String getSku()
		{
			return sku;
		}
		public String getDeveloperPayload()
		{
			return developerPayload;
		}
	}

	public static class Inventory
	{
		HashMap<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
		HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

		public SkuDetails getSkuDetails(String sku)
		{
			return skuMap.get(sku);
		}
		public Purchase getPurchase(String sku)
		{
			return purchaseMap.get(sku);
		}
	}

	public static class BillingClient
	{
		public interface SetupFinishedListener
		{
			void onSetupFinished(BillingResult result);
		}
		public interface QueryInventoryListener
		{
			void onQueryInventoryFinished(BillingResult result, Inventory inventory);
		}
		public interface PurchaseFinishedListener
		{
			void onPurchaseFinished(BillingResult result, Purchase purchase);
		}

		Context context;
		String publicKey;
		boolean debugLog = false;
		boolean setupDone = false;
		boolean connected = true;
		Handler handler = new Handler(Looper.getMainLooper());

		public BillingClient(Context context, String base64PublicKey)
		{
			this.context = context.getApplicationContext();
			this.publicKey = base64PublicKey;
		}

		public void enableDebugLogging(boolean enable)
		{
			debugLog = enable;
		}

		void log(String msg)
		{
			if (debugLog)
				Log.d("BillingClient", msg);
		}

		//	Runs r later on the main thread, unless the connection has been ended by then.
		void answer(final Runnable r)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (connected)
						r.run();
				}
			}, ANSWER_DELAY_MS);
		}

		public void startSetup(final SetupFinishedListener listener)
		{
			log("startSetup");
			answer(new Runnable()
			{
				@Override
				public void run()
				{
					setupDone = true;
					listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
				}
			});
		}

		public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryListener listener)
		{
			log("queryInventoryAsync");
			answer(new Runnable()
			{
				@Override
				public void run()
				{
					if (!setupDone)
					{
						listener.onQueryInventoryFinished(new BillingResult(BillingResult.ERROR, "Billing not set up."), null);
						return;
					}
					Inventory inventory = new Inventory();
					SharedPreferences purchases = context.getSharedPreferences(PURCHASES_FILE, Context.MODE_PRIVATE);
					for (String[] item : CATALOGUE)
					{
						if (purchases.getBoolean(item[0], false))
							inventory.purchaseMap.put(item[0], new Purchase(item[0], ""));
						if (querySkuDetails && moreSkus != null && moreSkus.contains(item[0]))
							inventory.skuMap.put(item[0], new SkuDetails(item[0], item[1]));
					}
					listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
				}
			});
		}

		//	No payment can be made here: every attempt ends in an error.
		public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, final PurchaseFinishedListener listener, String extraData)
		{
			log("launchPurchaseFlow " + sku);
			answer(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR, "Payment not available."), null);
				}
			});
		}

		//	No purchase screen is ever started, so no activity result belongs to billing.
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
		{
			return false;
		}

		public void endConnection()
		{
			log("endConnection");
			connected = false;
			setupDone = false;
		}

		//	PurchaseActivity's name for endConnection.
		public void dispose()
		{
			endConnection();
		}
	}
}
