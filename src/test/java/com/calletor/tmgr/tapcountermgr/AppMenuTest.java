/*
 * Robolectric tests that drive MainActivity as a user would: the app-icon button opens a popup
 * menu, items are fired by id, and the main looper is idled so posted work finishes. Store
 * presence and network state are set on the shadow package and connectivity managers before
 * launch. Outcomes are read from started intents, the latest dialog or toast, and the preference
 * files the app writes, which carry over between launches inside one test.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app menu, purchase, pro check, rating and share prompts, ads and usage counts. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
	/**
	 * Shared tail of both product links; the web form puts the store web address before it and the
	 * store-app form puts the market scheme before it.
	 */
	static final String DETAILS = "details?id=com.calletor.tmgr.tapcountermgr";
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch(); a test that relaunches overwrites it, so lifecycle calls act on the latest
	 * activity.
	 */
	ActivityController<MainActivity> controller;

	/**
	 * Runs main-looper tasks due within two seconds of fake time, which is enough for work the
	 * screens post, such as the purchase screen's price load.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	// Installs the store app (a test that also runs without it does that first).
	private void setStore(boolean installed) {
		if (!installed)
			return;
		// Registering a package under the store's name is what makes the store-only menu item and
		// the store-app links appear in these tests.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		shadowOf(app.getPackageManager()).installPackage(store);
	}

	private void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private MainActivity launch(boolean store) {
		setStore(store);
		// setup() takes the activity through create, start, resume and visible, so the menu and
		// list are ready for clicks.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	private Menu menu(MainActivity activity) {
		// The menu is a popup anchored on the app icon; the shadow keeps the latest one so its
		// items can be fired directly.
		activity.findViewById(R.id.btn_app_icon).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	private void pick(MainActivity activity, int id) {
		menu(activity).performIdentifierAction(id, 0);
		idle();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void touch(View view) {
		// Sends a real down/up pair rather than performClick, so code listening to touch events on
		// the view runs as it would on a device.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	// Opens a prompt screen (started, or else as MainActivity starts it), presses one button and
	// checks the flag it stored and that the screen closes.
	private Activity press(Class<? extends Activity> type, Intent started, int button, String flag, int value) {
		// A null intent builds a plain one for the class, so each button can be tried on a fresh
		// screen without another launch.
		if (started == null)
			started = new Intent(app, type);
		assertEquals(type.getName(), started.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, started).setup().get();
		screen.findViewById(button).performClick();
		// Rating and share flags live in the same preferences file and are read with 0 as the
		// default; values persist between presses within one test.
		assertEquals(value, prefs("JK.Fantasy_PlayRating.ini").getInt(flag, 0));
		assertTrue(screen.isFinishing());
		return screen;
	}

	private boolean hasText(View view, String text) {
		// Depth-first search of the view tree for a TextView whose text equals the given string
		// exactly.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void aboutOpensTheAboutDialog() {
		MainActivity activity = launch(false);
		pick(activity, R.id.menu_about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(hasText(dialog.getWindow().getDecorView(), activity.getString(R.string.main_about_text)));
		assertEquals(dialog, activity.settingsDialog);
	}

	@Test
	public void myAppCategoryNeedsTheStoreAndOpensTheMakersList() {
		// launch(false) must come first, because setStore can only add the store within a test and
		// never removes it.
		assertFalse(menu(launch(false)).findItem(R.id.menu_my_app_category).isVisible());
		MainActivity activity = launch(true);
		assertTrue(menu(activity).findItem(R.id.menu_my_app_category).isVisible());
		pick(activity, R.id.menu_my_app_category);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item first asks for confirmation; only the positive button leads to the store search
		// by publisher.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://search?q=pub:"));
	}

	@Test
	public void webPageUsesTheStoreLinkOnlyWithTheStoreApp() {
		MainActivity activity = launch(false);
		pick(activity, R.id.menu_goto_this_app_web);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://play.google.com/store/apps/" + DETAILS, web.getDataString());
		// The same steps with the store present switch from the web address to the store-app link.
		activity = launch(true);
		pick(activity, R.id.menu_goto_this_app_web);
		web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("market://" + DETAILS, web.getDataString());
	}

	@Test
	public void purchaseNeedsANetworkThenFailsUnpaidAndShowsARecordedPurchase() {
		// Without a network, the menu item shows an alert with the network-needed message and
		// starts nothing.
		setNetwork(false);
		MainActivity activity = launch(false);
		pick(activity, R.id.menu_purchase);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.purchase_networkNeedEnable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		setNetwork(true);
		pick(activity, R.id.menu_purchase);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The screen is started for a result with request code 103; the test reuses that intent to
		// open PurchaseActivity itself.
		assertEquals(103, started.requestCode);
		ActivityController<PurchaseActivity> buy = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup();
		PurchaseActivity screen = buy.get();
		Button button = screen.findViewById(R.id.btn_purchase);
		TextView message = screen.findViewById(R.id.tv_purchase_message);
		// Before the looper runs, the screen shows the loading text and hides the buy button until
		// the price arrives.
		assertEquals(screen.getString(R.string.PURCHASE_UI_STATE_LOADING_DATA), message.getText().toString());
		assertEquals(View.INVISIBLE, button.getVisibility());
		idle();
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("USD 1.99", button.getText().toString());

		// With no purchase recorded, buying fails: an error toast appears, the button stays
		// visible and enabled, and the purchases file stays empty.
		touch(button);
		assertEquals(screen.getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(button.isEnabled());
		assertTrue(prefs(DbConnectionHolder.PURCHASES_FILE).getAll().isEmpty());
		buy.pause().stop().destroy();

		// Once a purchase of the professional product is recorded, a fresh screen shows the
		// finished text and no button.
		DbConnectionHolder.recordPurchase(app, "inapp_professional");
		screen = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup().get();
		idle();
		message = screen.findViewById(R.id.tv_purchase_message);
		assertEquals(screen.getString(R.string.PURCHASE_UI_STATE_FINISHED_PURCHASE), message.getText().toString());
		assertEquals(View.INVISIBLE, ((View) screen.findViewById(R.id.btn_purchase)).getVisibility());
	}

	@Test
	public void proStateFollowsTheBillingAnswerAndHidesPurchase() {
		MainActivity activity = launch(false);
		// proState reads 3 before any purchase. After the purchase screen returns RESULT_OK with a
		// recorded purchase it becomes 4, which hides the purchase item and the ad area.
		assertEquals(3, activity.purchaseManager.proState);
		assertTrue(menu(activity).findItem(R.id.menu_purchase).isVisible());

		pick(activity, R.id.menu_purchase);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		DbConnectionHolder.recordPurchase(app, "inapp_professional");
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		idle();
		assertEquals(4, activity.purchaseManager.proState);
		assertFalse(menu(activity).findItem(R.id.menu_purchase).isVisible());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_ad).getVisibility());

		// The client is kept before destroy, because destroy clears purchaseManager.billing; the
		// kept reference shows the client was disconnected.
		DbConnectionHolder.BillingClient billing = activity.purchaseManager.billing;
		controller.pause().stop().destroy();
		assertNull(activity.purchaseManager.billing);
		assertFalse(billing.connected);
	}

	@Test
	public void launchCountOpensRatingThenSharePrompts() {
		setNetwork(true);
		// Each of four launches ends with a full shutdown, after which the stored use count reads
		// i + 1, from 2 up to 5.
		for (int i = 1; i < 5; i++) {
			launch(true);
			controller.pause().stop().destroy();
			assertEquals(i + 1, prefs("JK.Fantasy_CEC_ForNotCamera.ini").getInt("app_used_count", 0));
		}
		// On the fifth launch, back finishes the activity and starts the rating prompt.
		MainActivity activity = launch(true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		controller.destroy();
		// Next time leaves the flag at its current 0. The other three buttons store 1, 2 and 3,
		// and rate-now also opens the store-app page.
		press(PlayRatingActivity.class, started, R.id.btn_rate_next_time, "play_rating_flag", 0);
		Activity rating = press(PlayRatingActivity.class, null, R.id.btn_rate_now, "play_rating_flag", 1);
		assertEquals("market://" + DETAILS, shadowOf(rating).getNextStartedActivity().getDataString());
		press(PlayRatingActivity.class, null, R.id.btn_already_rated, "play_rating_flag", 2);
		press(PlayRatingActivity.class, null, R.id.btn_rating_dont_ask_again, "play_rating_flag", 3);

		// At a stored count of 25, back starts the share prompt. Next time is pressed last and
		// keeps the 3 stored by don't-ask-again.
		prefs("JK.Fantasy_CEC_ForNotCamera.ini").edit().putInt("app_used_count", 25).commit();
		activity = launch(true);
		activity.onBackPressed();
		started = shadowOf(activity).getNextStartedActivity();
		controller.destroy();
		Activity share = press(ShareAppActivity.class, started, R.id.btn_share_now, "share_app_flag", 1);
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://play.google.com/store/apps/" + DETAILS, send.getStringExtra(Intent.EXTRA_TEXT));
		press(ShareAppActivity.class, null, R.id.btn_already_share, "share_app_flag", 2);
		press(ShareAppActivity.class, null, R.id.btn_dont_ask_me_again, "share_app_flag", 3);
		press(ShareAppActivity.class, null, R.id.btn_share_it_next_time, "share_app_flag", 3);

		// At count 50, with both flags at 3, back starts no prompt.
		prefs("JK.Fantasy_CEC_ForNotCamera.ini").edit().putInt("app_used_count", 50).commit();
		activity = launch(true);
		activity.onBackPressed();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noPromptWithoutStoreOrNetworkOrOnOtherLaunches() {
		// Count 5 with a network but no store app: no prompt starts.
		prefs("JK.Fantasy_CEC_ForNotCamera.ini").edit().putInt("app_used_count", 5).commit();
		setNetwork(true);
		MainActivity activity = launch(false);
		activity.onBackPressed();
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.destroy();
		setNetwork(false);
		// The count is set back to 5, because launches change it. Now the store is present but
		// there is no network, and again nothing starts.
		prefs("JK.Fantasy_CEC_ForNotCamera.ini").edit().putInt("app_used_count", 5).commit();
		activity = launch(true);
		activity.onBackPressed();
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.destroy();
		// A further launch with both store and network, on the count the previous launch left,
		// still finishes on back without starting anything.
		setNetwork(true);
		activity = launch(true);
		activity.onBackPressed();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adAreaAndUsageCountsAcrossSessions() {
		MainActivity activity = launch(false);
		View ad = activity.findViewById(R.id.layout_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// New starts the counter screen. Its intent is dropped, so the next check sees only what
		// resume starts, which is no activity and no dialog.
		activity.findViewById(R.id.btn_new).performClick();
		shadowOf(activity).getNextStartedActivity();
		controller.pause().resume();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		ListView list = activity.findViewById(R.id.clv0_ListView);
		// A tap on the row opens the counter screen as well; after New and this tap, sessionCount
		// and sessionOpenCount both read 1.
		list.getChildAt(0).findViewById(R.id.row_root).performClick();
		assertEquals(SingleMgrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, activity.usageStats.sessionCount);
		assertEquals(1, activity.usageStats.sessionOpenCount);
		// Shutdown hides the ad area and saves the totals, 1 and 1, to the usage preferences file.
		controller.pause().stop().destroy();
		assertEquals(View.GONE, ad.getVisibility());
		SharedPreferences stats = prefs("JK.Fantasy_UsageStats.ini");
		assertEquals(1, stats.getInt("launch_count", 0));
		assertEquals(1, stats.getInt("total_open_count", 0));

		// A new launch loads those totals and starts both session counts at 0.
		activity = launch(false);
		assertEquals(1, activity.usageStats.launchCount);
		assertEquals(1, activity.usageStats.totalOpenCount);
		assertEquals(0, activity.usageStats.sessionCount);
		assertEquals(0, activity.usageStats.sessionOpenCount);
	}
}
