/*
 * Drives the main screen of a tap-counter app: it loads counters and nine favorite groups from
 * databases, shows either every counter or the members of one favorite, and lets the user create,
 * reorder, delete, move and group counters. onCreate loads preferences and flags, then initViews
 * wires each button; onResume reloads preferences, applies the app's own music volume and rebuilds
 * the list with refreshList(true), which later refreshList(false) calls depend on. Each database
 * helper is opened just before use and closed right after unless its keep flag is set. Sound,
 * vibration and color settings live in fields that savePreferences writes out on pause and
 * destroy, while setStreamVolumeTemporarily and restoreSystemVolume bracket every change to the
 * system music level.
 */
package com.calletor.tmgr.tapcountermgr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    Button appIconButton;
    Button settingsButton;
    Button favoriteButton;
    Button changeOrderButton;
    Button listStyleButton;
    Button newButton;
    LinearLayout favoriteBarLayout;
    TextView favoriteIndexText;
    EditTextWithBackKey aliasNameEdit;
    Button changeAliasButton;
    ListView listView;
    TapCounterAdapter listAdapter;

    /**
     * One record per favorite group, read in favIndex order by refreshList. Code here indexes it 0
     * to 8, so it must hold at least nine records, and selectedFavorite n always maps to index n -
     * 1.
     */
    private ArrayList<TapCounterRecord> favoriteTags;

    public TextToSpeech textToSpeech;
    SharedPreferences sharedPrefs;
    /**
     * Index of the chosen list style, 0 for small and 1 for big, matching the order of the style
     * dialog's items; pendingViewMode holds the dialog's choice until OK copies it here.
     */
    int viewMode;
    int pendingViewMode;
    boolean useSystemVolume, soundEnabled;
    /**
     * soundStrength is a step of the music stream (0..maxVolume) while the app runs and a
     * percentage once stored; colorInfo is a row style index where 0..15 pick their own background
     * and any other value falls back to style 0.
     */
    int soundStrength, colorInfo;
    boolean vibratorEnabled;
    /**
     * A step from 0 to maxVibratorStrength; buildVibrationPattern receives it divided by that
     * maximum, so 5 of 10 becomes intensity 0.5.
     */
    int vibratorStrength;
    LinearLayout adLayout;
    LinearLayout rootLayout;
    /**
     * Read once so every API-level branch below compares against the same running version.
     */
    final int sdkInt = Build.VERSION.SDK_INT;
    /**
     * A final constant, so each branch on flavor takes one fixed path in a given build; with
     * STATE_FIRST the billing check runs in initViews and the purchase menu item follows proState.
     */
    final int flavor = TapCounterCodes.STATE_FIRST;
    /**
     * Set after the editor for a new counter is started, so the next onResume runs the
     * interstitial check once and clears it.
     */
    boolean checkInterstitialOnResume = false;

    // Component classes — receive MainActivity reference, perform logic
    AdManager adManager = new AdManager();
    /**
     * Each component gets this activity through setActivity in onCreate, before initViews can call
     * into them.
     */
    ProUpgradeManager purchaseManager = new ProUpgradeManager();
    PromoteDialog categoryManager = new PromoteDialog();
    Dialog settingsDialog = null;

    // Database helpers, opened on demand
    private CounterDbHelper counterDb = null;
    /**
     * When a keep flag is true the matching close method leaves its helper open; otherwise each
     * close drops the helper and the next open call builds a fresh one.
     */
    boolean keepCounterDbOpen = false;

    private RecordDbHelper tapLogDb = null;
    boolean keepTapLogDbOpen = false;

    private TagDatabase favoriteDb = null;
    boolean keepFavoriteDbOpen = false;

    // Session state
    private ArrayList<TapCounterConfig> allCounters = new ArrayList<>();
    /**
     * visibleCounters is never a copy: refreshList points it at allCounters or at
     * favoriteCounters, so changes made through it, as in moveToTop, change that list as well.
     */
    private ArrayList<TapCounterConfig> favoriteCounters = new ArrayList<>();
    private ArrayList<TapCounterConfig> visibleCounters = new ArrayList<>();

    /**
     * Both start at -1, the value of TextToSpeech.ERROR and LANG_MISSING_DATA, so isTtsReady
     * reports false until the onInit callback stores real results.
     */
    public int ttsInitStatus = -1;
    public int ttsLanguageStatus = -1;
    boolean showRatingPrompt = false, showSharePrompt = false;
    boolean needsBackupReload = false;
    /**
     * Read from preferences in onCreate; any nonzero value stops the matching prompt from being
     * raised.
     */
    int ratingFlag = 0, shareAppFlag = 0;
    /**
     * Launch count read in onCreate; onDestroy stores it plus one, and onCreate raises the rating
     * prompt on multiples of 5 and the share prompt on multiples of 25.
     */
    int appUsedCount = 1;
    /**
     * 0 shows every counter and hides the favorite bar; 1 to 9 shows the members of favorite
     * record selectedFavorite - 1 and the favorite bar with its alias.
     */
    int selectedFavorite = 0;

    // Usage tracking (launch count, session tracking)
    UsageStats usageStats = new UsageStats();

    // Sound/vibrator tuning
    int maxVolume = 32;
    /**
     * maxVolume is overwritten in onCreate with the music stream's real maximum before
     * loadPreferences rescales against it. Vibration uses a fixed ten-step scale instead.
     */
    int maxVibratorStrength = 10;

    // Seek bar values while dragging, taken from the shown values when the settings dialog opens
    int pendingSoundProgress = 32;
    /**
     * Both follow the thumb while it is dragged and are copied into soundStrength or
     * vibratorStrength only when it is released.
     */
    int pendingVibratorProgress = 10;

    // Handler for alias saving and list item requests
    public final MainHandler handler = new MainHandler(this);

    /**
     * Routes message codes to activity actions on the main thread: 512 saves the alias, while 768,
     * 769 and 770 move to top, add to favorites or delete the counter at the list position carried
     * in arg1. The activity is held through a weak reference, so a queued message does not keep a
     * destroyed activity reachable; once it has been collected, the message is dropped.
     */
    public static class MainHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        private MainHandler(MainActivity activity) { activityRef = new WeakReference<>(activity); }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            // save alias name
            if (msg.what == 512) {
                activity.saveAlias();
            }
            // move a counter to the top
            if (msg.what == 768) {
                activity.requestMoveToTop(msg.arg1);
            }
            // add a counter to favorites
            if (msg.what == 769) {
                activity.requestAddToFavorite(msg.arg1);
            }
            // delete a counter
            if (msg.what == 770) {
                activity.requestDelete(msg.arg1);
            }
            super.handleMessage(msg);
        }
    }

    // Drag-drop reorder dialog
    Dialog changeOrderDialog = null;
    /**
     * Both lists receive the same map objects for the same counters. The drag adapter is given
     * dragItemsMaps, while onItemDrop replays every move on dragItemsCopy, whose final order is
     * what the Change button saves.
     */
    ArrayList<Map<String, Object>> dragItemsMaps = new ArrayList<Map<String, Object>>();
    ArrayList<Map<String, Object>> dragItemsCopy = new ArrayList<Map<String, Object>>();

    /**
     * Must run after setContentView and loadPreferences, since it looks views up in activity_main
     * and reads selectedFavorite and colorInfo; onCreate keeps that order. It also starts the
     * billing check or the banner, depending on flavor.
     */
    private void initViews() {
        adLayout = (LinearLayout)findViewById(R.id.layout_ad);

        // Advertisement Initialization Start
        if (flavor == TapCounterCodes.STATE_NONE || flavor == TapCounterCodes.STATE_FIRST) {
            purchaseManager.checkBillingService();
        } else if (flavor == TapCounterCodes.STATE_SECOND) {
            adManager.hideBanner();
            adManager.showBanner();
        } else if (flavor == TapCounterCodes.STATE_THIRD) {
            adManager.hideBanner();
            adManager.showBanner();
        } else if (flavor == TapCounterCodes.STATE_FOURTH) {
            adManager.hideBanner();
            adManager.showBanner();
        }

        rootLayout = (LinearLayout)findViewById(R.id.ll_root);
        appIconButton = (Button)findViewById(R.id.btn_app_icon);
        settingsButton = (Button)findViewById(R.id.btn_settings);

        favoriteButton = (Button)findViewById(R.id.btn_choice_favorite);
        changeOrderButton = (Button)findViewById(R.id.btn_change_order);
        listStyleButton = (Button)findViewById(R.id.btn_list_style);
        newButton = (Button)findViewById(R.id.btn_new);

        favoriteBarLayout = (LinearLayout)findViewById(R.id.ll_favorite_bar);
        favoriteIndexText = (TextView)findViewById(R.id.tv_favorite_index);
        aliasNameEdit = (EditTextWithBackKey)findViewById(R.id.et_favorite_aliasName);
        changeAliasButton = (Button)findViewById(R.id.btn_favorite_changeAliasName);

        listView = (ListView)findViewById(R.id.clv0_ListView);

        // Matches the initial button background to the loaded favorite choice; refreshList and the
        // favorite menu repeat the same test later.
        if (selectedFavorite == 0) {
            favoriteButton.setBackgroundResource(R.drawable.selector_btn_choice_all);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.selector_btn_choice_favorite);
        }

        // Moving focus to the root layout keeps it off the alias field; refreshList, saveAlias and
        // the settings dialog's cancel do the same after their changes.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        setRowBackground(colorInfo, newButton);

        // App menu
        appIconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);	// Create a popup menu
                Menu menu = popupMenu.getMenu();
                MenuInflater inflater = popupMenu.getMenuInflater();		// Create a menu inflater
                inflater.inflate(R.menu.option_main_menu, menu);			// Import main menu items

                // Every item title is recolored white first; the two items recolored further down
                // end up with their own colors instead.
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem item = popupMenu.getMenu().getItem(i);
                    SpannableString s = new SpannableString(popupMenu.getMenu().getItem(i).getTitle().toString());	// Get the titles of the menu items displayed in the menu one by one.
                    s.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, s.length(), 0);	// Configure a text color style.
                    item.setTitle(s);
                }

                // Force the popup menu to show item icons
                try {
                    // Looks up the private field named mPopup by reflection and calls
                    // setForceShowIcon(true) on the object it holds, so item icons are drawn. Any
                    // failure, such as the field or method not existing on a platform version, is
                    // printed and the menu still shows without icons.
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceShowIcon = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceShowIcon.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Under the billing flavors the purchase item stays visible until proState is 4;
                // the other two listed flavors always hide it.
                if (flavor == TapCounterCodes.STATE_NONE || flavor == TapCounterCodes.STATE_FIRST) {
                    // 4: full version purchased
                    if (purchaseManager.proState == 4) {
                        menu.findItem(R.id.menu_purchase).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_purchase).setVisible(true);
                    }
                } else if (flavor == TapCounterCodes.STATE_SECOND) {
                    menu.findItem(R.id.menu_purchase).setVisible(false);
                } else if (flavor == TapCounterCodes.STATE_THIRD) {
                    menu.findItem(R.id.menu_purchase).setVisible(false);
                }

                // Outside STATE_SECOND the category item depends on marketInstalled, which
                // isMarketInstalled set in onCreate before initViews ran, so it is already known
                // here.
                if (flavor == TapCounterCodes.STATE_SECOND) {
                    menu.findItem(R.id.menu_my_app_category).setVisible(false);
                } else {
                    if (!marketInstalled) {
                        menu.findItem(R.id.menu_my_app_category).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_my_app_category).setVisible(true);
                    }
                }

                // These two titles are set after the white pass above and so keep their own span
                // colors.
                SpannableString s = new SpannableString(getString(R.string.option_menu_database_out_in));
                s.setSpan(new ForegroundColorSpan(0xFFEEC555), 0, s.length(), 0);
                menu.findItem(R.id.menu_database_out_in).setTitle(s);

                s = new SpannableString(getString(R.string.option_menu_purchase));
                s.setSpan(new ForegroundColorSpan(0xFFFF00FF), 0, s.length(), 0);
                menu.findItem(R.id.menu_purchase).setTitle(s);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_about:
                                // The about dialog is kept in settingsDialog so onDestroy can
                                // dismiss it if it is still open.
                                settingsDialog = new Dialog(MainActivity.this, android.R.style.Theme_Dialog);	// Create a dialog
                                settingsDialog.setContentView(R.layout.dialog_about);							// Set the layout
                                settingsDialog.setCancelable(true);

                                settingsDialog.show();
                                break;

                            case R.id.menu_my_app_category:
                                categoryManager.showDialog();
                                break;

                            case R.id.menu_goto_this_app_web:
                                // With the store app present the market scheme opens this app's
                                // page in it; otherwise the web page opens in a browser. The other
                                // flavors use their own store schemes.
                                if (flavor == TapCounterCodes.STATE_NONE || flavor == TapCounterCodes.STATE_FIRST) {
                                    if (marketInstalled) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calletor.tmgr.tapcountermgr"));
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calletor.tmgr.tapcountermgr"));
                                        startActivity(intent);
                                    }
                                } else if (flavor == TapCounterCodes.STATE_SECOND) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse("samsungapps://ProductDetail/com.calletor.tmgr.tapcountermgr"));

                                    // FLAG_INCLUDE_STOPPED_PACKAGES is added only above Honeycomb;
                                    // older levels get just the new-task and clear-top flags.
                                    if (sdkInt > Build.VERSION_CODES.HONEYCOMB) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                    } else {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    }
                                    startActivity(intent);
                                } else if (flavor == TapCounterCodes.STATE_THIRD) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.calletor.tmgr.tapcountermgr"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intent);
                                }
                                break;

                            case R.id.menu_purchase:
                                // Purchasing needs a connection, so without one only a message is
                                // shown. Request code 103 is matched in onActivityResult, which
                                // rechecks the purchase state when the activity returns.
                                if (!isNetworkAvailable()) {
                                    showMessageDialog(getString(R.string.purchase_networkNeedEnable));
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, PurchaseActivity.class);
                                    startActivityForResult(intent, 103);
                                }
                                break;

                            case R.id.menu_database_out_in:
                                // Import and export of the databases run in their own activity; no
                                // result is awaited, and the next onResume rereads the lists
                                // anyway.
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, DbInOutActivity.class);
                                startActivity(intent);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();	// Show the popup menu
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(View view) {
                // Each opening builds a fresh dialog from the current field values, and every
                // control writes straight back into the activity's fields. There is no OK step and
                // cancelling undoes nothing; savePreferences persists the fields on the next
                // pause.
                final Dialog mainSettingsDialog = new Dialog(MainActivity.this, android.R.style.Theme_Dialog);
                mainSettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                mainSettingsDialog.setContentView(R.layout.dialog_main_settings);
                mainSettingsDialog.setCancelable(true);

                CheckBox useSystemVolumeCheckBox = (CheckBox)mainSettingsDialog.findViewById(R.id.cb_use_system_volume);
                final Button soundEnableButton = (Button)mainSettingsDialog.findViewById(R.id.btn_sound);
                final SeekBar soundSeekBar = (SeekBar)mainSettingsDialog.findViewById(R.id.sb_sound);
                final Button soundQuestionMarkButton = (Button)mainSettingsDialog.findViewById(R.id.btn_sound_question);

                final Button vibratorEnableButton = (Button)mainSettingsDialog.findViewById(R.id.btn_vibrator);
                final SeekBar vibratorSeekBar = (SeekBar)mainSettingsDialog.findViewById(R.id.sb_vibrator);

                final GridView gridView = (GridView)mainSettingsDialog.findViewById(R.id.gv_color_style);

                float scale = getResources().getDisplayMetrics().density;
                // Adds 10 dp of left padding converted to pixels with rounding: at density 2.0
                // that is (int)(20.5) = 20 px added to the existing padding.
                useSystemVolumeCheckBox.setPadding(useSystemVolumeCheckBox.getPaddingLeft() + (int)(10.0f * scale + 0.5f),
                        useSystemVolumeCheckBox.getPaddingTop(),
                        useSystemVolumeCheckBox.getPaddingRight(),
                        useSystemVolumeCheckBox.getPaddingBottom());

                // The question-mark help button is shown only while the system volume is in use,
                // since its message is about that mode.
                if (useSystemVolume) {
                    useSystemVolumeCheckBox.setChecked(true);
                    soundQuestionMarkButton.setVisibility(View.VISIBLE);
                } else {
                    useSystemVolumeCheckBox.setChecked(false);
                    soundQuestionMarkButton.setVisibility(View.GONE);
                }

                // The slider takes input only when sound is on and the app's own level is in use;
                // in system-volume mode it is also faded to 10% opacity, while with sound off in
                // app mode it stays opaque but disabled.
                if (soundEnabled) {
                    if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                        soundEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
                    } else {
                        soundEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
                    }
                    if (useSystemVolume) {
                        soundSeekBar.setEnabled(false);
                        soundSeekBar.setAlpha(0.1f);
                    } else {
                        soundSeekBar.setEnabled(true);
                        soundSeekBar.setAlpha(1.0f);
                    }
                } else {
                    if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                        soundEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
                    } else {
                        soundEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
                    }
                    if (useSystemVolume) {
                        soundSeekBar.setEnabled(false);
                        soundSeekBar.setAlpha(0.1f);
                    } else {
                        soundSeekBar.setEnabled(false);
                        soundSeekBar.setAlpha(1.0f);
                    }
                }
                // Clamps the stored step into the slider's 0..maxVolume range and writes the
                // clamped value back to the field. pendingSoundProgress starts from it, so
                // releasing the thumb without moving it keeps the same level.
                soundSeekBar.setMax(maxVolume);
                if (soundStrength > maxVolume) {
                    soundStrength = maxVolume;
                } else if (soundStrength < 0) {
                    soundStrength = 0;
                }
                soundSeekBar.setProgress(soundStrength);
                pendingSoundProgress = soundStrength;

                if (vibratorEnabled) {
                    if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                        vibratorEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
                    } else {
                        vibratorEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
                    }
                    vibratorSeekBar.setEnabled(true);
                } else {
                    if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                        vibratorEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
                    } else {
                        vibratorEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
                    }
                    vibratorSeekBar.setEnabled(false);
                }
                vibratorSeekBar.setMax(maxVibratorStrength);
                // Same clamping on the fixed 0..10 vibration scale, so a stored value outside it
                // cannot leave the slider out of range.
                if (vibratorStrength > maxVibratorStrength) {
                    vibratorStrength = maxVibratorStrength;
                } else if (vibratorStrength < 0) {
                    vibratorStrength = 0;
                }
                vibratorSeekBar.setProgress(vibratorStrength);
                pendingVibratorProgress = vibratorStrength;

                // Checking hands volume control back to the system and puts back any level saved
                // by setStreamVolumeTemporarily; unchecking applies the app's own step right away.
                useSystemVolumeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            useSystemVolume = true;
                            soundSeekBar.setEnabled(false);
                            soundSeekBar.setAlpha(0.1f);
                            soundQuestionMarkButton.setVisibility(View.VISIBLE);
                            restoreSystemVolume();
                        } else {
                            useSystemVolume = false;
                            if (soundEnabled) {
                                soundSeekBar.setEnabled(true);
                            } else {
                                soundSeekBar.setEnabled(false);
                            }
                            soundSeekBar.setAlpha(1.0f);
                            soundQuestionMarkButton.setVisibility(View.GONE);

                            if (!useSystemVolume) {
                                // Flag 0 applies the app level silently. The toggle and slider
                                // below pass FLAG_PLAY_SOUND so the user hears the new level.
                                setStreamVolumeTemporarily(AudioManager.STREAM_MUSIC, soundStrength, 0);
                            }
                        }
                    }
                });

                soundEnableButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Turning sound on plays the current app step with FLAG_PLAY_SOUND as
                        // audible feedback, except in system-volume mode; turning it off changes
                        // no volume.
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                                soundEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
                            } else {
                                soundEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
                            }
                            if (useSystemVolume) {
                                soundSeekBar.setEnabled(false);
                                soundSeekBar.setAlpha(0.1f);
                            } else {
                                soundSeekBar.setEnabled(true);
                                soundSeekBar.setAlpha(1.0f);
                            }

                            if (!useSystemVolume) {
                                setStreamVolumeTemporarily(AudioManager.STREAM_MUSIC, soundStrength, AudioManager.FLAG_PLAY_SOUND);
                            }
                        } else {
                            if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                                soundEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
                            } else {
                                soundEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
                            }
                            if (useSystemVolume) {
                                soundSeekBar.setEnabled(false);
                                soundSeekBar.setAlpha(0.1f);
                            } else {
                                soundSeekBar.setEnabled(false);
                                soundSeekBar.setAlpha(1.0f);
                            }
                        }
                    }
                });

                // Progress is only buffered while dragging; the step is committed and, in
                // app-volume mode, applied with a sound once, when the thumb is released.
                soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        pendingSoundProgress = progress;
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        soundStrength = pendingSoundProgress;

                        if (!useSystemVolume) {
                            setStreamVolumeTemporarily(AudioManager.STREAM_MUSIC, soundStrength, AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                });

                // Shows the help text through the shared Dialogs helper rather than
                // showMessageDialog.
                soundQuestionMarkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Dialogs.showMessage(MainActivity.this, getString(R.string.dialog_sound_question_mark_message_by_use_system_music_volume));
                    }
                });

                vibratorEnableButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Turning vibration on plays a sample of about 100 ms at the current
                        // strength; vibrate with repeat -1 plays the pattern once.
                        vibratorEnabled = !vibratorEnabled;
                        if (vibratorEnabled) {
                            if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                                vibratorEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
                            } else {
                                vibratorEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
                            }
                            vibratorSeekBar.setEnabled(true);

                            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                            long[] pattern = buildVibrationPattern(vibratorStrength / (float) maxVibratorStrength, 100);
                            vibrator.vibrate(pattern, -1);
                        } else {
                            if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                                vibratorEnableButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
                            } else {
                                vibratorEnableButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
                            }
                            vibratorSeekBar.setEnabled(false);
                        }
                    }
                });

                // As with sound, the strength is committed on release and felt once as a sample: 8
                // of 10 steps is passed as intensity 0.8.
                vibratorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        pendingVibratorProgress = progress;
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        vibratorStrength = pendingVibratorProgress;

                        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = buildVibrationPattern(vibratorStrength / (float) maxVibratorStrength, 100);
                        vibrator.vibrate(pattern, -1);
                    }
                });

                // Grid positions are used directly as color indexes, so the adapter's item order
                // has to line up with the cases in setRowBackground.
                gridView.setAdapter(new ColorSeedAdapter(MainActivity.this));

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        // The new color applies at once to the new-counter button and is stored in
                        // colorInfo, which later becomes the colorStyle of each newly created
                        // counter.
                        colorInfo = position;
                        setRowBackground(colorInfo, newButton);
                    }
                });

                // Focus and selection run 200 ms after the dialog shows rather than inside onShow
                // itself, giving the grid that time to lay out before it is focused and scrolled
                // to colorInfo.
                mainSettingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                gridView.requestFocusFromTouch();
                                gridView.requestFocus();
                                gridView.setSelection(colorInfo);
                            }
                        }, 200);
                    }
                });

                // Cancelling only returns focus to the root layout; no setting is reverted.
                mainSettingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        rootLayout.setFocusableInTouchMode(true);
                        rootLayout.requestFocus();
                    }
                });

                mainSettingsDialog.show();
            }
        });

        // The menu titles read records 0 to 8 of favoriteTags, so the favorites must already be
        // loaded; onResume calls refreshList before the user can tap.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);	//创建弹出式菜单对象
                Menu menu = popupMenu.getMenu();

                MenuInflater inflater = popupMenu.getMenuInflater();//获得菜单填充器
                inflater.inflate(R.menu.favorite_choice_item_popup, menu);	//填充菜单

                try {
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceShowIcon = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceShowIcon.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                menu.findItem(R.id.favorite_all).setTitle(getString(R.string.favTag_All));
                // Each title has the form "n   [ alias ]"; an empty alias still shows as empty
                // brackets.
                menu.findItem(R.id.favorite_1).setTitle("1   [ " + favoriteTags.get(0).getAliasName() + " ]");
                menu.findItem(R.id.favorite_2).setTitle("2   [ " + favoriteTags.get(1).getAliasName() + " ]");
                menu.findItem(R.id.favorite_3).setTitle("3   [ " + favoriteTags.get(2).getAliasName() + " ]");
                menu.findItem(R.id.favorite_4).setTitle("4   [ " + favoriteTags.get(3).getAliasName() + " ]");
                menu.findItem(R.id.favorite_5).setTitle("5   [ " + favoriteTags.get(4).getAliasName() + " ]");
                menu.findItem(R.id.favorite_6).setTitle("6   [ " + favoriteTags.get(5).getAliasName() + " ]");
                menu.findItem(R.id.favorite_7).setTitle("7   [ " + favoriteTags.get(6).getAliasName() + " ]");
                menu.findItem(R.id.favorite_8).setTitle("8   [ " + favoriteTags.get(7).getAliasName() + " ]");
                menu.findItem(R.id.favorite_9).setTitle("9   [ " + favoriteTags.get(8).getAliasName() + " ]");

                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem item = popupMenu.getMenu().getItem(i);
                    SpannableString s = new SpannableString(popupMenu.getMenu().getItem(i).getTitle().toString());	//获取菜单项中显示的菜单标题
                    s.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, s.length(), 0);	//设置文字颜色
                    item.setTitle(s);
                }

                // Any entry stores its favorite number, 0 for all, and reloads the list through
                // the existing adapter so the list and favorite bar follow the new choice.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.favorite_1:
                                selectedFavorite = 1;
                                break;

                            case R.id.favorite_2:
                                selectedFavorite = 2;
                                break;

                            case R.id.favorite_3:
                                selectedFavorite = 3;
                                break;

                            case R.id.favorite_4:
                                selectedFavorite = 4;
                                break;

                            case R.id.favorite_5:
                                selectedFavorite = 5;
                                break;

                            case R.id.favorite_6:
                                selectedFavorite = 6;
                                break;

                            case R.id.favorite_7:
                                selectedFavorite = 7;
                                break;

                            case R.id.favorite_8:
                                selectedFavorite = 8;
                                break;

                            case R.id.favorite_9:
                                selectedFavorite = 9;
                                break;

                            case R.id.favorite_all:
                                selectedFavorite = 0;
                                break;
                        }

                        if (selectedFavorite == 0) {
                            favoriteButton.setBackgroundResource(R.drawable.selector_btn_choice_all);
                        } else {
                            favoriteButton.setBackgroundResource(R.drawable.selector_btn_choice_favorite);
                        }
                        refreshList(false);

                        return true;
                    }
                });
                popupMenu.show();	//显示弹出式菜单
            }
        });

        // Builds the drag list from the counters currently shown, so in favorite mode only that
        // favorite's members are reordered.
        changeOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeOrderDialog = new Dialog(MainActivity.this, android.R.style.Theme_Dialog);	//创建dialog对象
                changeOrderDialog.setContentView(R.layout.ffn_change_order_dialog);			//设定界面
                changeOrderDialog.setCancelable(true);

                changeOrderDialog.setTitle(getString(R.string.FFA_dlg_title));
                ((TextView)changeOrderDialog.findViewById(R.id.tv_message)).setText(getString(R.string.FFA_dlg_message));

                DragNDropListView dragListView = (DragNDropListView)changeOrderDialog.findViewById(R.id.lv_change_order);
                // Both lists are cleared on each opening so entries from an earlier dialog cannot
                // carry over.
                dragItemsMaps.clear();
                dragItemsCopy.clear();
                for (int i = 0; i < visibleCounters.size(); i++) {
                    Map<String, Object> entryItems = new HashMap<String, Object>();
                    entryItems.put("name", visibleCounters.get(i).getName());
                    entryItems.put("object", visibleCounters.get(i));

                    dragItemsMaps.add(entryItems);
                    dragItemsCopy.add(entryItems);
                }
                dragListView.setDragNDropAdapter(new DragNDropSimpleAdapter(MainActivity.this, dragItemsMaps,
                        R.layout.ffn_lv_item, new String[] {"name"}, new int[] {R.id.text},
                        R.id.handler));
                // Mirrors each drop on dragItemsCopy: dragging the first of [A, B, C] to position
                // 2 turns it into [B, C, A].
                dragListView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
                    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                        Map<String, Object> item = dragItemsCopy.remove(startPosition);
                        dragItemsCopy.add(endPosition, item);
                    }

                    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
                    }
                });

                Button btnChange = (Button)changeOrderDialog.findViewById(R.id.btn_change);
                Button btnCancel = (Button)changeOrderDialog.findViewById(R.id.btn_cancel);

                btnChange.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // In all mode each counter's listPos becomes its index in the dragged
                        // order, 0, 1, 2 and so on. In favorite mode the favorite's tag list is
                        // rebuilt in that order, one checked entry per counter id, and only its
                        // clv0IdTags column is saved. Either way refreshList(false) then reloads
                        // from the databases.
                        if (selectedFavorite == 0) {
                            openCounterDbIfNeeded();
                            for (int i = 0; i < dragItemsCopy.size(); i++) {
                                TapCounterConfig tapCounterConfig = (TapCounterConfig)dragItemsCopy.get(i).get("object");
                                tapCounterConfig.setListPos(i);

                                String[] what = new String[] {"listPos"};
                                counterDb.updateFields(what, tapCounterConfig);
                            }
                            closeCounterDb();
                        } else {
                            TapCounterRecord favoriteBase = favoriteTags.get(selectedFavorite - 1);
                            ArrayList<CounterItem> tagsMaps = favoriteBase.getTags();
                            tagsMaps.clear();

                            for (int i = 0; i < dragItemsCopy.size(); i++) {
                                TapCounterConfig tapCounterConfig = (TapCounterConfig)dragItemsCopy.get(i).get("object");
                                String id = String.valueOf(tapCounterConfig.getId());

                                CounterItem counterItem = new CounterItem();
                                counterItem.title = new String(id);
                                counterItem.checked = true;

                                tagsMaps.add(counterItem);
                            }
                            favoriteBase.joinTags(tagsMaps);

                            openFavoriteDbIfNeeded();
                            String[] what = new String[] {"clv0IdTags"};
                            favoriteDb.updateItem(what, favoriteBase);
                            closeFavoriteDb();
                        }

                        refreshList(false);

                        changeOrderDialog.dismiss();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        changeOrderDialog.dismiss();
                    }
                });

                changeOrderDialog.show();	//显示dialog
            }
        });

        listStyleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The current mode preselects its item. OK copies the pending choice and rebuilds
                // the adapter; closing any other way leaves viewMode unchanged.
                final CharSequence[] items = {getString(R.string.VM_view_small), getString(R.string.VM_view_big)};

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Dialog);		//先得到构造器
                builder.setTitle(getString(R.string.VM_dlg_title));
                pendingViewMode = viewMode;
                builder.setSingleChoiceItems(items, viewMode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pendingViewMode = which;
                    }
                });
                builder.setPositiveButton(getString(R.string.VM_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        viewMode = pendingViewMode;
                        refreshList(true);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
            }
        });

        // Creates a counter at the top of the full list, puts it first in the shown favorite if
        // there is one, creates its tap log table and opens its editor.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the first name "prefix - m" not used by any counter, compared ignoring
                // case: with "prefix - 0" and "prefix - 1" taken the new name is "prefix - 2". If
                // all 10000 candidates are taken, the bare prefix is used.
                String newName = getString(R.string.ItemNamePrifix);
                int m, n;
                boolean existed;
                for (m = 0; m < 10000; ++m) {
                    existed = false;

                    String candidate = newName + " - " + m;
                    for (n = 0; n < allCounters.size(); ++n) {
                        if (candidate.equalsIgnoreCase(allCounters.get(n).getName())) {
                            existed = true;
                            break;
                        }
                    }
                    if (!existed) {
                        newName = candidate;
                        break;
                    }
                }

                openCounterDbIfNeeded();
                TapCounterConfig tapCounterConfig = new TapCounterConfig();
                // This placeholder is not the id; the id is read back from the database
                // after the insert.
                tapCounterConfig.id = Long.valueOf("0");
                // The new row takes listPos 0, the current app color and fixed strengths of 50;
                // minus taps start locked and plus taps unlocked.
                tapCounterConfig.name = newName;
                tapCounterConfig.totPlus = 0;
                tapCounterConfig.totMinus = 0;
                tapCounterConfig.listPos = 0;

                tapCounterConfig.addLock = false;
                tapCounterConfig.noteInfo = null;
                tapCounterConfig.plusLock = false;
                tapCounterConfig.minusLock = true;
                tapCounterConfig.settingEnable = true;
                tapCounterConfig.soundEnable = true;
                tapCounterConfig.soundStrength = 50;
                tapCounterConfig.vibratorEnable = true;
                tapCounterConfig.vibratorStrength = 50;
                tapCounterConfig.createTime = System.currentTimeMillis();
                tapCounterConfig.lastTime = System.currentTimeMillis();
                tapCounterConfig.colorStyle = colorInfo;
                counterDb.insertCounter(tapCounterConfig);
                tapCounterConfig = counterDb.findCounter(null);
                // The id is kept as text because favorite tags, the log table name and the
                // editor's extra all use it in that form.
                String id = "" + tapCounterConfig.getId();

                // allCounters was loaded before the insert and so does not hold the new row;
                // moving every old counter down one place leaves listPos 0 to the new counter
                // alone.
                for (m = 0; m < allCounters.size(); ++m) {
                    TapCounterConfig sortCounterConfig = allCounters.get(m);
                    sortCounterConfig.setListPos(sortCounterConfig.getListPos() + 1);

                    String[] what = new String[] {"listPos"};
                    counterDb.updateFields(what, allCounters.get(m));
                }
                closeCounterDb();

                // In favorite mode the new id goes first in that favorite's tags, so it also
                // appears at the top of the shown list.
                if (selectedFavorite != 0) {
                    TapCounterRecord tapCounterRecord = favoriteTags.get(selectedFavorite - 1);
                    ArrayList<CounterItem> tagsMaps = tapCounterRecord.getTags();

                    CounterItem counterItem = new CounterItem();
                    counterItem.title = new String(id);
                    counterItem.checked = true;

                    tagsMaps.add(0, counterItem);
                    tapCounterRecord.joinTags(tagsMaps);

                    openFavoriteDbIfNeeded();
                    String[] what = new String[] {"clv0IdTags"};
                    favoriteDb.updateItem(what, tapCounterRecord);
                    closeFavoriteDb();
                }

                // Each counter gets its own log table named tc_tbl_ plus its id, created before
                // the editor opens.
                openTapLogDbIfNeeded(id);
                tapLogDb.createTable();
                closeTapLogDb();

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SingleMgrActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("id", id);
                intent.putExtras(bundle);
                startActivity(intent);
                // Counts a launch and a session for the editor just started; the flag makes
                // onResume run the interstitial check when the user comes back.
                usageStats.launchCount += 1;
                ++usageStats.sessionCount;
                checkInterstitialOnResume = true;
            }
        });

        // The back-key callback of the custom edit field posts code 512, so saveAlias runs from
        // the handler on a later turn of the main loop rather than inside the key event.
        aliasNameEdit.setOnEditTextWithBackKeyEventListener(new VoidCallback() {
            public void onDone() {
                Message msg = handler.obtainMessage();
                msg.what = 512;	// save alias name
                handler.sendMessageDelayed(msg, 0);
            }
        });

        aliasNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, search or a hardware Enter key-down each save the alias and hide the
                // keyboard; any other action returns false so the field handles it itself.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    saveAlias();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(aliasNameEdit.getWindowToken(), 0);
                    return true;
                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    saveAlias();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(aliasNameEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Every typed or pasted alias passes through this filter before it reaches the field.
        aliasNameEdit.setFilters(new InputFilter[] {new FileNameInputFilter()});

        changeAliasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Puts the cursor at the end of the current alias and asks for the keyboard;
                // saving happens later through the editor action or the back key.
                aliasNameEdit.setFocusableInTouchMode(true);
                aliasNameEdit.requestFocus();
                aliasNameEdit.setSelection(aliasNameEdit.getText().toString().length());

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(aliasNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reuses an open helper and creates one only when none is held; closeFavoriteDb clears it
     * again.
     */
    void openFavoriteDbIfNeeded() {
        if (favoriteDb == null) {
            favoriteDb = new TagDatabase(this);
        }
    }

    /**
     * savedVolume holds the system music level from before the app first changed it; volumeChanged
     * tells restoreSystemVolume whether anything has to be put back.
     */
    int savedVolume = 0;
    boolean volumeChanged = false;

    /**
     * Puts the saved level back without a sound or UI and clears the flag, so a second call, or a
     * call when nothing was changed, does nothing. If the audio service is not available, the flag
     * stays set for a later call.
     */
    void restoreSystemVolume() {
        if (!volumeChanged) return;
        AudioManager am = getAudioManager();
        if (am != null) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            volumeChanged = false;
        }
    }

    /**
     * Strengths are stored as a percentage of the current maximum and rescaled on load. Integer
     * division truncates: 7 of 15 steps is stored as 46, and loading rounds it back to 7.
     * maxVolume and maxVibratorStrength must be non-zero here.
     */
    void savePreferences() {
        int soundPercent = soundStrength;
        int vibratorPercent = vibratorStrength;

        // Integer arithmetic, multiplying before dividing so small steps are not lost: 5 of 10
        // vibration steps is stored as 50.
        soundPercent = soundPercent * 100 / maxVolume;
        vibratorPercent = vibratorPercent * 100 / maxVibratorStrength;

        // Written to the same file that loadPreferences reads, with commit, so the values are on
        // disk before this method returns.
        sharedPrefs = getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", Context.MODE_PRIVATE);
        sharedPrefs.edit().putInt("selectFavorite", selectedFavorite)
                .putInt("viewMode", viewMode)
                .putBoolean("useSystemVolume", useSystemVolume)
                .putBoolean("soundEnable", soundEnabled)
                .putInt("soundStrength", soundPercent)
                .putBoolean("vibratorEnable", vibratorEnabled)
                .putInt("vibratorStrength", vibratorPercent)
                .putInt("colorInfo", colorInfo)
                .commit();
    }

    /**
     * Stores the launch count plus one: a count of 5 read at this launch is saved as 6 for the
     * next onCreate to read.
     */
    void saveAppUsedCount() {
        sharedPrefs = getSharedPreferences("JK.Fantasy_CEC_ForNotCamera.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("app_used_count", appUsedCount + 1);
        editor.commit();
    }

    /**
     * onCreate calls this right after restoring and deleting the backups with the flag cleared, so
     * the restore runs once each time the flag is set to true.
     */
    void saveReloadBackupFlag() {
        SharedPreferences preferences = getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("m_is_need_reload_database_backup", needsBackupReload);
        editor.commit();
    }

    /**
     * The reorder button needs at least two shown counters and the style button at least one;
     * INVISIBLE rather than GONE keeps the space of each hidden button in the toolbar layout.
     */
    public void updateTabVisibility() {
        if (visibleCounters.size() >= 2) {
            changeOrderButton.setVisibility(View.VISIBLE);
        } else {
            changeOrderButton.setVisibility(View.INVISIBLE);
        }

        if (visibleCounters.size() >= 1) {
            listStyleButton.setVisibility(View.VISIBLE);
        } else {
            listStyleButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves the current music level only on the first change since the last restore, so repeated
     * calls keep the level from before the app's first change. The saved level is read from
     * STREAM_MUSIC, which is the stream every caller in this class passes.
     */
    void setStreamVolumeTemporarily(int streamType, int index, int flags) {
        AudioManager am = getAudioManager();
        if (!volumeChanged && am != null) {
            savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        if (am != null) {
            am.setStreamVolume(streamType, index, flags);
            volumeChanged = true;
        }
    }

    /**
     * Maps color indexes 0..15 to the matching row background and any other index to style 0;
     * levels below Jelly Bean use the older setBackgroundDrawable call. The parameter shadows the
     * colorInfo field, so each caller passes the index it wants.
     */
    @SuppressLint("NewApi")
    void setRowBackground(int colorInfo, Button newButton) {
        if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
            switch (colorInfo) {
                case 0:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;

                case 1:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
                    break;

                case 2:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
                    break;

                case 3:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
                    break;

                case 4:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
                    break;

                case 5:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
                    break;

                case 6:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
                    break;

                case 7:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
                    break;

                case 8:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
                    break;

                case 9:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
                    break;

                case 10:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
                    break;

                case 11:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
                    break;

                case 12:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
                    break;

                case 13:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
                    break;

                case 14:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
                    break;

                case 15:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
                    break;

                default:
                    newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;
            }
        } else {
            switch (colorInfo) {
                case 0:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;

                case 1:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
                    break;

                case 2:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
                    break;

                case 3:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
                    break;

                case 4:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
                    break;

                case 5:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
                    break;

                case 6:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
                    break;

                case 7:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
                    break;

                case 8:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
                    break;

                case 9:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
                    break;

                case 10:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
                    break;

                case 11:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
                    break;

                case 12:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
                    break;

                case 13:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
                    break;

                case 14:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
                    break;

                case 15:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
                    break;

                default:
                    newButton.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;
            }
        }
    }

    /**
     * A single OK button with no listener just closes the dialog; the window background is made
     * transparent like the other dialogs in this class.
     */
    void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Dialog);	//先得到构造器
        builder.setMessage(message);

        builder.setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Reloads counters and favorites from the databases on every call. rebuildAdapter true builds
     * a new adapter. rebuildAdapter false reuses listAdapter, which must already exist from an
     * earlier refreshList(true); onResume makes that call.
     */
    public void refreshList(boolean rebuildAdapter) {
        int i, n = 0;
        ArrayList<CounterItem> tagsMaps = new ArrayList<CounterItem>();
        CounterItem counterItem;
        boolean found = false;
        boolean hasMissingCounter = false;

        if (selectedFavorite == 0) {
            favoriteButton.setBackgroundResource(R.drawable.selector_btn_choice_all);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.selector_btn_choice_favorite);
        }

        // Both tables are reread on every call, replacing allCounters and favoriteTags with new
        // lists of new objects.
        openCounterDbIfNeeded();
        allCounters = counterDb.queryCounters("listPos ASC");
        closeCounterDb();

        openFavoriteDbIfNeeded();
        favoriteTags = favoriteDb.queryItems("favIndex ASC");
        closeFavoriteDb();

        if (selectedFavorite == 0) {
            favoriteBarLayout.setVisibility(View.GONE);

            // In all mode visibleCounters becomes the very list allCounters, already ordered by
            // listPos.
            visibleCounters = allCounters;
        } else {
            // Builds the favorite's counters in tag order, not listPos order, matching each tag
            // title to a counter id as text; a tag with no matching counter is unchecked and
            // flagged.
            favoriteCounters.clear();

            tagsMaps = favoriteTags.get(selectedFavorite - 1).getTags();
            for (n = 0; n < tagsMaps.size(); ++n) {
                counterItem = tagsMaps.get(n);
                found = false;

                for (i = 0; i < allCounters.size(); ++i) {
                    if (counterItem.title.compareTo(String.valueOf(allCounters.get(i).getId())) == 0) {
                        favoriteCounters.add(allCounters.get(i));

                        found = true;
                        break;
                    }
                }
                if (!found) {
                    counterItem.checked = false;
                    hasMissingCounter = true;
                }
            }
            // When any tag names a counter no longer present, the tag list is passed through
            // filterChecked, set and joined back on the record, and only its clv0IdTags column is
            // saved.
            if (hasMissingCounter) {
                TapCounterRecord.filterChecked(tagsMaps);
                favoriteTags.get(selectedFavorite - 1).setTags(tagsMaps);
                favoriteTags.get(selectedFavorite - 1).joinTags(tagsMaps);

                openFavoriteDbIfNeeded();
                String[] what = new String[] {"clv0IdTags"};
                favoriteDb.updateItem(what, favoriteTags.get(selectedFavorite - 1));
                closeFavoriteDb();
            }

            // Favorite bar View Initialization Start
            favoriteBarLayout.setVisibility(View.VISIBLE);
            // The bar shows the favorite number and its alias, which saveAlias later writes back
            // for the same index.
            favoriteIndexText.setText(String.valueOf(selectedFavorite));
            aliasNameEdit.setText(favoriteTags.get(selectedFavorite - 1).getAliasName());
            // Favorite bar View Initialization End

            visibleCounters = favoriteCounters;
        }

        // Rebuilding first releases the old adapter's sounds before replacing it; reusing only
        // swaps in the new list and redraws.
        if (rebuildAdapter) {
            if (listAdapter != null) listAdapter.releaseSounds();
            listAdapter = new TapCounterAdapter(MainActivity.this, visibleCounters);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.setCounters(visibleCounters);
            listAdapter.notifyDataSetChanged();
        }

        updateTabVisibility();
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
    }

    /**
     * Turns a strength value (0.0–1.0) into an alternating on/off pattern.
     * @return a pattern suitable for Vibrator.vibrate()
     */
    public long[] buildVibrationPattern(float intensity, long totalDuration) {
        // Remap vibration strength to pulse/gap pair
        float s = Math.abs(intensity * 2 - 1);  // Map intensity = [0,1] to s = [1,0,1]
        // s is 0 at intensity 0.5 and 1 at either end. off grows with s from 1 ms to
        // totalDuration, and on is 1 ms except at s = 1, where it becomes 0.
        long off = 1 + (long) (s * (totalDuration - 1));
        long on = s == 1 ? 0 : 1;

        // Build pattern
        int pulses = (int) ((float) totalDuration / (on + off) * 2);
        // The entry count is twice the number of on+off cycles that fit: intensity 0.75 gives s =
        // 0.5, off = 1 + (long) 49.5 = 50, on = 1 and (int)(100 / 51 * 2) = 3 entries.
        long[] pattern = new long[pulses];
        for (int i = 0; i < pattern.length; i++) {
            // Vibrator reads the first entry as a wait, so intensity at or above 0.5 starts with
            // on and below 0.5 with off. At 1.0 the result is [0, 100], one 100 ms buzz; at 0.75
            // it is [1, 50, 1]; at 0.25 it is [50, 1, 50]; at 0.0 it is [100, 0], a wait with no
            // buzz.
            pattern[i] = (intensity < 0.5f ? i % 2 != 0 : i % 2 == 0) ? on : off;
        }
        return pattern;
    }

    void openTapLogDbIfNeeded(String tag) {
        // The helper is bound to one counter's table; while it is held, a call with another tag
        // reuses it unchanged, so closeTapLogDb has to run before opening it for a different id.
        if (tapLogDb == null) {
            tapLogDb = new RecordDbHelper(this, "tc_tbl_" + tag);
        }
    }

    /**
     * These request methods are the targets of MainHandler codes 769, 770 and 768, so messages
     * posted with a list position reach the dialogs and moveToTop.
     */
    public void requestAddToFavorite(int position) {
        showAddToFavoriteDialog(position);
    }

    public void requestDelete(int position) {
        showDeleteDialog(position);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the app sets its own music level, volume keys are swallowed so they cannot change
        // it; in system-volume mode they pass through as usual.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (useSystemVolume) {
                    return super.dispatchKeyEvent(event);
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    public void requestMoveToTop(int position) {
        moveToTop(position);
    }

    /**
     * In all mode confirming deletes the counter everywhere. In favorite mode it removes the
     * counter only from that favorite unless the single checkbox is ticked, which deletes it
     * everywhere. The dialog writes each tap into the checked array it was given, which is why the
     * empty listener is enough and the YES handler can read checked[0].
     */
    public void showDeleteDialog(final int position) {
        final CharSequence[] items = new CharSequence[1];
        items[0] = getResources().getString(R.string.del_SingleChoice_alsoDeleteAllInfos);
        final boolean[] checked = new boolean[1];
        checked[0] = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Dialog);		//先得到构造器
        if (selectedFavorite == 0) {
            builder.setMessage("(" + visibleCounters.get(position).getName() + ")   " + getResources().getString(R.string.del_AllInfo_and_FavTag) + "?");
        } else {
            builder.setTitle("(" + visibleCounters.get(position).getName() + ")   " + getResources().getString(R.string.del_FavTag) + "?");
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                }
            });
        }

        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String id;
                int j;
                boolean found;
                TapCounterConfig deletedCounter;

                // A full delete strips the id from every favorite that holds it, closes the gap in
                // listPos, then removes the counter row.
                if (selectedFavorite == 0 || (selectedFavorite != 0 && checked[0])) {
                    id = "" + visibleCounters.get(position).getId();

                    // All favorite tags
                    openFavoriteDbIfNeeded();
                    // Each of the nine favorites is scanned, and only those that contain the id
                    // are rewritten.
                    for (j = 0; j < 9; ++j) {
                        ArrayList<CounterItem> tagsMaps = favoriteTags.get(j).getTags();

                        found = false;
                        CounterItem matchedItem = null;
                        for (CounterItem counterItem : tagsMaps) {
                            if (counterItem.title.compareTo(id) == 0) {
                                found = true;
                                matchedItem = counterItem;
                                break;
                            }
                        }
                        if (found) {
                            tagsMaps.remove(matchedItem);
                            favoriteTags.get(j).joinTags(tagsMaps);

                            String[] what = new String[] {"clv0IdTags"};
                            favoriteDb.updateItem(what, favoriteTags.get(j));
                        }
                    }
                    closeFavoriteDb();

                    // The tag itself from tc_tbl_0
                    deletedCounter = visibleCounters.get(position);

                    // Counters below the deleted one move up a place: deleting listPos 2 of 0..4
                    // turns 3 and 4 into 2 and 3. The identity test works because visibleCounters
                    // holds the same objects as allCounters in both modes.
                    openCounterDbIfNeeded();
                    int listPos = deletedCounter.getListPos();
                    for (j = 0; j < allCounters.size(); ++j) {
                        TapCounterConfig counter = allCounters.get(j);
                        if (counter != deletedCounter && counter.getListPos() > listPos) {
                            counter.setListPos(counter.getListPos() - 1);

                            String[] what = new String[] {"listPos"};
                            counterDb.updateFields(what, counter);
                        }
                    }
                    counterDb.deleteCounter("" + deletedCounter.getId());
                    closeCounterDb();
                } else {
                    // A favorite-only removal leaves the counter row and the other eight favorites
                    // untouched.
                    id = "" + visibleCounters.get(position).getId();

                    openFavoriteDbIfNeeded();
                    ArrayList<CounterItem> tagsMaps = favoriteTags.get(selectedFavorite - 1).getTags();
                    found = false;
                    CounterItem matchedItem = null;
                    for (CounterItem counterItem : tagsMaps) {
                        if (counterItem.title.compareTo(id) == 0) {
                            matchedItem = counterItem;
                            found = true;
                            break;
                        }
                    }
                    if (found == true) {
                        tagsMaps.remove(matchedItem);
                        favoriteTags.get(selectedFavorite - 1).joinTags(tagsMaps);

                        String[] what = new String[] {"clv0IdTags"};
                        favoriteDb.updateItem(what, favoriteTags.get(selectedFavorite - 1));
                    }
                    closeFavoriteDb();
                }

                // Reloads through the existing adapter so the list and button visibility follow
                // the change.
                refreshList(false);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    public void moveToTop(int position) {
        // In all mode listPos is taken to match the shown position: each counter above the target
        // moves down one and the target takes 0. Moving position 2 gives the first two counters
        // listPos 1 and 2 and the target 0, then the in-memory list is reordered to match without
        // a reload.
        if (selectedFavorite == 0) {
            int i;
            openCounterDbIfNeeded();
            for (i = 0; i < position; ++i) {
                TapCounterConfig tapCounterConfig = visibleCounters.get(i);
                tapCounterConfig.setListPos(tapCounterConfig.getListPos() + 1);

                String[] what = new String[] {"listPos"};
                counterDb.updateFields(what, tapCounterConfig);
            }

            TapCounterConfig tapCounterConfig = visibleCounters.get(position);
            tapCounterConfig.setListPos(0);

            String[] what = new String[] {"listPos"};
            counterDb.updateFields(what, tapCounterConfig);
            closeCounterDb();

            tapCounterConfig = visibleCounters.remove(position);
            visibleCounters.add(0, tapCounterConfig);
            listAdapter.notifyDataSetChanged();
        } else {
            // In favorite mode only that favorite's tag order changes: the entry at position goes
            // first, the tags are saved and the list is reloaded from the databases.
            TapCounterRecord tapCounterRecord = favoriteTags.get(selectedFavorite - 1);
            ArrayList<CounterItem> tagsMaps = tapCounterRecord.getTags();
            CounterItem counterItem = tagsMaps.remove(position);
            tagsMaps.add(0, counterItem);
            tapCounterRecord.joinTags(tagsMaps);

            openFavoriteDbIfNeeded();
            String[] what = new String[] {"clv0IdTags"};
            favoriteDb.updateItem(what, tapCounterRecord);
            closeFavoriteDb();

            refreshList(false);
        }
    }

    /**
     * Pre-ticks each of the nine favorites that already holds the counter's id. On OK the ticks
     * are compared with the stored tags again: a newly ticked favorite gets the id at the front,
     * an unticked one loses it, and only favorites that change are saved.
     */
    public void showAddToFavoriteDialog(final int position) {
        int i;

        final CharSequence[] items = new CharSequence[9];
        for (i = 0; i < 9; ++i) {
            items[i] = favoriteTags.get(i).getFavIndex() + "   [" + favoriteTags.get(i).getAliasName() + "]";
        }

        final boolean[] checked = new boolean[9];
        String id = "" + visibleCounters.get(position).getId();
        for (i = 0; i < 9; ++i) {
            checked[i] = false;
            ArrayList<CounterItem> tagsMaps = favoriteTags.get(i).getTags();
            for (CounterItem counterItem : tagsMaps) {
                if (counterItem.title.compareTo(id) == 0) {
                    checked[i] = true;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Dialog);	//先得到构造器
        builder.setTitle("(" + visibleCounters.get(position).getName() + ") " + getString(R.string.popupmenu_add_to_favorite));
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            }
        });
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int i;
                boolean found;

                String id = "" + visibleCounters.get(position).getId();

                openFavoriteDbIfNeeded();
                for (i = 0; i < 9; ++i) {
                    ArrayList<CounterItem> tagsMaps = favoriteTags.get(i).getTags();

                    found = false;
                    CounterItem matchedItem = null;
                    for (CounterItem counterItem : tagsMaps) {
                        if (counterItem.title.compareTo(id) == 0) {
                            matchedItem = counterItem;
                            found = true;
                            break;
                        }
                    }

                    // Ticked and already present, or unticked and absent, needs no write, so those
                    // favorites are left as they are.
                    if ((checked[i]) && (found == false)) {
                        CounterItem counterItem = new CounterItem();
                        counterItem.title = new String(id);
                        counterItem.checked = true;
                        tagsMaps.add(0, counterItem);
                        favoriteTags.get(i).joinTags(tagsMaps);

                        String[] what = new String[] {"clv0IdTags"};
                        favoriteDb.updateItem(what, favoriteTags.get(i));
                    } else if ((!checked[i]) && (found == true)) {
                        tagsMaps.remove(matchedItem);
                        favoriteTags.get(i).joinTags(tagsMaps);

                        String[] what = new String[] {"clv0IdTags"};
                        favoriteDb.updateItem(what, favoriteTags.get(i));
                    }
                }
                closeFavoriteDb();

                refreshList(false);

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Closes and forgets the helper unless keepCounterDbOpen is set; with no helper held it does
     * nothing, so a second call has no effect.
     */
    void closeCounterDb() {
        if (!keepCounterDbOpen && counterDb != null) {
            counterDb.close();
            counterDb = null;
        }
    }

    void closeTapLogDb() {
        if (!keepTapLogDbOpen && tapLogDb != null) {
            tapLogDb.close();
            tapLogDb = null;
        }
    }

    void closeFavoriteDb() {
        if (!keepFavoriteDbOpen && favoriteDb != null) {
            favoriteDb.close();
            favoriteDb = null;
        }
    }

    /**
     * Expects selectedFavorite between 1 and 9, the only state in which refreshList shows the
     * favorite bar holding this field. The text is taken as it stands and only the aliasName
     * column of that favorite is written.
     */
    public void saveAlias() {
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        String newAliasName = aliasNameEdit.getText().toString();

        favoriteTags.get(selectedFavorite - 1).setAliasName(newAliasName);

        openFavoriteDbIfNeeded();
        String[] what = new String[] {"aliasName"};
        favoriteDb.updateItem(what, favoriteTags.get(selectedFavorite - 1));
        closeFavoriteDb();
    }

    void loadPreferences() {
        sharedPrefs = getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", Context.MODE_PRIVATE);
        // Reads what savePreferences wrote; both strengths come back as percentages, 50 when
        // absent, and are turned into steps at the end.
        selectedFavorite = sharedPrefs.getInt("selectFavorite", 0);
        viewMode = sharedPrefs.getInt("viewMode", 0);

        useSystemVolume = sharedPrefs.getBoolean("useSystemVolume", true);
        soundEnabled = sharedPrefs.getBoolean("soundEnable", true);
        soundStrength = sharedPrefs.getInt("soundStrength", 50);
        vibratorEnabled = sharedPrefs.getBoolean("vibratorEnable", true);
        vibratorStrength = sharedPrefs.getInt("vibratorStrength", 50);

        // Row style 9 is the default when no color has been stored.
        colorInfo = sharedPrefs.getInt("colorInfo", 9);

        // Needs maxVolume from getStreamMaxVolume first; onCreate sets it just before this call.
        // Rounds to the nearest step (a half step down), so a saved step loads as the same step.
        // Examples on a 15-step stream: 50% gives (750 + 49) / 100 = 7; 10 steps, saved as 66%,
        // give (990 + 49) / 100 = 10.
        soundStrength = (soundStrength * maxVolume + 49) / 100;
        // Vibration truncates instead of rounding, which is exact on the fixed ten-step scale: 50%
        // gives 500 / 100 = 5.
        vibratorStrength = vibratorStrength * maxVibratorStrength / 100;
    }

    void loadAppUsedCount() {
        sharedPrefs = getSharedPreferences("JK.Fantasy_CEC_ForNotCamera.ini", Context.MODE_PRIVATE);
        // An absent value reads as 1, so the first launch counts as 1 and saveAppUsedCount then
        // stores 2.
        appUsedCount = sharedPrefs.getInt("app_used_count", 1);
    }

    void loadRatingFlags() {
        sharedPrefs = getSharedPreferences("JK.Fantasy_PlayRating.ini", Context.MODE_PRIVATE);
        // Both flags default to 0, which leaves the rating and share prompts allowed.
        ratingFlag = sharedPrefs.getInt("play_rating_flag", 0);
        shareAppFlag = sharedPrefs.getInt("share_app_flag", 0);
    }

    void loadReloadBackupFlag() {
        sharedPrefs = getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", Context.MODE_PRIVATE);
        // Defaults to false, so backups are restored only after the flag has been stored as true.
        needsBackupReload = sharedPrefs.getBoolean("m_is_need_reload_database_backup", false);
    }

    boolean marketInstalled = false;

    /**
     * Scans installed packages for either of two store package names. Besides returning the result
     * it sets marketInstalled, which is set to true only here, so a miss leaves the field false.
     */
    boolean isMarketInstalled() {
        PackageManager manager = MainActivity.this.getApplication().getPackageManager();
        List<PackageInfo> packageInfoList = manager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        boolean found = false;
        for (int i = 0; i < packageInfoList.size(); ++i) {
            if (packageInfoList.get(i).packageName.equals("com.google.market") || packageInfoList.get(i).packageName.equals("com.android.vending")) {
                found = true;

                marketInstalled = true;
                break;
            }
        }

        return found;
    }

    boolean isTtsReady() {
        boolean ttsReady = false;
        // Ready needs a successful engine start and a language result other than missing data or
        // not supported.
        if ((ttsInitStatus == TextToSpeech.SUCCESS)
                && (ttsLanguageStatus != TextToSpeech.LANG_MISSING_DATA && ttsLanguageStatus != TextToSpeech.LANG_NOT_SUPPORTED)) {
            ttsReady = true;
        }

        return ttsReady;
    }

    void openCounterDbIfNeeded() {
        if (counterDb == null) {
            counterDb = new CounterDbHelper(this);
        }
    }

    public Boolean isNetworkAvailable() {
        Boolean isNetAvailable = false;
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // True only when an active network exists and reports both connected and available; with
        // no active network the result is false.
        if ((info != null) && info.isConnected() && info.isAvailable())
            isNetAvailable = true;
        else
            isNetAvailable = false;

        return isNetAvailable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 103 is the purchase activity; any result, even a cancel, rechecks the pro
        // status, first marking a restored purchase when a legacy one is present.
        if (requestCode == 103) {
            if (purchaseManager.hasLegacyPro == true) {
                purchaseManager.hasRestoredPro = true;
            }
            purchaseManager.checkProStatus();
        }
    }

    @Override
    public void onBackPressed() {
        // When a prompt is due, Back opens the rating screen, or else the share screen, and
        // finishes this activity instead of going back; the rating prompt wins when both are due,
        // as at launch count 50.
        if (showRatingPrompt && (flavor == TapCounterCodes.STATE_FIRST)) {
            startActivity(new Intent(this, PlayRatingActivity.class));

            finish();
        } else if (showSharePrompt && (flavor == TapCounterCodes.STATE_FIRST)) {
            startActivity(new Intent(this, ShareAppActivity.class));

            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets marketInstalled, which the prompt checks below and the menus built in initViews
        // read.
        isMarketInstalled();

        adManager.setActivity(this);
        purchaseManager.setActivity(this);
        usageStats.setActivity(this);
        categoryManager.setActivity(this);

        // Runs before any database read in this class.
        DatabaseBackupHelper.seedCounterRows(this, getString(R.string.favTag_InitAliasName));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 隐藏 ActionBar
            actionBar.hide();
        }

        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        this.loadPreferences();
        usageStats.start();

        loadReloadBackupFlag();
        // A pending reload restores the databases from the backup location, deletes those backups
        // and clears the stored flag, so it happens once.
        if (needsBackupReload) {
            DatabaseBackupHelper.restoreDatabases(this, DatabaseFileStore.StorageLocation.BACKUP);
            DatabaseBackupHelper.deleteBackups(this, DatabaseFileStore.StorageLocation.BACKUP);

            needsBackupReload = false;
            saveReloadBackupFlag();
        }

        loadRatingFlags();
        loadAppUsedCount();
        Boolean isInternetExist = this.isNetworkAvailable();

        // Prompts need the store app and a connection; launch counts divisible by 5 raise the
        // rating prompt and those divisible by 25 the share prompt, each only while its flag is 0.
        if (marketInstalled && isInternetExist && ((appUsedCount % 5) == 0) && (ratingFlag == 0)) {
            showRatingPrompt = true;
        }
        if (marketInstalled && isInternetExist && ((appUsedCount % 25) == 0) && (shareAppFlag == 0)) {
            showSharePrompt = true;
        }

        initViews();

        // The engine starts asynchronously; onInit records the status and, on success, the result
        // of switching to the default locale, both of which isTtsReady checks.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                ttsInitStatus = status;
                if (ttsInitStatus == TextToSpeech.SUCCESS) {
                    ttsLanguageStatus = textToSpeech.setLanguage(Locale.getDefault());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection and drops it, so nothing else in this class uses it after
        // destroy.
        if (purchaseManager.billing != null) {
            purchaseManager.billing.endConnection();
            purchaseManager.billing = null;
        }
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
        usageStats.stop();
        // The launch count and settings are saved before sounds, the banner and the speech engine
        // are released.
        saveAppUsedCount();
        savePreferences();

        adManager.hideBanner();
        if (listAdapter != null) listAdapter.releaseSounds();

        // Clean up the TTS engine
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Settings are saved and the system music level is put back each time the activity leaves
        // the foreground; onResume applies the app level again.
        this.savePreferences();

        restoreSystemVolume();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * checkInterstitialOnResume is set after a new counter is created, so the interstitial check
     * runs once on return. Preferences are reloaded so the app volume is applied again before the
     * list is rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs the interstitial check only on the first resume after a counter was created, then
        // clears the flag.
        if (checkInterstitialOnResume) {
            adManager.maybeShowInterstitial();
            checkInterstitialOnResume = false;
        }

        this.loadPreferences();

        // In app-volume mode the stored step is applied silently on every resume, saving the
        // system level first if it has not been saved yet.
        if (!useSystemVolume) {
            setStreamVolumeTemporarily(AudioManager.STREAM_MUSIC, soundStrength, 0);
        }

        refreshList(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
