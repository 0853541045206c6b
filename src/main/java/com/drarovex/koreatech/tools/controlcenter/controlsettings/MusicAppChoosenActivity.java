/*
 * Screen for choosing the music app. It loads installed music apps on a worker thread, then builds
 * the list on the main thread and hides the loading view. It implements the adapter's refresh
 * callback by detaching and reattaching the same adapter, so every visible row rebinds. For ads, a
 * Facebook interstitial is requested at startup; if that request fails, AdMob and Unity Ads are
 * set up instead. showFbAds tries Facebook first, then AdMob, then Unity. The Application is told
 * about each pause and resume.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.drarovex.koreatech.tools.controlcenter.ControlCenterApplication;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicAppChoosenActivity extends AppCompatActivity implements MusicAppAdapter.OnRefreshLayoutListener {
    RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by the worker thread; the adapter receives it only in the runnable posted back to
     * the main thread.
     */
    private List<AppItem> allMusicAppList = new ArrayList<>();
    private RecyclerView rcvAllApps;
    private MusicAppAdapter allAppsAdapter;
    /**
     * Created in initListView, which runs from onCreate, so it is tied to the main thread and its
     * posted runnables may touch views.
     */
    private Handler mHandlerGetAllApp;
    /**
     * Stays null until initAds runs, which only happens from the Facebook error callback;
     * showAdsRandom checks for null.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd; // AdMob
    private View avLoadingIndicatorView;


    // Ads stuffs
    // Facebook Audience Network
    private AdView fbAdView;
    private InterstitialAd fbInterstitialAd;
    private LinearLayout fbAdContainer;
    // Unity Ads
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    private String placementId = "video";


    /**
     * Starts loading an interstitial at once and loads a fresh one each time the current one is
     * closed, so another ad is ready for the next show.
     */
    private void initAds() {
        // AdMob
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }


    /**
     * Only the error callback acts: it sets up the AdMob and Unity fallbacks that showAdsRandom
     * relies on.
     */
    private void initFbAds() {
        fbInterstitialAd = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
        // Set a listener to get notified on changes or when the user interact with the ad.
        com.facebook.ads.InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Interstitial ad failed to load: fall back to AdMob and Unity Ads
                initAds();
                initUnityAds();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        fbInterstitialAd.loadAd(
                fbInterstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    private void initFbBannerMain() {
        // nextInt(3) returns 0 to 2, so random is 1 to 3 and picks one of three banner placements;
        // for example 0 becomes 1 and uses the first.
        int random = new Random().nextInt(3) + 1;

        if (random == 1) {
            fbAdView = new AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID_1", AdSize.BANNER_HEIGHT_90);
        } else if (random == 2) {
            fbAdView = new AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID_2", AdSize.BANNER_HEIGHT_90);
        } else {
            fbAdView = new AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID_3", AdSize.BANNER_HEIGHT_90);
        }

        fbAdContainer = findViewById(R.id.fb_banner_container);
        // The view joins the container before loading, and onAdLoaded makes the container visible
        // only once an ad arrives.
        fbAdContainer.addView(fbAdView);
        // Set a listener to get notified on changes or when the user interact with the ad.
        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                fbAdContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

        };

        // Request an ad
        fbAdView.loadAd(fbAdView.buildLoadAdConfig().withAdListener(adListener).build());
    }

    private void initListView() {
        mHandlerGetAllApp = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApkInfoExtractor apkInfoExtractor = new ApkInfoExtractor(MusicAppChoosenActivity.this);
                // Runs off the main thread; the result is read only inside the posted runnable,
                // which runs after this assignment.
                allMusicAppList = apkInfoExtractor.getAllMusicInstalledApkInfo();


                mHandlerGetAllApp.post(new Runnable() {
                    @Override
                    public void run() {
                        // A span count of 1 lays the rows out in a single column.
                        layoutManager = new GridLayoutManager(MusicAppChoosenActivity.this, 1);
                        rcvAllApps.setLayoutManager(layoutManager);
                        allAppsAdapter = new MusicAppAdapter(MusicAppChoosenActivity.this, allMusicAppList, MusicAppChoosenActivity.this);

                        rcvAllApps.setAdapter(allAppsAdapter);
                        // Hidden only after the adapter is set, so the loading view covers the
                        // empty list until then.
                        avLoadingIndicatorView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();
    }


    private void initUnityAds() {
        UnityAds.initialize(this, unityGameID, testMode);
    }


    private void randomBannerAds() {
        // Only delegates to the Facebook banner setup.
        initFbBannerMain();
    }

    private void showFbAds() {
        // Shows a Facebook ad only when one is loaded and not invalidated; in every other case it
        // falls back to showAdsRandom.
        if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
            if (fbInterstitialAd.isAdInvalidated()) {
                showAdsRandom();
            } else {
                fbInterstitialAd.show();
            }
        } else {
            showAdsRandom();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide system UI
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final Window window = getWindow();
        // On API 28 and higher, lets content extend into the short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            window.getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // end hide system UI


        setContentView(R.layout.activity_music_app_choosen);


        // Init AdMob Ads
        MobileAds.initialize(this);

        findViewById(R.id.action_bar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rcvAllApps = findViewById(R.id.rcvAllApps);

        avLoadingIndicatorView = findViewById(R.id.loading_container);
        avLoadingIndicatorView.setVisibility(View.VISIBLE);

        // The app list loads in the background while the ad request below starts.
        initListView();

        initFbAds();
    }

    @Override
    protected void onDestroy() {
        // Ad views are destroyed before the activity is torn down; both may be null if they were
        // never created.
        if (fbInterstitialAd != null) {
            fbInterstitialAd.destroy();
        }

        if (fbAdView != null) {
            fbAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ControlCenterApplication.activityPaused();//On Pause notify the Application
    }

    @Override
    public void onRefreshLayout() {
        if (allAppsAdapter != null && rcvAllApps != null) {
            // Setting the adapter to null and then back makes RecyclerView recycle and rebind
            // every row, so each row reads the saved package again. Until the background load has
            // set the adapter, the null check makes this call do nothing.
            allAppsAdapter = (MusicAppAdapter) rcvAllApps.getAdapter();
            rcvAllApps.setAdapter(null);
            rcvAllApps.setAdapter(allAppsAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlCenterApplication.activityResumed();//On resume notify the Application
    }

    public void showAdsRandom() {
        if (mInterstitialAd != null) {
            // An AdMob ad that is not loaded yet falls through to Unity Ads, as does a missing
            // AdMob interstitial.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                showUnityAds();
            }
        } else {
            showUnityAds();
        }
    }

    // Unity Ads
    public void showUnityAds() {
        // Nothing is shown when the Unity placement is not ready.
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(this, placementId);
        }
    }
}
