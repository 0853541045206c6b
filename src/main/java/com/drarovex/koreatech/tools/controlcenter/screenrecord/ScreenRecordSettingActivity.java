/*
 * Builds the screen-recording settings screen. It lists the device's AVC video and AAC audio
 * encoders in spinners, fills the dependent spinners (AVC profile levels, audio bitrates, sample
 * rates, AAC profiles) from the chosen encoder's capabilities, and saves each selection's position
 * to shared preferences as soon as it changes. Saved positions are restored once the
 * findEncodersByTypeAsync callbacks in loadPreferences return, and both codec listeners reapply
 * parts of them. Resolution, framerate and video bitrate choices are checked against the selected
 * video encoder; an unsupported choice moves that spinner back one entry and shows a toast. A
 * Facebook interstitial is loaded on create, and AdMob and Unity Ads are set up as fallbacks only
 * if it fails.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.suke.widget.SwitchButton;
import com.drarovex.koreatech.tools.controlcenter.ControlCenterApplication;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;

/**
 * Every setting is stored as a spinner position (or, for audio on/off, a boolean) under its own
 * key in one private preferences file opened with mode 0. Positions, not values, are persisted, so
 * a saved position selects item i of whatever list the spinner holds when it is restored.
 */
public class ScreenRecordSettingActivity extends Activity {

    public static final String APPLICATION_ID = "com.drarovex.koreatech.tool.magicontroller";
    /**
     * Resolves to "com.drarovex.koreatech.tool.magicontroller.action.STOP".
     */
    public static final String ACTION_STOP = APPLICATION_ID + ".action.STOP";

    private NamedSpinner mVideoCodec;
    /**
     * Resolution items are read as "WxH" strings; framerate and bitrate items are parsed as
     * integers, and the bitrate is in kbps until onBitrateChanged scales it.
     */
    private NamedSpinner mVideoResolution;
    private NamedSpinner mVideoBitrate;
    private NamedSpinner mVideoFramerate;
    private NamedSpinner mIFrameInterval;
    private NamedSpinner mVideoProfileLevel;
    /**
     * AdMob interstitial, created in initAds only after the Facebook interstitial reports an
     * error; until then it is null and showAdsRandom goes straight to Unity Ads.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private NamedSpinner mAudioCodec;
    private NamedSpinner mAudioBitrate;
    private NamedSpinner mAudioChannelCount;
    private NamedSpinner mAudioSampleRate;
    private NamedSpinner mAudioProfile;
    /**
     * Its checked state decides whether audio_format_chooser is shown, and it is saved as a
     * boolean rather than as a position.
     */
    private SwitchButton swAudioEnable;

    private View audio_format_chooser;

    /**
     * Encoder lists per MIME type. They are filled by the callbacks in loadPreferences, or
     * synchronously by getVideoCodecInfo/getAudioCodecInfo if a lookup by name runs first. Spinner
     * position i names entry i.
     */
    private MediaCodecInfo[] mAvcCodecInfos;
    private MediaCodecInfo[] mAacCodecInfos;

    /**
     * These are passed to UnityAds.initialize in initUnityAds; placementId is the placement that
     * showUnityAds checks and shows.
     */
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    private String placementId = "video";

    /**
     * Facebook interstitial, loaded in onCreate through initFbAds and destroyed in onDestroy.
     */
    private InterstitialAd fbInterstitialAd;

    /**
     * Must run after setContentView, since every lookup reads the inflated layout. Listeners are
     * attached in setUpViews before loadPreferences starts the encoder lookups, so they are in
     * place before any adapter or restored position is set.
     */
    private void bindViews() {
        mVideoCodec = findViewById(R.id.video_codec);
        mVideoResolution = findViewById(R.id.resolution);
        mVideoBitrate = findViewById(R.id.video_bitrate);
        mVideoFramerate = findViewById(R.id.framerate);
        mIFrameInterval = findViewById(R.id.iframe_interval);
        mVideoProfileLevel = findViewById(R.id.avc_profile);

        mAudioCodec = findViewById(R.id.audio_codec);
        mAudioChannelCount = findViewById(R.id.audio_channel_count);
        mAudioSampleRate = findViewById(R.id.sample_rate);

        mAudioBitrate = findViewById(R.id.audio_bitrate);
        mAudioProfile = findViewById(R.id.aac_profile);
        swAudioEnable = findViewById(R.id.swAudioEnable);

        audio_format_chooser = findViewById(R.id.audio_format_chooser);

        setUpViews();
        loadPreferences();
    }


    /**
     * Keeps the array's order, so spinner position i maps to codecInfos[i]; an empty array gives
     * an empty list.
     */
    private static String[] codecInfoNames(MediaCodecInfo[] codecInfos) {
        String[] names = new String[codecInfos.length];
        for (int i = 0; i < codecInfos.length; i++) {
            names[i] = codecInfos[i].getName();
        }
        return names;
    }

    /**
     * Wraps the encoder names in a plain string adapter that uses the standard platform item and
     * dropdown layouts.
     */
    private SpinnerAdapter createCodecsAdapter(MediaCodecInfo[] codecInfos) {
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                codecInfoNames(codecInfos));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Linear search by exact name over the AAC encoders. If the loadPreferences callback has not
     * yet filled mAacCodecInfos, the list is fetched here synchronously and cached. Returns null
     * for a null name or when no encoder matches.
     */
    private MediaCodecInfo getAudioCodecInfo(String name) {
        if (name == null) {
            return null;
        }

        if (mAacCodecInfos == null) {
            mAacCodecInfos = Utils.findEncodersByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        }
        MediaCodecInfo codecInfo = null;
        // codecInfo is cleared after each miss, so it is non-null after the loop only when the
        // break was taken.
        for (int i = 0; i < mAacCodecInfos.length; i++) {
            codecInfo = mAacCodecInfos[i];
            if (codecInfo.getName().equals(name)) {
                break;
            }
            codecInfo = null;
        }

        if (codecInfo == null) {
            return null;
        }
        return codecInfo;
    }

    /**
     * Parses the selected item as an integer frame rate. Throws IllegalStateException before
     * bindViews has run, and NumberFormatException if the item is not a plain integer.
     */
    private int getSelectedFramerate() {
        if (mVideoFramerate == null) {
            throw new IllegalStateException();
        }
        int framerate = Integer.parseInt((String) mVideoFramerate.getSelectedItem());
        return framerate;
    }

    private String getSelectedVideoCodec() {
        return mVideoCodec == null ? null : (String) mVideoCodec.getSelectedItem();
    }

    /**
     * Splits the selected "WxH" item into {first, second}; for example, "1280x720" gives {1280,
     * 720}. An item that does not split into exactly two parts raises IllegalArgumentException,
     * and non-numeric parts raise NumberFormatException.
     */
    private int[] getSelectedWidthHeight() {
        if (mVideoResolution == null) {
            throw new IllegalStateException();
        }
        String selectedItem = (String) mVideoResolution.getSelectedItem();
        String[] split = selectedItem.split("x");
        if (split.length != 2) {
            throw new IllegalArgumentException();
        }
        int[] reqVideoSize = new int[] {Integer.parseInt(split[0]), Integer.parseInt (split[1])};
        return reqVideoSize;
    }

    /**
     * Same lookup and lazy caching as getAudioCodecInfo, but over the AVC encoders.
     */
    private MediaCodecInfo getVideoCodecInfo(String name) {
        if (name == null) {
            return null;
        }

        if (mAvcCodecInfos == null) {
            mAvcCodecInfos = Utils.findEncodersByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < mAvcCodecInfos.length; i++) {
            codecInfo = mAvcCodecInfos[i];
            if (codecInfo.getName().equals(name)) {
                break;
            }
            codecInfo = null;
        }

        if (codecInfo == null) {
            return null;
        }
        return codecInfo;
    }

    /**
     * Creates the AdMob interstitial and starts loading it. The close listener loads a fresh
     * request each time the ad is dismissed, so showAdsRandom can find a loaded ad again later.
     * This runs only from the Facebook error callback, which comes after MobileAds.initialize in
     * onCreate.
     */
    private void initAds() {
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        });
    }

    /**
     * Loads the Facebook interstitial with a listener whose only action is in onError. A load
     * failure starts the AdMob load and Unity Ads initialisation, which nothing else calls, so the
     * fallbacks used by showAdsRandom exist only after a Facebook error.
     */
    private void initFbAds() {
        fbInterstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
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
        };
        fbInterstitialAd.loadAd(
            fbInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());
    }

    /**
     * Initialises Unity Ads with the game id and test-mode flag; showUnityAds later shows the
     * placement only once it reports ready.
     */
    private void initUnityAds() {
        UnityAds.initialize(this, unityGameID, testMode);
    }

    /**
     * Treats every orientation other than portrait, including undefined or square, as landscape.
     * The checks below use this to decide which half of a "WxH" item is the width.
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Starts one lookup per MIME type. Each callback caches its encoder list, installs the codec
     * spinner adapter and then restores only its own group of preferences, so video and audio
     * settings are restored independently of which lookup finishes first.
     */
    private void loadPreferences() {
        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_VIDEO_AVC, new Utils.Callback() {
            @Override
            public void onResult(MediaCodecInfo[] codecInfos) {
                mAvcCodecInfos = codecInfos;
                SpinnerAdapter adapter = createCodecsAdapter(mAvcCodecInfos);
                mVideoCodec.setAdapter(adapter);
                // Restored only after the codec adapter exists, so the saved codec position has a
                // list to select from.
                restoreVideoPref();
            }
        });

        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, new Utils.Callback() {
            @Override
            public void onResult(MediaCodecInfo[] codecInfos) {
                mAacCodecInfos = codecInfos;
                SpinnerAdapter adapter = createCodecsAdapter(mAacCodecInfos);
                mAudioCodec.setAdapter(adapter);
                restoreAudioPref();
            }
        });
    }

    /**
     * Rebuilds the audio bitrate, sample rate and AAC profile lists for the chosen encoder, then
     * reapplies all saved audio positions on top of the fresh lists, replacing the defaults the
     * reset methods picked. An unknown or null name empties the three dependent spinners instead.
     */
    private void onAudioCodecSelected(String codecName) {
        MediaCodecInfo codecInfo = getAudioCodecInfo(codecName);

        if (codecInfo == null) {
            mAudioProfile.setAdapter(null);
            mAudioSampleRate.setAdapter(null);
            mAudioBitrate.setAdapter(null);
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities =
            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);

        resetAudioBitrateAdapter(capabilities);
        resetSampleRateAdapter(capabilities);
        resetAacProfileAdapter(capabilities);
        restoreAudioPref();
    }

    /**
     * Checks a video bitrate choice against the selected AVC encoder. The item is in kbps, so
     * "4000" becomes 4,000,000 bps before the range test. If it is outside getBitrateRange, the
     * spinner moves to the previous entry (index 3 to 2; index 0 stays 0) and a record_error toast
     * is shown. Nothing is checked when no encoder matches the selected name.
     */
    private void onBitrateChanged(int selectedIndex, String current) {
        String name = getSelectedVideoCodec();
        MediaCodecInfo codecInfo = getVideoCodecInfo(name);
        if (codecInfo == null) {
            return;
        }

        MediaCodecInfo.CodecCapabilities capabilities =
            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        int bitrate = Integer.parseInt(current);
        bitrate = bitrate * 1000;

        int nextIndex = Math.max(selectedIndex - 1, 0);
        if (!videoCapabilities.getBitrateRange().contains(bitrate)) {
            mVideoBitrate.setSelectedPosition(nextIndex);
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Checks a framerate choice against the encoder's supported frame-rate range and then against
     * the currently selected resolution. Width and height depend on orientation: for item
     * "1280x720", portrait (landScape 0) gives width 720 and height 1280, while landscape gives
     * width 1280 and height 720. Either failure moves to the previous entry, never below 0, and
     * shows record_error.
     */
    private void onFramerateChanged(int selectedIndex, String current) {
        String name = getSelectedVideoCodec();
        MediaCodecInfo codecInfo = getVideoCodecInfo(name);
        if (codecInfo == null) {
            return;
        }

        MediaCodecInfo.CodecCapabilities capabilities =
            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

        int[] reqVideoSize = getSelectedWidthHeight();
        int frameRate = Integer.parseInt(current);

        int landScape = isLandscape() ? 1 : 0;
        int width = reqVideoSize[1 - landScape];
        int height = reqVideoSize[landScape];

        int nextIndex = Math.max(selectedIndex - 1, 0);
        if (!videoCapabilities.getSupportedFrameRates().contains(frameRate)) {
            mVideoFramerate.setSelectedPosition(nextIndex);
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!videoCapabilities.areSizeAndRateSupported(width, height, frameRate)) {
            mVideoFramerate.setSelectedPosition(nextIndex);
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Validates the resolution spinner using the same orientation rule as onFramerateChanged. The
     * selected framerate is read as a double for areSizeAndRateSupported. The size alone is tested
     * first, so an unsupported size shows does_not_support, while a size that fails only at the
     * current framerate shows record_error. Both cases step back one entry, stopping at 0.
     */
    private void onResolutionChanged(int selectedIndex, String current) {

        String name = getSelectedVideoCodec();
        MediaCodecInfo codecInfo = getVideoCodecInfo(name);
        if (codecInfo == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities =
            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

        // Parses the item the listener passed in, not the spinner's current item as
        // getSelectedWidthHeight does.
        String[] split = current.split("x");
        if (split.length != 2) {
            throw new IllegalArgumentException();
        }
        int landscape = isLandscape() ? 1 : 0;
        int width = Integer.parseInt(split[1 - landscape]);
        int height = Integer.parseInt(split[landscape]);
        double frameRate = getSelectedFramerate();

        int nextIndex = Math.max(selectedIndex - 1, 0);
        if (!videoCapabilities.isSizeSupported(width, height)) {
            mVideoResolution.setSelectedPosition(nextIndex);
            Toast.makeText(this, getText(R.string.does_not_support), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!videoCapabilities.areSizeAndRateSupported(width, height, frameRate)) {
            mVideoResolution.setSelectedPosition(nextIndex);
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Rebuilds the AVC profile-level list for the chosen encoder. With no matching encoder, the
     * profile spinner loses its adapter and no saved position is applied.
     */
    private void onVideoCodecSelected(String codecName) {
        MediaCodecInfo codecInfo = getVideoCodecInfo(codecName);

        if (codecInfo == null) {
            mVideoProfileLevel.setAdapter(null);
            return;
        }

        MediaCodecInfo.CodecCapabilities capabilities =
            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        resetAvcProfileLevelAdapter(capabilities);
        // The saved profile position can only be applied once the profile list exists.
        mVideoProfileLevel.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.profile.level", 0));
    }

    /**
     * Fills the AAC profile spinner from Utils.aacProfiles, creating an adapter the first time and
     * refilling the same one afterwards. Notification is switched off while clearing and adding,
     * so the spinner refreshes once, on notifyDataSetChanged, which also turns notification back
     * on. The other reset methods refill their adapters the same way.
     */
    private void resetAacProfileAdapter(MediaCodecInfo.CodecCapabilities capabilities) {
        String[] profiles = Utils.aacProfiles();
        SpinnerAdapter adapter = mAudioProfile.getAdapter();
        if (adapter == null || !(adapter instanceof ArrayAdapter)) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            arrayAdapter.addAll(profiles);
            mAudioProfile.setAdapter(arrayAdapter);
        } else {
            ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) adapter;
            arrayAdapter.setNotifyOnChange(false);
            arrayAdapter.clear();
            arrayAdapter.addAll(profiles);
            arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the audio bitrate list in kbps as multiples of the lower bound, which is the encoder
     * minimum but never under 80, and ends it with the maximum. For a range of 8,000 to 320,000
     * bps: lower = max(8, 80) = 80 and upper = 320; the loop adds 80, 160 and 240, then 320 is
     * appended, and position 4 / 2 = 2 (240) is selected. When lower is not below upper, the list
     * holds only upper.
     */
    private void resetAudioBitrateAdapter(MediaCodecInfo.CodecCapabilities capabilities) {
        MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
        Range<Integer> bitrateRange = audioCapabilities.getBitrateRange();
        int lower = Math.max(bitrateRange.getLower() / 1000, 80);
        int upper = bitrateRange.getUpper() / 1000;

        List<Integer> bitrates = new ArrayList<Integer>();
        for (int i = lower; i < upper; i += lower) {
            bitrates.add(i);
        }
        bitrates.add(upper);
        SpinnerAdapter adapter = mAudioBitrate.getAdapter();
        if (adapter == null || !(adapter instanceof ArrayAdapter)) {
            ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, new ArrayList<Object>());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            arrayAdapter.addAll(bitrates);
            mAudioBitrate.setAdapter(arrayAdapter);
        } else {
            ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
            arrayAdapter.setNotifyOnChange(false);
            arrayAdapter.clear();
            arrayAdapter.addAll(bitrates);
            arrayAdapter.notifyDataSetChanged();
        }
        // The middle entry is only a default; restoreAudioPref, which onAudioCodecSelected calls
        // next, replaces it with the saved position.
        mAudioBitrate.setSelectedPosition(bitrates.size() / 2);
    }

    /**
     * Lists the encoder's profile/level pairs after a leading "Default" entry, so position 0 means
     * no explicit profile and position i + 1 names profileLevels[i]. When the encoder reports
     * none, the spinner is only disabled and keeps whatever adapter it had.
     */
    private void resetAvcProfileLevelAdapter(MediaCodecInfo.CodecCapabilities capabilities) {

        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;

        if (profileLevels == null || profileLevels.length == 0) {
            mVideoProfileLevel.setEnabled(false);
            return;
        }

        mVideoProfileLevel.setEnabled(true);
        String[] items = new String[profileLevels.length + 1];
        items[0] = "Default";
        for (int i = 0; i < profileLevels.length; i++) {
            items[i + 1] = Utils.avcProfileLevelToString(profileLevels[i]);
        }

        SpinnerAdapter adapter = mVideoProfileLevel.getAdapter();
        if (adapter == null || !(adapter instanceof ArrayAdapter)) {
            ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, new ArrayList<Object>());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            arrayAdapter.addAll(items);
            mVideoProfileLevel.setAdapter(arrayAdapter);
        } else {
            ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
            arrayAdapter.setNotifyOnChange(false);
            arrayAdapter.clear();
            arrayAdapter.addAll(items);
            arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists every sample rate the encoder reports, in its order, and preselects 44100 Hz.
     * indexToSelect stays -1 when 44100 is absent, and that -1 is what gets passed to
     * setSelectedPosition. restoreAudioPref then applies the saved position.
     */
    private void resetSampleRateAdapter(MediaCodecInfo.CodecCapabilities capabilities) {
        MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();

        int[] supportedSampleRates = audioCapabilities.getSupportedSampleRates();
        List<Integer> sr = new ArrayList<Integer>(supportedSampleRates.length);
        int indexToSelect = -1;
        for (int i = 0; i < supportedSampleRates.length; i++) {
            int e = supportedSampleRates[i];
            if (e == 44100) {
                indexToSelect = i;
            }
            sr.add(e);
        }

        SpinnerAdapter adapter = mAudioSampleRate.getAdapter();
        if (adapter == null || !(adapter instanceof ArrayAdapter)) {
            ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, new ArrayList<Object>());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            arrayAdapter.addAll(sr);
            mAudioSampleRate.setAdapter(arrayAdapter);
        } else {
            ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
            arrayAdapter.setNotifyOnChange(false);
            arrayAdapter.clear();
            arrayAdapter.addAll(sr);
            arrayAdapter.notifyDataSetChanged();
        }
        mAudioSampleRate.setSelectedPosition(indexToSelect);
    }

    /**
     * Applies the saved audio positions, each defaulting to 0. It runs from the AAC lookup
     * callback and after every audio codec change, so it also re-selects the saved codec position.
     */
    private void restoreAudioPref() {
        mAudioCodec.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.audio", 0));
        mAudioChannelCount.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.audio.channel.count", 0));
        mAudioSampleRate.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.audio.sample.rate", 0));
        mAudioBitrate.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.audio.bit.rate", 0));
        mAudioProfile.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.audio.profile", 0));

    }

    /**
     * Reads the audio switch (default on) and applies the saved video positions, each defaulting
     * to 0, starting with the codec. The profile level is applied here and again in
     * onVideoCodecSelected once that codec's list is built.
     */
    private void restoreVideoPref() {

        boolean isAudio = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getBoolean("com.drarovex.koreatech.tools.magicontroller.is.audio.used", true);

        swAudioEnable.setChecked(isAudio);
        // The switch tells its listener only of changes made after it is drawn.
        audio_format_chooser.setVisibility(isAudio ? View.VISIBLE : View.GONE);

        mVideoCodec.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.codec", 0));
        mVideoResolution.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.resolution", 0));
        mVideoFramerate.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.frame.rate", 0));
        mIFrameInterval.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.frame.interval", 0));
        mVideoBitrate.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.bit.rate", 0));
        mVideoProfileLevel.setSelectedPosition(getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .getInt("com.drarovex.koreatech.tools.magicontroller.avc.profile.level", 0));

    }

    /**
     * Writes one int under key to the shared screen-record preferences file. apply updates the
     * in-memory copy at once and writes to disk later, so the next getSharedPreferences read
     * already sees the value.
     */
    private void saveSelections(String key, int value) {
        getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .edit()
            .putInt(key, value)
            .apply();
    }

    /**
     * Boolean counterpart of saveSelections, used only for the audio on/off switch.
     */
    private void saveSelections(String key, boolean value) {
        getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record", 0)
            .edit()
            .putBoolean(key, value)
            .apply();
    }

    /**
     * Wires every spinner so each change is saved by position under its own key. The three video
     * validation handlers and the two codec handlers also act on the new value. The I-frame
     * interval, profile level, channel count, sample rate, audio bitrate and audio profile
     * spinners only save.
     */
    private void setUpViews() {

        swAudioEnable.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning audio off only hides the audio spinners; their saved positions are left
                // untouched and apply again when it is turned back on.
                saveSelections("com.drarovex.koreatech.tools.magicontroller.is.audio.used", isChecked);

                if (isChecked)
                    audio_format_chooser.setVisibility(View.VISIBLE);
                else
                    audio_format_chooser.setVisibility(View.GONE);


            }
        });

        mVideoCodec.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                onVideoCodecSelected((String) parent.getSelectedItem());
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.codec", pos);
            }
        });

        mVideoResolution.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                onResolutionChanged(pos, (String) parent.getSelectedItem());
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.resolution", pos);
            }
        });
        mVideoBitrate.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                onBitrateChanged(pos, (String) parent.getSelectedItem());
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.bit.rate", pos);
            }
        });
        mVideoFramerate.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                onFramerateChanged(pos, (String) parent.getSelectedItem());
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.frame.rate", pos);
            }
        });
        mIFrameInterval.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.frame.interval", pos);
            }
        });
        mVideoProfileLevel.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.profile.level", pos);
            }
        });

        mAudioCodec.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                // Saved before onAudioCodecSelected runs, because that method calls
                // restoreAudioPref, which reads this key back; in the other order the previous
                // codec would be re-selected.
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.audio", pos);
                onAudioCodecSelected((String) parent.getSelectedItem());
            }
        });

        mAudioChannelCount.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.audio.channel.count", pos);
            }
        });

        mAudioSampleRate.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.audio.sample.rate", pos);
            }
        });

        mAudioBitrate.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.audio.bit.rate", pos);
            }
        });

        mAudioProfile.setOnItemSelectedListener(new NamedSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(NamedSpinner parent, int pos) {
                saveSelections("com.drarovex.koreatech.tools.magicontroller.avc.audio.profile", pos);
            }
        });

    }

    /**
     * Shows the Facebook interstitial only when it is loaded and not invalidated. Otherwise it
     * falls through to showAdsRandom, which tries AdMob and then Unity Ads.
     */
    private void showFbAds() {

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

    /**
     * The window flags make the content draw full screen under a translucent status bar, and from
     * Android P it may also extend into short-edge display cutouts. setContentView must come
     * before bindViews, which looks up views and starts the encoder lookups. MobileAds.initialize
     * runs before any AdMob load, and the Facebook load starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
            WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Window myWindow = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            myWindow.getAttributes()
                .layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        setContentView(R.layout.activity_screen_record_setting);

        MobileAds.initialize(this);

        // The layout's own back arrow closes the screen.
        findViewById(R.id.action_bar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bindViews();

        initFbAds();
    }

    @Override
    protected void onDestroy() {
        // Releases the Facebook interstitial before the activity is torn down; the null check
        // covers the field when initFbAds has not assigned it.
        if (fbInterstitialAd != null)
            fbInterstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports each pause, and in onResume each resume, to ControlCenterApplication, so its
        // hooks stay paired with this activity's lifecycle.
        ControlCenterApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlCenterApplication.activityResumed();
    }

    /**
     * Shows the AdMob interstitial when one is loaded; otherwise it tries Unity Ads.
     * mInterstitialAd is null until initAds runs after a Facebook error.
     */
    public void showAdsRandom() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                showUnityAds();
            }
        } else {
            showUnityAds();
        }
    }


    /**
     * Shows the Unity placement only when it is ready; otherwise nothing is shown and nothing is
     * retried.
     */
    public void showUnityAds() {
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(this, placementId);
        }
    }

}
