/*
 * Shows a single one-time in-app product and lets the user buy it. onCreate draws a loading state,
 * starts an animated dot message and begins asynchronous billing setup. On success, the inventory
 * query supplies the price and whether the product is owned. The listeners then move the screen
 * between loading, owned, error and buy states through setUiState. The buy button starts the
 * purchase flow on touch release; the result comes back through onActivityResult into
 * purchaseFinishedListener. billingHelper is set to null in onDestroy, and every callback checks
 * it before touching the UI.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.BillingClient;
import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.BillingResult;
import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.Inventory;
import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.Purchase;
import com.calletor.tmgr.tapcountermgr.DbConnectionHolder.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends Activity
{
	BillingClient billingHelper;
	Button purchaseButton;
	TextView messageView;
	/**
	 * Only LOADING, PRICE_CHECKED, ERROR_STUCK and RESTART_UI are ever stored here, because
	 * setUiState folds each error code into one of these four.
	 */
	int purchaseState = 0;
	boolean purchased = false;
	/**
	 * Button label until the inventory query replaces it with the price string it reports.
	 */
	String priceText = "USD 1.99";
	/**
	 * Cycles 0-4, one step per 300 ms tick.
	 */
	int loadingDotCount = 0;
	Handler handler = new Handler();
	
/*	----------------------------------------------------------------
	 *	the flag of state for buy button
	 */
	public static final int PURCHASE_UI_STATE_LOADING		= 0;
	public static final int PURCHASE_UI_STATE_PRICE_CHECKED	= 1;
	public static final int PURCHASE_UI_STATE_ERROR_STUCK	= 2;
	public static final int PURCHASE_UI_STATE_RESTART_UI	= 3;	
	/**
	 * Codes 4 to 9 are only inputs to setUiState. Each shows a toast and maps to ERROR_STUCK
	 * (setup, inventory, details) or to RESTART_UI (purchase failures, so the button comes back
	 * for another try).
	 */
	public static final int PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING	= 4;
	public static final int PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY			= 5;
	public static final int PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL			= 6;	
	public static final int PURCHASE_UI_STATE_ERROR_SUBS_NOT_SUPPORTED		= 7;
	public static final int PURCHASE_UI_STATE_ERROR_PURCHASING				= 8;
	public static final int PURCHASE_UI_STATE_ERROR_PURCHASING_AUTH			= 9;
	
	
	/**
	 * Reposts itself every 300 ms, so it runs until removeCallbacks stops it. Each path that
	 * leaves the loading state removes it first; otherwise it would keep overwriting messageView.
	 */
	private Runnable loadingAnimation = new Runnable()
	{
		@Override
		public void run()
		{
			loadingDotCount++;
			// Wraps after four dots: 4 steps to 5, which resets to 0, so the next frame has no
			// dots.
			if (loadingDotCount > 4)
				loadingDotCount = 0;
			
			String dotText = "";
			switch (loadingDotCount)
			{
				case 0:
					dotText = "";
					break;
				case 1:
					dotText = " .";
					break;
				case 2:
					dotText = " . .";
					break;
				case 3:
					dotText = " . . .";
					break;
				case 4:
					dotText = " . . . .";
					break;
				default:
					loadingDotCount = 0;
					break;
			}
			messageView.setText(getString(R.string.PURCHASE_UI_STATE_LOADING_DATA) + dotText);
			handler.postDelayed(loadingAnimation, 300);
		}
	};
	
	
	
	private void initViews()
	{
		purchaseButton = (Button)this.findViewById(R.id.btn_purchase);
		messageView = (TextView)this.findViewById(R.id.tv_purchase_message);
		
		purchaseButton.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return onPurchaseTouch(v, event);
			}
		});
		
	}
	
	/**
	 * Takes either a display state or an error code. The first switch stores the state to show and
	 * toasts any error. The second switch redraws from purchaseState alone. An unknown code leaves
	 * purchaseState unchanged and just redraws the current state.
	 */
	public void setUiState(int state)
	{
		switch (state)
		{
			case PURCHASE_UI_STATE_LOADING:
				purchaseState = PURCHASE_UI_STATE_LOADING;
				break;
			case PURCHASE_UI_STATE_PRICE_CHECKED:
				purchaseState = PURCHASE_UI_STATE_PRICE_CHECKED;
				break;
			case PURCHASE_UI_STATE_ERROR_STUCK:
			{
				purchaseState = PURCHASE_UI_STATE_ERROR_STUCK;
				break;
			}
			case PURCHASE_UI_STATE_RESTART_UI:
				purchaseState = PURCHASE_UI_STATE_RESTART_UI;
				break;
			case PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING:
				purchaseState = PURCHASE_UI_STATE_ERROR_STUCK;
				Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING), Toast.LENGTH_LONG).show();
				break;
			case PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY:
				purchaseState = PURCHASE_UI_STATE_ERROR_STUCK;
				Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY), Toast.LENGTH_LONG).show();
				break;
			case PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL:
				purchaseState = PURCHASE_UI_STATE_ERROR_STUCK;
				Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL), Toast.LENGTH_LONG).show();
				break;
			case PURCHASE_UI_STATE_ERROR_SUBS_NOT_SUPPORTED:
				purchaseState = PURCHASE_UI_STATE_RESTART_UI;				
				Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_SUBS_NOT_SUPPORTED), Toast.LENGTH_LONG).show();				
				break;
			case PURCHASE_UI_STATE_ERROR_PURCHASING:
				purchaseState = PURCHASE_UI_STATE_RESTART_UI;				
				Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING), Toast.LENGTH_LONG).show();
				break;
			case PURCHASE_UI_STATE_ERROR_PURCHASING_AUTH:
				purchaseState = PURCHASE_UI_STATE_RESTART_UI;										
				Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING_AUTH), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}//	switch (state)
		
		
		switch (purchaseState)
		{
			case PURCHASE_UI_STATE_LOADING:
			{
				messageView.setTextColor(Color.parseColor("#ff4500"));
				messageView.setText(getString(R.string.PURCHASE_UI_STATE_LOADING_DATA));
				messageView.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.INVISIBLE);				
				break;
			}
			case PURCHASE_UI_STATE_PRICE_CHECKED:
			{
				messageView.setTextColor(Color.parseColor("#3cb371"));
				messageView.setText(getString(R.string.PURCHASE_UI_STATE_FINISHED_PURCHASE));
				messageView.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.INVISIBLE);				
				break;
			}
			case PURCHASE_UI_STATE_ERROR_STUCK:
			{
				messageView.setTextColor(Color.parseColor("#ff0000"));
				messageView.setText(getString(R.string.PURCHASE_UI_STATE_ERROR_LOADING_DATA));
				messageView.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.INVISIBLE);								
				break;
			}
			// The only state that shows the buy button. It shows priceText, so the real price must
			// be set before this state is entered.
			case PURCHASE_UI_STATE_RESTART_UI:
			{
				purchaseButton.setText(priceText);				
				purchaseButton.setVisibility(View.VISIBLE);
				messageView.setVisibility(View.INVISIBLE);				
				break;
			}
			default:
			{
				break;
			}
		}//	end switch
		
		
	}
	
	/**
	 * Returns false, so the touch is not consumed and the button's own handling still runs; the
	 * purchase starts on ACTION_UP.
	 */
	public boolean onPurchaseTouch(View view, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				purchaseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_purchase_press));
				break;
			case MotionEvent.ACTION_UP:
				purchaseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_purchase_normal));
				onInappProfessionalButtonClicked(view);
				break;
		}//	end switch
		return false;
	}
	
	
	/******************************************************************************************************************
	*********************************************** In App Purchase Code **********************************************/

	//	Listener that's called when we finish querying the items and subscriptions we own
	BillingClient.QueryInventoryListener inventoryListener = new BillingClient.QueryInventoryListener()
	{
		// Stops the dot animation, then ignores the result if the activity is already destroyed.
		// Product owned and verified gives PRICE_CHECKED. Details present but not owned gives
		// RESTART_UI with the fetched price. Missing details gives the GET_SKU_DETAIL error.
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
		{
			handler.removeCallbacks(loadingAnimation);
			if (billingHelper == null)
				return;
			if (result.isFailure())
			{
				setUiState(PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY);
			}
			else
			{
				SkuDetails inapp = inventory.getSkuDetails("inapp_professional");
				if (inapp != null)
				{
					// Stored even when the product is owned, so any later RESTART_UI shows the
					// fetched price.
					priceText = inapp.getPrice();
					Purchase premiumPurchase = inventory.getPurchase("inapp_professional");
					purchased = ((premiumPurchase != null) && verifyPurchase(premiumPurchase));
					if (purchased)
						setUiState(PURCHASE_UI_STATE_PRICE_CHECKED);
					else
						setUiState(PURCHASE_UI_STATE_RESTART_UI);
				}
				else
				{
					setUiState(PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL);
				}
			}
		}
	};

	//	Accepts every purchase; the developer payload is read but not checked.
	boolean verifyPurchase(Purchase purchase)
	{
		purchase.getDeveloperPayload();

		return true;
	}



	//	Callback for when a purchase is finished
	BillingClient.PurchaseFinishedListener purchaseFinishedListener = new BillingClient.PurchaseFinishedListener()
	{
		// Re-enables the button first, because the purchase click disabled it, so every outcome
		// below leaves it usable. A failure, or a product id other than inapp_professional, ends
		// in RESTART_UI with a toast, letting the user retry.
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase)
		{
			purchaseButton.setEnabled(true);
			if (billingHelper == null)
				return;
			if (result.isFailure())
			{
				setUiState(PURCHASE_UI_STATE_ERROR_PURCHASING);
				return;
			}
			if (!verifyPurchase(purchase))
			{
				setUiState(PURCHASE_UI_STATE_ERROR_PURCHASING_AUTH);
				return;
			}
			
			// Only this product id marks the purchase done; any other id is treated as a failed
			// purchase.
			if (purchase.getSku().equals("inapp_professional"))
			{
				purchased = true;
				setUiState(PURCHASE_UI_STATE_PRICE_CHECKED);
			}
			else
			{
				setUiState(PURCHASE_UI_STATE_ERROR_PURCHASING);				
				return;
			}
		}
	};

	
	/**
	 * Hands the purchase flow's result to billingHelper; only results it does not claim reach the
	 * superclass. After onDestroy nothing is forwarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (billingHelper == null)
			return;
		
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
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
        setContentView(R.layout.activity_purchase);
        initViews();
        // The loading state is drawn before billing starts, so the buy button stays hidden until a
        // price or owned status is known.
        setUiState(PURCHASE_UI_STATE_LOADING);		
		//	Create the helper, passing it our context and the base64-encoded public key to verify signatures with
        billingHelper = new BillingClient(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		//	disable debug logging
        billingHelper.enableDebugLogging(false);
		//	Start setup. This is asynchronous and the specified listener will be called once setup completes.
		billingHelper.startSetup(new BillingClient.SetupFinishedListener()
		{
			@Override
			public void onSetupFinished(BillingResult result)
			{
				if (!result.isSuccess())
				{
					//	There was a problem setting up in-app billing.
					handler.removeCallbacks(loadingAnimation);
					setUiState(PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING);					
					return;
				}
				// Setup can finish after onDestroy has cleared billingHelper; the inventory query
				// must not run then.
				if (billingHelper == null)
					return;
				//	In-app billing is set up; now query the inventory of owned items.
				List<String> SKUs = new ArrayList<String>();
				// The list names the one product whose details and ownership inventoryListener
				// reads.
				SKUs.add("inapp_professional");

				billingHelper.queryInventoryAsync(true, SKUs, inventoryListener);				
			}
		});
		
		// First animation frame comes after 300 ms; the runnable reposts itself from then on.
		handler.postDelayed(loadingAnimation, 300);
	}
	@Override
	protected void onDestroy()
	{
		// The animation is removed first so it cannot redraw after teardown. billingHelper is then
		// disposed and nulled, so late billing callbacks return early.
		handler.removeCallbacks(loadingAnimation);
		
		if (billingHelper != null)
		{
			billingHelper.dispose();
			billingHelper = null;
		}
		
		super.onDestroy();
		
	}
	public void onInappProfessionalButtonClicked(View view)
	{
		String productId = "inapp_professional";
		// Stays disabled until purchaseFinishedListener re-enables it, so a second flow cannot
		// start while one is running.
		purchaseButton.setEnabled(false);

		String payload = "";
		billingHelper.launchPurchaseFlow(this, productId, "inapp", 10001, purchaseFinishedListener, payload);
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
