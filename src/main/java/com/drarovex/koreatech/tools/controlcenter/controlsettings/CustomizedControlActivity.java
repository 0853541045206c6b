/*
 * Lets the user pick which controls appear by default, using an upper list of chosen items and a
 * lower list of the remaining candidates, both backed by AppItem lists. In onCreate, a background
 * thread loads the saved choices from JSON in shared preferences, or seeds four built-ins. It then
 * builds the candidates from launcher apps plus six built-in controls, minus whatever is already
 * chosen, and posts back to the main thread to attach both adapters. A tap in either list moves
 * one item across, keeps the chosen count between four and eight, and rewrites the whole saved
 * list. Interstitial ads are also loaded, with fallback from one ad SDK to the next.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovex.koreatech.tools.controlcenter.ControlCenterApplication;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomizedControlActivity extends AppCompatActivity implements AllAppListAdapter.OnAddDefaultAppListener, DefaultAppAdapter.OnRemoveDefaultAppListener {
    /**
     * Preference file and key under which the chosen list is stored as a JSON array of AppItem.
     */
    public static final String DEFAULT_APP_LIST_PREF = "com.drarovex.koreatech.tools.controlcenter.applist.pref";
    public static final String DEFAULT_APP_LIST_DB = "com.drarovex.koreatech.tools.controlcenter.applist.db";
    /**
     * Names of the built-in controls; AppItem equality is by name, so these strings are what link
     * saved, candidate and default entries.
     */
    public static final String DEFAULT_APP_FLASH = "default_flash";
    public static final String DEFAULT_APP_CLOCK = "default_clock";
    public static final String DEFAULT_APP_CAMERA = "default_camera";
    public static final String DEFAULT_APP_SCREENSHOT = "default_screenshot";
    public static final String DEFAULT_APP_RECORD = "default_record";
    public static final String DEFAULT_APP_CALCULATOR = "default_calculator";

    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private InterstitialAd fbInterstitialAd;
    RecyclerView.LayoutManager allAppsLayoutManager;
    RecyclerView.LayoutManager defaultAppsLayoutManager;
    private RecyclerView rcvAllApps;
    private RecyclerView rcvDefaultApps;
    private DefaultAppAdapter defaultAdapter;
    private AllAppListAdapter allAppsAdapter;
    /**
     * Both lists go to their adapters by reference. Once init2ListViews has attached the adapters,
     * change these lists in place rather than reassigning them, or the adapters will keep showing
     * the old lists.
     */
    private List<AppItem> allAppList = new ArrayList<>();
    private List<AppItem> defaultApps = new ArrayList<>();
    private View avLoadingIndicatorView;
    /**
     * Created on the main thread in init2ListViews, so runnables posted to it run on the UI
     * thread.
     */
    private Handler mHandlerGetAppList;
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    /**
     * Placement that showUnityAds checks and shows.
     */
    private String placementId = "video";

    /**
     * Defaults must be read before readAllAppsList, which filters the candidates against them.
     * Only list building runs off the main thread; every view call waits for the posted runnable.
     */
    private void init2ListViews() {
        mHandlerGetAppList = new Handler();

        new Thread(new Runnable() {
            public void run() {
                readDefaultAppsFromGson();
                readAllAppsList();

                // Code show listview
                mHandlerGetAppList.post(new Runnable() {
                    public void run() {
                        // A one-column grid makes each list a plain vertical list.
                        defaultAppsLayoutManager = new GridLayoutManager(CustomizedControlActivity.this, 1);
                        rcvDefaultApps.setLayoutManager(defaultAppsLayoutManager);

                        allAppsLayoutManager = new GridLayoutManager(CustomizedControlActivity.this, 1);
                        rcvAllApps.setLayoutManager(allAppsLayoutManager);

                        defaultAdapter = new DefaultAppAdapter(CustomizedControlActivity.this, defaultApps, CustomizedControlActivity.this);
                        rcvDefaultApps.setAdapter(defaultAdapter);

                        // Drag handling is attached only to the default list, through
                        // ItemMoveCallback over its adapter.
                        ItemTouchHelper.Callback callback = new ItemMoveCallback(defaultAdapter);
                        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
                        touchHelper.attachToRecyclerView(rcvDefaultApps);

                        allAppsAdapter = new AllAppListAdapter(CustomizedControlActivity.this, allAppList, CustomizedControlActivity.this);
                        rcvAllApps.setAdapter(allAppsAdapter);

                        // Code stop loading
                        avLoadingIndicatorView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * The Google interstitial is requested at once and requested again each time one is closed, so
     * a later show is likely to find one loaded.
     */
    private void initAds() {
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void initFbAds() {
        // Instantiate an InterstitialAd object.
        fbInterstitialAd = new InterstitialAd(this, "YOUR_FB_PLACEMENT_ID");
        // load an ad.
        fbInterstitialAd.loadAd(fbInterstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Only a Facebook load error starts the Google and Unity fallbacks; if Facebook
                // loads, mInterstitialAd stays null and showAdsRandom goes straight to Unity.
                initAds();
                initUnityAds();
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        }).build());
    }

    private void initUnityAds() {
        // Initialize the Ads SDK
        UnityAds.initialize(this, unityGameID, testMode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each built-in is inserted at index 0, so the built-ins end up in reverse order of the
     * checks. A built-in already among the defaults is skipped. Example: with the four seeded
     * defaults (flash, screenshot, camera, clock), only calculator and then record are inserted,
     * giving record, calculator, then the installed apps.
     */
    private void readAllAppsList() {
        allAppList = new ApkInfoExtractor(this).getAllInstalledApkInfo();
        if (!defaultApps.contains(new AppItem(0, DEFAULT_APP_FLASH, getResources().getString(R.string.default_flash), R.drawable.ic_flash)))
            allAppList.add(0, new AppItem(0, DEFAULT_APP_FLASH, getResources().getString(R.string.default_flash), R.drawable.ic_flash));

        if (!defaultApps.contains(new AppItem(0, DEFAULT_APP_CALCULATOR, getResources().getString(R.string.default_calculator), R.drawable.ic_calculator)))
            allAppList.add(0, new AppItem(0, DEFAULT_APP_CALCULATOR, getResources().getString(R.string.default_calculator), R.drawable.ic_calculator));

        if (!defaultApps.contains(new AppItem(0, DEFAULT_APP_RECORD, getResources().getString(R.string.default_record), R.drawable.ic_splash)))
            allAppList.add(0, new AppItem(0, DEFAULT_APP_RECORD, getResources().getString(R.string.default_record), R.drawable.ic_splash));

        if (!defaultApps.contains(new AppItem(0, DEFAULT_APP_SCREENSHOT, getResources().getString(R.string.default_screenshot), R.drawable.ic_screenshot)))
            allAppList.add(0, new AppItem(0, DEFAULT_APP_SCREENSHOT, getResources().getString(R.string.default_screenshot), R.drawable.ic_screenshot));

        if (!defaultApps.contains(new AppItem(0, DEFAULT_APP_CLOCK, getResources().getString(R.string.default_clock), R.drawable.ic_clock)))
            allAppList.add(0, new AppItem(0, DEFAULT_APP_CLOCK, getResources().getString(R.string.default_clock), R.drawable.ic_clock));

        if (!defaultApps.contains(new AppItem(0, DEFAULT_APP_CAMERA, getResources().getString(R.string.default_camera), R.drawable.ic_camera)))
            allAppList.add(0, new AppItem(0, DEFAULT_APP_CAMERA, getResources().getString(R.string.default_camera), R.drawable.ic_camera));

        // Drops installed apps that are already chosen; remove(Object) takes out only the first
        // entry with that name for each default.
        for (int i = 0; i < defaultApps.size(); i++) {
            if (allAppList.contains(defaultApps.get(i)))
                allAppList.remove(defaultApps.get(i));
        }
    }

    /**
     * Runs on the background thread. When saved JSON exists, the list is replaced by Gson's
     * result; otherwise the initial empty list is filled with four built-ins, which is also the
     * minimum that onRemoveDefaultApp allows.
     */
    private void readDefaultAppsFromGson() {
        Gson gson = new Gson();
        String json = getSharedPreferences(DEFAULT_APP_LIST_PREF, MODE_PRIVATE).getString(DEFAULT_APP_LIST_DB, null);
        if (json != null) {
            Type type = new TypeToken<List<AppItem>>() {
            }.getType();
            defaultApps = gson.fromJson(json, type);
        } else {
            defaultApps.add(new AppItem(0, DEFAULT_APP_FLASH, getResources().getString(R.string.default_flash), R.drawable.ic_flash));
            defaultApps.add(new AppItem(0, DEFAULT_APP_SCREENSHOT, getResources().getString(R.string.default_screenshot), R.drawable.ic_screenshot));
            defaultApps.add(new AppItem(0, DEFAULT_APP_CAMERA, getResources().getString(R.string.default_camera), R.drawable.ic_camera));
            defaultApps.add(new AppItem(0, DEFAULT_APP_CLOCK, getResources().getString(R.string.default_clock), R.drawable.ic_clock));
        }
    }

    /**
     * Serialises the whole list on every change; both edits use commit(), so the write finishes on
     * the calling thread before the method returns.
     */
    private void saveDefaultApps2Gson(List<AppItem> appItems) {
        Gson gson = new Gson();
        String json = gson.toJson(appItems);
        getSharedPreferences(DEFAULT_APP_LIST_PREF, MODE_PRIVATE).edit().remove(DEFAULT_APP_LIST_DB).commit();
        getSharedPreferences(DEFAULT_APP_LIST_PREF, MODE_PRIVATE).edit().putString(DEFAULT_APP_LIST_DB, json).commit();
    }

    /**
     * Fallback chain: a loaded, still-valid Facebook interstitial comes first; otherwise
     * showAdsRandom tries Google and then Unity, and when none is ready nothing is shown.
     */
    private void showFbAds() {
        if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
            if (fbInterstitialAd.isAdInvalidated()) showAdsRandom();
            else fbInterstitialAd.show();
        } else showAdsRandom();
    }

    /**
     * Colours the entire title and message with one span, then clears the first-time flag so later
     * visits skip the dialog. The flag is cleared as soon as the dialog is shown, not when it is
     * dismissed.
     */
    private void showsAdvicesFirstTime() {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorBlueTick));
        SpannableStringBuilder title = new SpannableStringBuilder(getText(R.string.notice_fisrt_time));
        title.setSpan(foregroundColorSpan, 0, getText(R.string.notice_fisrt_time).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder message = new SpannableStringBuilder(getText(R.string.notice_fisrt_time_text));
        message.setSpan(foregroundColorSpan, 0, getText(R.string.notice_fisrt_time_text).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", MODE_PRIVATE).edit()
                .putBoolean("com.drarovex.androidtools.controlcenter.fisrt.time.custom.control", false).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lays content out under a translucent status bar; on Android P and above, the short-edge
        // cutout mode is set on the window attributes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_customized_control);
        MobileAds.initialize(this);
        findViewById(R.id.action_bar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rcvDefaultApps = findViewById(R.id.rcvDefaultApps);
        rcvAllApps = findViewById(R.id.rcvAllApps);
        // With nested scrolling off, the lists do not pass scroll deltas to a nested-scrolling
        // parent.
        ViewCompat.setNestedScrollingEnabled(rcvDefaultApps, false);
        ViewCompat.setNestedScrollingEnabled(rcvAllApps, false);


        avLoadingIndicatorView = findViewById(R.id.loading_container);
        // Stays visible until the runnable posted by init2ListViews hides it after both adapters
        // are attached.
        avLoadingIndicatorView.setVisibility(View.VISIBLE);

        init2ListViews();

        // The flag defaults to true, so the dialog shows whenever the flag has never been written.
        if (getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", MODE_PRIVATE).getBoolean("com.drarovex.androidtools.controlcenter.fisrt.time.custom.control", true)) {
            showsAdvicesFirstTime();
        }
        // Only the Facebook ad is requested here; the other SDKs start from its error callback.
        initFbAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to ControlCenterApplication; onResume makes the matching
        // activityResumed call.
        ControlCenterApplication.activityPaused();
    }

    @Override
    protected void onDestroy() {
        if (fbInterstitialAd != null) {
            fbInterstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlCenterApplication.activityResumed();
    }

    @Override
    public void onAddDefaultApp(int position) {
        // At most eight defaults. The tapped candidate is appended to the end of the default list,
        // both adapters refresh, and the list is saved. Example: with 5 defaults, tapping position
        // 2 makes allAppList[2] the sixth default. Any exception is swallowed, so a failure shows
        // no message.
        if (defaultApps.size() == 8) {
            Toast.makeText(CustomizedControlActivity.this, getResources().getString(R.string.max_default_app), Toast.LENGTH_SHORT).show();
        } else {
            try {
                defaultApps.add(allAppList.get(position));
                allAppList.remove(position);
                defaultAdapter.notifyDataSetChanged();
                allAppsAdapter.notifyDataSetChanged();
                saveDefaultApps2Gson(defaultApps);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRemoveDefaultApp(int position) {
        try {
            // At least four defaults. The removed item is put at index 0 of the candidate list, so
            // it appears first in the lower list.
            if (defaultApps.size() == 4) {
                Toast.makeText(CustomizedControlActivity.this, getResources().getString(R.string.min_default_app), Toast.LENGTH_SHORT).show();
            } else {
                allAppList.add(0, defaultApps.get(position));
                defaultApps.remove(position);
                defaultAdapter.notifyDataSetChanged();
                allAppsAdapter.notifyDataSetChanged();
                saveDefaultApps2Gson(defaultApps);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Shows the Google interstitial when it is loaded; otherwise, and also when initAds never ran,
     * defers to Unity.
     */
    public void showAdsRandom() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                showUnityAds();
            }
        } else showUnityAds();
    }

    public void showUnityAds() {
        // Does nothing when the placement is not ready, so a call can end with no ad shown.
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(CustomizedControlActivity.this, placementId);
        }
    }

}
