/*
 * Runs as a foreground service that keeps a small handle window over other apps and, when the user
 * drags from that handle, builds a full-screen control panel overlay and slides it in from the
 * same edge. Touches from the handle arrive in onHandlerTouchCallback and go to one of three edge
 * handlers, chosen by the gesture location kept in touchRepository. The first MOVE inflates the
 * panel (setupControlView) and adds its window (addFullControlView); the release bounces it into
 * its resting place; hideFullControlView slides it out and removes the window. Panel tiles read
 * and write system settings (rotation, ringer mode, brightness, volume, screen timeout, Wi-Fi,
 * Bluetooth), open settings screens, or start apps and built-in actions listed in a JSON
 * preference. Commands come in through onStartCommand. A capture command turns a MediaProjection
 * into one PNG screenshot through a mirrored virtual display and an ImageReader.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovex.koreatech.tools.controlcenter.MainActivity;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.controlsettings.ApkInfoExtractor;
import com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem;
import com.drarovex.koreatech.tools.controlcenter.customviews.CustomHandlerWrapper;
import com.drarovex.koreatech.tools.controlcenter.customviews.TouchRepositoryImpl;
import com.drarovex.koreatech.tools.controlcenter.customviews.VerticalSeekBar;
import com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordDummyActivity;
import com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The service is its handle's click listener: it passes itself to each CustomHandlerWrapper it
 * creates, and to every shortcut button through setOnClickListener, so onClick resolves those
 * buttons to entries of defaultApps.
 */
public class ControlService extends Service implements CustomHandlerWrapper.ContainerViewClickListener, View.OnClickListener {

    /**
     * Local broadcast action that ends a screen recording; mStopActionReceiver is registered for
     * it only while a recording started from the panel is running.
     */
    public static final String ACTION_STOP = "com.drarovex.koreatech.tools.controlcenter.action.STOP";
    /**
     * Id given to startForeground on every call of createIncomingCallNotif, so each onStartCommand
     * replaces the one foreground notification instead of adding another.
     */
    public static final int NOTIF_ID = 8976;
    public static final String BUNDLE_KEY_COMMAND = "ulsan.korea.key.COMMAND";
    /**
     * Intent extra holding the projection consent data Intent; read in the COMMAND_CAPTURE_SCR
     * branch of commandAction.
     */
    public static final String SERVICE_KEY_MEDIA_PROJ_DATA = "com.drarovex.koreatech.controlservice.media.data.bundle";
    /**
     * Intent extra holding the projection consent result code; a missing extra is read as -1.
     */
    public static final String SERVICE_KEY_MEDIA_PROJ_RESULT = "com.drarovex.koreatech.controlservice.media.result.bundle";
    /**
     * Command codes compared with the value FilterCommandParser returns. The handle position codes
     * do not equal the gesture location stored in touchRepository: LEFT (0) stores 1, RIGHT (1)
     * stores 0, and BOTTOM (2) stores 2.
     */
    public static final int COMMAND_CHANGE_HANDLER_POS_LEFT = 0;
    public static final int COMMAND_CHANGE_HANDLER_POS_RIGHT = 1;
    public static final int COMMAND_CHANGE_HANDLER_POS_BOTTOM = 2;
    /**
     * Attaches the handle, when enabled, and the zero-size watcher view.
     */
    public static final int COMMAND_ADD_VIEW = 3;
    /**
     * Rebuilds the handle view in place, or attaches a new handle when none exists yet.
     */
    public static final int COMMAND_REFRESH_HANDLER = 4;
    /**
     * Starts one screenshot through MediaProjection; the consent result comes in the same intent.
     */
    public static final int COMMAND_CAPTURE_SCR = 5;
    /**
     * Local broadcast carrying the current track under the music_title and music_artist extras.
     */
    public static final String ACTION_CHANGE_MUSIC_TITLE = "com.drarovex.koreatech.tools.controlcenter.from.music.action.change.title";
    /**
     * Local broadcast carrying a PlaybackState value under the music_state_change extra.
     */
    public static final String ACTION_CHANGE_MUSIC_STATE = "com.drarovex.koreatech.tools.controlcenter.from.music.action.change.state";

    /**
     * Milliseconds a finger must stay down on the brightness or volume slider, or on the Wi-Fi or
     * Bluetooth tile, before the long-hold action runs; the check is made on MOVE events, so a
     * finger held perfectly still never reaches it.
     */
    private static long LONG_TOUCH_THRES = 500L;
    /**
     * Display size in pixels, refreshed by getScreenSize on every onStartCommand. The drag
     * handlers divide by these values for the background alpha, and hideFullControlView uses them
     * for its off-screen targets.
     */
    public static int sScreenWidth, sScreenHeight;

    /**
     * True once a handle window has been attached; keeps COMMAND_ADD_VIEW from attaching a second
     * handle and tells onDestroy to remove it.
     */
    private boolean mHandlerIsAdded = false;
    /**
     * True from the moment the panel is added or bounced into place until hideFullControlView
     * starts; hideFullControlView clears it first, so repeated close requests during the slide-out
     * do nothing.
     */
    private boolean mControlCenterViewIsAdded = false;

    /**
     * Set in onCreate; every overlay window of this service is added and removed through it.
     */
    private WindowManager windowManager;
    /**
     * The edge handle; created lazily by attachHandler2Window or by the position commands, and
     * hidden while the panel is open.
     */
    private CustomHandlerWrapper mHandler;
    /**
     * Root of the panel window, inflated anew on the first MOVE of each drag and set to null when
     * the window is removed.
     */
    private View mFullControlCenterView;
    /**
     * The R.id.root_view child of the panel that follows the finger and is animated; null whenever
     * no panel exists.
     */
    private View mMainControlView;
    /**
     * Holds the gesture location (0 right, 1 left, other bottom), shared with each handle created
     * here.
     */
    private TouchRepositoryImpl touchRepository = new TouchRepositoryImpl();
    private Context mContext;
    /**
     * Built in onCreate; used to close the panel window only in onDestroy.
     */
    private WindowViewManager mWindowViewManager;
    /**
     * Turns a start intent into one of the COMMAND_ codes for commandAction.
     */
    private FilterCommandParser filterCommandParser = new FilterCommandParser();

    /**
     * Short status line on the panel; showState fades it out over one second and hides it.
     */
    private TextView tvState;
    View rotateContainer;
    ImageView rotateLockIcon;
    ImageView rotateArrowIcon;

    /**
     * The last foreground notification built by createIncomingCallNotif.
     */
    Notification notification;

    /**
     * Frame around the four connectivity tiles; it grows slightly together with whichever tile is
     * pressed.
     */
    View topContainer;
    View airplaneContainer;
    ImageView airplaneIcon;
    View locationContainer;
    ImageView locationIcon;
    View wifiContainer;
    ImageView wifiIcon;
    View bluetoothContainer;
    ImageView bluetoothIcon;

    /****MUSIC************/
    TextView musicTitleView;
    TextView musicArtistView;
    View previousContainer;
    View nextContainer;
    View playContainer;
    View musicTopContainer;
    ImageView playIcon;
    /******************/

    View dndContainer;
    ImageView dndIcon;

    /**
     * Used only below API 23: opened when the torch is turned on and released when it is turned
     * off.
     */
    Camera flashCamera;
    /**
     * Flipped before the torch call is made; camera errors are only printed, so this follows the
     * requested state, and onDestroy turns the torch off when it is set.
     */
    private boolean isFlashOn = false;
    /**
     * Set when a recording is requested from the panel and cleared by the record tile, by
     * mStopActionReceiver or by onDestroy.
     */
    private boolean isRecording = false;
    /**
     * Non-null only between a capture command and the saving of the first captured frame;
     * attachImageCaptureOverlay does nothing while it is null.
     */
    private MediaProjection mMediaProjection = null;

    /**
     * The last track received from the music broadcasts, kept so that a panel built later shows it
     * in setupMusicView.
     */
    private String musicTitle = "Unknown";
    private String musicArtist = "Unknown";
    /**
     * Last playback state from ACTION_CHANGE_MUSIC_STATE; picks the play or pause icon when the
     * panel is built.
     */
    private boolean isPlaying;

    /*****VOLUME**********/
    VerticalSeekBar volumeSeekBar;
    VerticalSeekBar musicVolumeSeekBar;
    VerticalSeekBar notificationVolumeSeekBar;
    VerticalSeekBar ringtoneVolumeSeekBar;

    ImageView volumeIcon;
    ImageView musicVolumeIcon;
    ImageView notificationVolumeIcon;
    ImageView ringtoneVolumeIcon;
    View soundExpandContainer;

    /*******BRIGHTNESS************/
    VerticalSeekBar brightnessSeekBar;
    VerticalSeekBar brightnessExpandSeekBar;
    ImageView brightnessIcon;
    ImageView brightnessExpandIcon;
    ImageView autoBrightnessIcon;
    View brightnessExpandContainer;

    /****SCREEN TIME OUT*************/
    View timeoutContainer;
    View screenTimeoutExpandContainer;
    TextView screenTimeout15sText;
    TextView screenTimeout30sText;
    TextView screenTimeout1mText;
    TextView screenTimeout2mText;
    TextView screenTimeout5mText;
    TextView screenTimeout10mText;

    /**
     * Registered through LocalBroadcastManager in onCreate and removed in onDestroy, so it hears
     * only broadcasts sent inside this app process.
     */
    private BroadcastReceiver mFromMusicService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CHANGE_MUSIC_TITLE.equals(intent.getAction())) {
                // The track is always stored; before a panel has been built once, setupMusicView
                // shows the stored title when it runs.
                String gotTitle = intent.getStringExtra("music_title");
                // A missing extra is shown as the localized unknown text rather than as null.
                if (gotTitle == null) {
                    gotTitle = getString(R.string.unknown);
                }
                musicTitle = gotTitle;
                String gotArtist = intent.getStringExtra("music_artist");
                if (gotArtist == null) {
                    gotArtist = getString(R.string.unknown);
                }
                musicArtist = gotArtist;
                // The views belong to the last panel built; they stay non-null after that panel is
                // removed, so setText may update views that are no longer on screen.
                if (musicTitleView != null) {
                    musicTitleView.setText(musicTitle);
                    musicArtistView.setText(musicArtist);
                }
            } else if (ACTION_CHANGE_MUSIC_STATE.equals(intent.getAction())) {
                // Any state other than STATE_PLAYING, including a missing extra read as -1, stores
                // false and shows the play icon.
                if (intent.getIntExtra("music_state_change", -1) == PlaybackState.STATE_PLAYING) {
                    isPlaying = true;
                    if (playIcon != null) {
                        playIcon.setImageResource(R.drawable.ic_pause);
                    }
                } else {
                    isPlaying = false;
                    if (playIcon != null) {
                        playIcon.setImageResource(R.drawable.ic_play);
                    }
                }
            }
        }
    };

    /**
     * The backdrop image of the panel; its alpha follows the drag from 0 and setupBackground
     * chooses what it shows.
     */
    private ImageView mBackgroundView;
    /**
     * Zero-size overlay added by attachDummyView; non-null means it is attached, and onDestroy
     * removes it.
     */
    private View mDummyView;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change, such as a rotation, slides an open panel out; sScreenWidth and
        // sScreenHeight are not refreshed here but on the next onStartCommand.
        super.onConfigurationChanged(newConfig);
        if (mControlCenterViewIsAdded) {
            hideFullControlView();
        }
    }

    /**
     * Creates a fresh handle with the current touchRepository and adds its window; the flag is set
     * after the add, so an add that throws leaves it false.
     */
    private void attachHandler2Window() {
        mHandler = new CustomHandlerWrapper(mContext, windowManager, touchRepository, this);
        mHandler.attachToWindowManager();
        mHandlerIsAdded = true;
    }

    private void attachImageCaptureOverlay() {
        try {
            // Needs the projection obtained in the delayed COMMAND_CAPTURE_SCR task; without it
            // nothing is set up.
            if (mMediaProjection == null) {
                return;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Real metrics include the system bars, so the captured frame covers the whole
            // physical display.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);

            // Reader sized to the full display in RGBA_8888 and allowed up to 10 pending images;
            // the listener keeps only the latest one.
            mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 10);
            // AUTO_MIRROR makes the virtual display copy the default display onto the reader's
            // surface; frames start arriving once it exists.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCaptureTest", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
            // A null handler delivers the callbacks on the looper of the calling thread, here the
            // main thread that ran the delayed task.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
        } catch (Exception ignored) {
        }
    }

    private void changeRotationEnable() {
        try {
            // Locked means auto-rotation is off; the write turns it on, and an unlocked state is
            // turned off. Writing Settings.System needs the WRITE_SETTINGS grant; a refused write
            // is swallowed and nothing changes.
            if (isRotationLocked()) {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            }
        } catch (Exception ignored) {
        }
    }

    private void changeSilentMode() {
        try {
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            // Only silent mode counts as silent, so both normal and vibrate switch to silent, and
            // silent switches back to normal.
            if (isInSilent()) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean checkNotificationPermission() {
        boolean enable = false;
        try {
            // The secure setting lists enabled notification listener components; a substring match
            // on this package name counts as granted, and a missing value or read failure counts
            // as not granted.
            String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            if (enabledListeners != null && enabledListeners.contains(getPackageName())) {
                enable = true;
            }
        } catch (Exception ignored) {
        }
        return enable;
    }

    private void checkScreenTimeOut() {
        // The setting is in milliseconds and is divided down to seconds. The fallback of 30
        // becomes 0 after the division, which matches no case, and so does any value that is not
        // exactly one of the six choices; in those cases the text sizes are left as they were.
        int screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30);
        screenOffTimeout = screenOffTimeout / 1000;
        // Exactly one option is drawn at 20 sp bold and the other five at 16 sp normal; for
        // example 120000 ms becomes 120, which emphasises the two-minute text.
        switch (screenOffTimeout) {
            case 15:
                screenTimeout15sText.setTextSize(20);
                screenTimeout15sText.setTypeface(null, Typeface.BOLD);
                screenTimeout30sText.setTextSize(16);
                screenTimeout30sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout1mText.setTextSize(16);
                screenTimeout1mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout2mText.setTextSize(16);
                screenTimeout2mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout5mText.setTextSize(16);
                screenTimeout5mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout10mText.setTextSize(16);
                screenTimeout10mText.setTypeface(null, Typeface.NORMAL);
                break;
            case 30:
                screenTimeout15sText.setTextSize(16);
                screenTimeout15sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout30sText.setTextSize(20);
                screenTimeout30sText.setTypeface(null, Typeface.BOLD);
                screenTimeout1mText.setTextSize(16);
                screenTimeout1mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout2mText.setTextSize(16);
                screenTimeout2mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout5mText.setTextSize(16);
                screenTimeout5mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout10mText.setTextSize(16);
                screenTimeout10mText.setTypeface(null, Typeface.NORMAL);
                break;
            case 60:
                screenTimeout15sText.setTextSize(16);
                screenTimeout15sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout30sText.setTextSize(16);
                screenTimeout30sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout1mText.setTextSize(20);
                screenTimeout1mText.setTypeface(null, Typeface.BOLD);
                screenTimeout2mText.setTextSize(16);
                screenTimeout2mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout5mText.setTextSize(16);
                screenTimeout5mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout10mText.setTextSize(16);
                screenTimeout10mText.setTypeface(null, Typeface.NORMAL);
                break;
            case 120:
                screenTimeout15sText.setTextSize(16);
                screenTimeout15sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout30sText.setTextSize(16);
                screenTimeout30sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout1mText.setTextSize(16);
                screenTimeout1mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout2mText.setTextSize(20);
                screenTimeout2mText.setTypeface(null, Typeface.BOLD);
                screenTimeout5mText.setTextSize(16);
                screenTimeout5mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout10mText.setTextSize(16);
                screenTimeout10mText.setTypeface(null, Typeface.NORMAL);
                break;
            case 300:
                screenTimeout15sText.setTextSize(16);
                screenTimeout15sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout30sText.setTextSize(16);
                screenTimeout30sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout1mText.setTextSize(16);
                screenTimeout1mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout2mText.setTextSize(16);
                screenTimeout2mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout5mText.setTextSize(20);
                screenTimeout5mText.setTypeface(null, Typeface.BOLD);
                screenTimeout10mText.setTextSize(16);
                screenTimeout10mText.setTypeface(null, Typeface.NORMAL);
                break;
            case 600:
                screenTimeout15sText.setTextSize(16);
                screenTimeout15sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout30sText.setTextSize(16);
                screenTimeout30sText.setTypeface(null, Typeface.NORMAL);
                screenTimeout1mText.setTextSize(16);
                screenTimeout1mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout2mText.setTextSize(16);
                screenTimeout2mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout5mText.setTextSize(16);
                screenTimeout5mText.setTypeface(null, Typeface.NORMAL);
                screenTimeout10mText.setTextSize(20);
                screenTimeout10mText.setTypeface(null, Typeface.BOLD);
                break;
        }
    }

    private void commandAction(final Intent intent) {
        // Intents whose parsed code matches no case fall through the switch without effect.
        int command = filterCommandParser.parseCommandFlag(intent);
        switch (command) {
            case COMMAND_CHANGE_HANDLER_POS_BOTTOM:
                // The right/left/bottom codes store location 2, 1 or 0 here, read later by
                // onHandlerTouchCallback and hideFullControlView; an existing handle is redrawn
                // for the new edge, otherwise one is created and attached.
                touchRepository.setGestureLocation(2);
                if (mHandler != null) {
                    mHandler.updateView();
                } else {
                    mHandler = new CustomHandlerWrapper(mContext, windowManager, touchRepository, this);
                    mHandler.attachToWindowManager();
                    mHandlerIsAdded = true;
                }
                break;
            case COMMAND_CHANGE_HANDLER_POS_LEFT:
                touchRepository.setGestureLocation(1);
                if (mHandler != null) {
                    mHandler.updateView();
                } else {
                    mHandler = new CustomHandlerWrapper(mContext, windowManager, touchRepository, this);
                    mHandler.attachToWindowManager();
                    mHandlerIsAdded = true;
                }
                break;
            case COMMAND_CHANGE_HANDLER_POS_RIGHT:
                touchRepository.setGestureLocation(0);
                if (mHandler != null) {
                    mHandler.updateView();
                } else {
                    mHandler = new CustomHandlerWrapper(mContext, windowManager, touchRepository, this);
                    mHandler.attachToWindowManager();
                    mHandlerIsAdded = true;
                }
                break;
            case COMMAND_REFRESH_HANDLER:
                if (mHandler != null) {
                    mHandler.updateView();
                } else {
                    mHandler = new CustomHandlerWrapper(mContext, windowManager, touchRepository, this);
                    mHandler.attachToWindowManager();
                    mHandlerIsAdded = true;
                }
                break;
            case COMMAND_ADD_VIEW:
                boolean ok2show = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", MODE_PRIVATE).
                        getBoolean("com.drarovex.androidtools.controlcenter.turn.on", true);
                try {
                    // Attaches the handle only when it is enabled and not yet attached; the
                    // watcher view is attached in any case, and each step fails on its own without
                    // stopping the other.
                    if (!mHandlerIsAdded && ok2show) {
                        attachHandler2Window();
                    }
                } catch (Exception ignored) {
                }
                try {
                    attachDummyView();
                } catch (Exception ignored) {
                }
                break;
            case COMMAND_CAPTURE_SCR:
                // The projection is requested 500 ms later on a handler bound to the thread
                // running onStartCommand; the intent is captured final for use in the task.
                mProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Handler mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int result = intent.getIntExtra(SERVICE_KEY_MEDIA_PROJ_RESULT, -1);
                            Intent data = intent.getParcelableExtra(SERVICE_KEY_MEDIA_PROJ_DATA);
                            // A bad result code or data makes this throw or return null; the
                            // exception is swallowed and attachImageCaptureOverlay returns early
                            // on null, so no capture takes place.
                            mMediaProjection = mProjectionManager.getMediaProjection(result, data);
                            attachImageCaptureOverlay();
                        }catch (Exception ignored){}
                    }
                }, 500);
                break;
        }
    }

    /**
     * Publishes the file through MediaStore on a new thread so that the copy does not block the
     * caller; called from saveImage only above API Q, where RELATIVE_PATH and IS_PENDING exist.
     */
    private void copy2Public(File resultStoredFile) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream in = null;
                    FileOutputStream fout = null;
                    ParcelFileDescriptor pfd = null;
                    ContentResolver contentResolver = getContentResolver();
                    // Gives each copy a name with the current time down to the second, in year,
                    // month, day, hour, minute, second order.
                    String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(System.currentTimeMillis());
                    String ImageFileName = String.format("MagiController_SRC_%s.png", timeStamp);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MagiController ScreenShots");
                    contentValues.put(MediaStore.Images.Media.TITLE, ImageFileName);
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, ImageFileName);
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    // IS_PENDING 1 hides the new entry from other apps while its bytes are
                    // written.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                    Uri imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                    pfd = getContentResolver().openFileDescriptor(imageUri, "w");
                    fout = new FileOutputStream(pfd.getFileDescriptor());
                    in = new FileInputStream(resultStoredFile);
                    int read = 0;
                    byte[] bytes = new byte[1024 * 8];
                    // Copies in 8 KiB chunks until read returns -1 at end of file.
                    while ((read = in.read(bytes)) > 0) {
                        fout.write(bytes, 0, read);
                    }
                    fout.close();
                    in.close();
                    pfd.close();
                    contentValues.clear();
                    // Clearing IS_PENDING makes the finished image visible in the shared Pictures
                    // collection.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(imageUri, contentValues, null, null);
                } catch (Exception exception) {
                    // A failure at any step is only printed; the app-specific file written by
                    // saveImage remains in any case.
                    exception.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground and makes it so. A
     * tap opens MainActivity in a new task; contactName, when not null, becomes the summary line,
     * and both callers here pass null.
     */
    private void createIncomingCallNotif(String contactName) {
        NotificationChannel channel = null;
        Intent onTapNotificationIntent = new Intent(Intent.ACTION_MAIN, null);
        onTapNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onTapNotificationIntent.setClass(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT lets each rebuild reuse request code 1 while refreshing the intent's
        // extras.
        PendingIntent rcPending = PendingIntent.getActivity(this, 1, onTapNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder incomingCallNotifBuilder = new NotificationCompat.Builder(this, "notify_001");
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(getResources().getString(R.string.app_name));
        bigText.bigText(getResources().getString(R.string.bigtxt_notif));
        String title = getResources().getString(R.string.app_name);
        if (contactName != null) {
            bigText.setSummaryText(contactName);
        }
        incomingCallNotifBuilder.setContentIntent(rcPending);
        incomingCallNotifBuilder.setSmallIcon(R.drawable.ic_notif);
        incomingCallNotifBuilder.setContentTitle(title);
        incomingCallNotifBuilder.setContentText(getResources().getString(R.string.bigtxt_notif));
        incomingCallNotifBuilder.setPriority(Notification.PRIORITY_MAX);
        incomingCallNotifBuilder.setStyle(bigText);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API O; creating the same channel id again is harmless, so this
        // can run on every start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("magicontrollerincallid", this.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel);
        }
        // Overrides the channel id given to the builder's constructor with the channel created
        // above.
        incomingCallNotifBuilder.setChannelId("magicontrollerincallid");
        notification = incomingCallNotifBuilder.build();
        startForeground(NOTIF_ID, notification);
    }

    private boolean createMagiControllerFolder() {
        File folder;

        // Up to API Q the folder is created on shared external storage; newer versions use the
        // app-specific Pictures directory, and saveImage picks the same paths.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            folder = new File(Environment.getExternalStorageDirectory() + File.separator + "MagiController ScreenShots");
        } else {
            folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "MagiController ScreenShots");
        }

        boolean success = true;
        // Returns true when the folder already exists or mkdir created it. mkdir makes only the
        // last path element, so false also means its parent was missing.
        if (!folder.exists()) {
            try {
                success = folder.mkdir();
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
            if (success) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private void doActionClickBtn(AppItem appItem) {
        // The panel is closed before every action except the torch, which changes its tile in
        // place while the panel stays open.
        if (!"default_flash".equalsIgnoreCase(appItem.name)) {
            hideFullControlView();
        }
        // The action runs 500 ms later, after the 300 ms slide-out of hideFullControlView, so a
        // started activity does not appear under a closing panel.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Type 0 is a built-in action keyed by name; any other type treats the name as a
                // package to launch.
                if (appItem.type == 0) {
                    doPredefinedBtnAction(appItem);
                } else {
                    try {
                        PackageManager pm = getPackageManager();
                        Intent appStartIntent = pm.getLaunchIntentForPackage(appItem.name);
                        startActivity(appStartIntent);
                    } catch (Exception e) {
                        Toast.makeText(ControlService.this, getText(R.string.no_app_action), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, 500L);
    }

    private void doPredefinedBtnAction(AppItem appItem) {
        try {
            int action = -1;
            // Unknown names leave the action at -1, which matches no case below and does nothing.
            switch (appItem.name) {
                case "default_camera":
                    action = 0;
                    break;
                case "default_flash":
                    action = 2;
                    break;
                case "default_clock":
                    action = 1;
                    break;
                case "default_screenshot":
                    action = 3;
                    break;
                case "default_calculator":
                    action = 4;
                    break;
                case "default_record":
                    action = 5;
                    break;
            }
            switch (action) {
                case 0:
                    try {
                        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    break;
                case 1:
                    try {
                        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    break;
                case 2:
                    // API 23 and up switch the torch through CameraManager; older versions hold
                    // the legacy Camera open in torch mode. The tile is then redrawn from the new
                    // isFlashOn.
                    if (isFlashOn) {
                        isFlashOn = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            turnOffFlashLightApiOver23();
                        } else {
                            turnOffFlashLightApiBefore23();
                        }
                    } else {
                        isFlashOn = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            turnOnFlashLightApiOver23();
                        } else {
                            turnOnFlashLightApiBefore23();
                        }
                    }
                    setUpFlashBtnView();
                    break;
                case 3:
                    try {
                        Intent intent = new Intent(this, TakeScreenShotActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    break;
                case 4:
                    openCalculator();
                    break;
                case 5:
                    try {
                        // A second tap while recording sends the stop command. A first tap marks
                        // recording, launches ScreenRecordDummyActivity to start it, and listens
                        // for ACTION_STOP so the tile resets when recording ends elsewhere.
                        if (isRecording) {
                            isRecording = false;
                            stopRecordScreen();
                        } else {
                            isRecording = true;
                            Intent intent = new Intent(this, ScreenRecordDummyActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            LocalBroadcastManager.getInstance(this).registerReceiver(mStopActionReceiver, new IntentFilter(ACTION_STOP));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        } catch (Exception e) {
            // Any failure outside the inner try blocks shows the error toast.
            Toast.makeText(ControlService.this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overlay windows must use TYPE_APPLICATION_OVERLAY from API O on; older versions use
     * TYPE_PHONE.
     */
    public static int getFloatingLayoutType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    private void getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics reports the area available to apps, which can be smaller than the real
        // metrics used for capture.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        sScreenWidth = displayMetrics.widthPixels;
        sScreenHeight = displayMetrics.heightPixels;
    }

    private void handleTouchBottom(MotionEvent event) {
        // Bottom-edge handle: the panel follows the finger vertically.
        switch (event.getAction()) {
            // A DOWN only gives haptic feedback, when enabled in preferences: 100 ms at amplitude
            // 25 from API O, otherwise a 500 ms buzz.
            case MotionEvent.ACTION_DOWN:
                boolean vibrate = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues",
                        MODE_PRIVATE).getBoolean("com.drarovex.androidtools.controlcenter.vibration.enable", true);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrate && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100L, 25));
                    } else {
                        vibrator.vibrate(500);
                    }
                }
                return;
            case MotionEvent.ACTION_UP:
                // A release less than 50 ms after the DOWN counts as a tap and only closes an open
                // panel. A longer drag bounces the panel from its current top to its resting place
                // and fades the backdrop in; when no panel was built, for example without any
                // MOVE, the exception path shows the handle again.
                firstMove = true;
                if ((System.currentTimeMillis() - actionDownTime) < PERFORM_CLICK_TIME) {
                    if (mControlCenterViewIsAdded) {
                        hideFullControlView();
                    }
                    return;
                }
                try {
                    int[] location = new int[2];
                    mMainControlView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    startAnimPingPongBottom(0, y);
                    startAnimFadein();
                } catch (Exception e) {
                    mHandler.showContainerView();
                }
                return;
            case MotionEvent.ACTION_MOVE:
                // The first MOVE of each drag inflates the panel and adds its window; firstMove
                // goes back to true on UP or CANCEL.
                if (firstMove) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    setupControlView(inflater);
                    addFullControlView();
                    firstMove = false;
                }
                // Alpha grows as the finger rises: with a height of 2000, a finger at y=1500 gives
                // (1 - 0.75) * 2 = 0.5, and at y=1000 it reaches 1.0.
                mBackgroundView.setAlpha((1.0f - event.getRawY() / sScreenHeight) * 2);
                // The panel moves only after its first layout has recorded its resting place, so
                // the first frames of a drag leave it where the layout put it.
                if (isMainViewDrawed) {
                    if (mMainControlView != null) {
                        mMainControlView.setY(event.getRawY());
                    }
                }
                return;
            case MotionEvent.ACTION_CANCEL:
                // A CANCEL is finished like an UP, with the same tap check and bounce.
                try {
                    firstMove = true;
                    if ((System.currentTimeMillis() - actionDownTime) < PERFORM_CLICK_TIME) {
                        if (mControlCenterViewIsAdded) {
                            hideFullControlView();
                        }
                        return;
                    }
                    int[] location = new int[2];
                    mMainControlView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    startAnimPingPongBottom(0, y);
                    startAnimFadein();
                } catch (Exception e) {
                    mHandler.showContainerView();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Left-edge handle: the panel's right edge follows the finger horizontally; otherwise it works
     * like handleTouchBottom.
     */
    private void handleTouchLeft(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean vibrate = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues",
                        MODE_PRIVATE).getBoolean("com.drarovex.androidtools.controlcenter.vibration.enable", true);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrate && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100L, 25));
                    } else {
                        vibrator.vibrate(500);
                    }
                }
                return;
            case MotionEvent.ACTION_UP:
                firstMove = true;
                if ((System.currentTimeMillis() - actionDownTime) < PERFORM_CLICK_TIME) {
                    if (mControlCenterViewIsAdded) {
                        hideFullControlView();
                    }
                    return;
                }
                try {
                    int[] location = new int[2];
                    mMainControlView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    startAnimPingPongLeft(x, 0);
                    startAnimFadein();
                } catch (Exception e) {
                    mHandler.showContainerView();
                }
                return;
            case MotionEvent.ACTION_MOVE:
                if (firstMove) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    setupControlView(inflater);
                    addFullControlView();
                    firstMove = false;
                }
                // Alpha grows as the finger moves right: with a width of 1000, x=250 gives 250 * 2
                // / 1000 = 0.5, and x=500 gives full opacity.
                mBackgroundView.setAlpha(event.getRawX() * 2 / sScreenWidth);
                if (isMainViewDrawed) {
                    if (mMainControlView != null) {
                        // Subtracting the width keeps the panel's right edge under the finger.
                        mMainControlView.setX(event.getRawX() - mMainControlView.getWidth());
                    }
                }
                return;
            case MotionEvent.ACTION_CANCEL:
                try {
                    firstMove = true;
                    if ((System.currentTimeMillis() - actionDownTime) < PERFORM_CLICK_TIME) {
                        if (mControlCenterViewIsAdded) {
                            hideFullControlView();
                        }
                        return;
                    }
                    int[] location = new int[2];
                    mMainControlView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    startAnimPingPongLeft(x, 0);
                    startAnimFadein();
                } catch (Exception e) {
                    mHandler.showContainerView();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Right-edge handle: the panel's left edge follows the finger; otherwise it works like
     * handleTouchBottom.
     */
    private void handleTouchRight(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean vibrate = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues",
                        MODE_PRIVATE).getBoolean("com.drarovex.androidtools.controlcenter.vibration.enable", true);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrate && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100L, 25));
                    } else {
                        vibrator.vibrate(500);
                    }
                }
                return;
            case MotionEvent.ACTION_UP:
                firstMove = true;
                if ((System.currentTimeMillis() - actionDownTime) < PERFORM_CLICK_TIME) {
                    if (mControlCenterViewIsAdded) {
                        hideFullControlView();
                    }
                    return;
                }
                try {
                    int[] location = new int[2];
                    mMainControlView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    startAnimPingPongRight(x, 0);
                    startAnimFadein();
                } catch (Exception e) {
                    mHandler.showContainerView();
                }
                return;
            case MotionEvent.ACTION_MOVE:
                if (firstMove) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    setupControlView(inflater);
                    addFullControlView();
                    firstMove = false;
                }
                // Alpha grows as the finger moves left: with a width of 1000, x=750 gives (1 -
                // 0.75) * 2 = 0.5.
                mBackgroundView.setAlpha((1.0f - event.getRawX() / sScreenWidth) * 2);
                if (isMainViewDrawed) {
                    if (mMainControlView != null) {
                        mMainControlView.setX(event.getRawX());
                    }
                }
                return;
            case MotionEvent.ACTION_CANCEL:
                try {
                    firstMove = true;
                    if ((System.currentTimeMillis() - actionDownTime) < PERFORM_CLICK_TIME) {
                        if (mControlCenterViewIsAdded) {
                            hideFullControlView();
                        }
                        return;
                    }
                    int[] location = new int[2];
                    mMainControlView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    startAnimPingPongRight(x, 0);
                    startAnimFadein();
                } catch (Exception e) {
                    mHandler.showContainerView();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Closes the enlarged brightness view: it shrinks to nothing in 150 ms and, on end or cancel,
     * becomes GONE with its scale reset to 1, so the next showBigScrBrightness starts from a known
     * state.
     */
    private void hideBigScrBrightness() {
        View view = brightnessExpandContainer;
        ViewPropertyAnimator animate = view.animate().scaleX(0.0f).scaleY(0.0f);
        ViewPropertyAnimator duration = animate.setDuration(150L);
        Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                brightnessExpandContainer.setVisibility(View.GONE);
                brightnessExpandContainer.setScaleX(1.0f);
                brightnessExpandContainer.setScaleY(1.0f);
            }

            public void onAnimationCancel(Animator animation) {
                brightnessExpandContainer.setVisibility(View.GONE);
                brightnessExpandContainer.setScaleX(1.0f);
                brightnessExpandContainer.setScaleY(1.0f);
            }
        };
        duration.setListener(hideListener);
        // The main panel is made visible at zero scale and its listener restores full scale when
        // its 150 ms animation ends or is cancelled, so it returns as the expanded view
        // disappears.
        if (mMainControlView != null) {
            mMainControlView.setVisibility(View.VISIBLE);
            mMainControlView.setScaleX(0.0f);
            mMainControlView.setScaleY(0.0f);
            ViewPropertyAnimator duration2 = mMainControlView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150L);
            Animator.AnimatorListener restoreMainListener = new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.VISIBLE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }

                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.VISIBLE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }
            };
            duration2.setListener(restoreMainListener);
        }
    }

    /**
     * Same close sequence as hideBigScrBrightness, applied to the screen-timeout chooser.
     */
    private void hideBigScrTimeOut() {
        View view = screenTimeoutExpandContainer;
        ViewPropertyAnimator animate = view.animate().scaleX(0.0f).scaleY(0.0f);
        ViewPropertyAnimator duration = animate.setDuration(150L);
        Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                screenTimeoutExpandContainer.setVisibility(View.GONE);
                screenTimeoutExpandContainer.setScaleX(1.0f);
                screenTimeoutExpandContainer.setScaleY(1.0f);
            }

            public void onAnimationCancel(Animator animation) {
                screenTimeoutExpandContainer.setVisibility(View.GONE);
                screenTimeoutExpandContainer.setScaleX(1.0f);
                screenTimeoutExpandContainer.setScaleY(1.0f);
            }
        };
        duration.setListener(hideListener);
        if (mMainControlView != null) {
            mMainControlView.setVisibility(View.VISIBLE);
            mMainControlView.setScaleX(0.0f);
            mMainControlView.setScaleY(0.0f);
            ViewPropertyAnimator duration2 = mMainControlView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150L);
            Animator.AnimatorListener restoreMainListener = new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.VISIBLE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }

                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.VISIBLE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }
            };
            duration2.setListener(restoreMainListener);
        }
    }

    /**
     * Same close sequence as hideBigScrBrightness, applied to the three-stream volume view.
     */
    private void hideBigScrVolume() {
        View view = soundExpandContainer;
        ViewPropertyAnimator animate = view.animate().scaleX(0.0f).scaleY(0.0f);
        ViewPropertyAnimator duration = animate.setDuration(150L);
        Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                soundExpandContainer.setVisibility(View.GONE);
                soundExpandContainer.setScaleX(1.0f);
                soundExpandContainer.setScaleY(1.0f);
            }

            public void onAnimationCancel(Animator animation) {
                soundExpandContainer.setVisibility(View.GONE);
                soundExpandContainer.setScaleX(1.0f);
                soundExpandContainer.setScaleY(1.0f);
            }
        };
        duration.setListener(hideListener);
        if (mMainControlView != null) {
            mMainControlView.setVisibility(View.VISIBLE);
            mMainControlView.setScaleX(0.0f);
            mMainControlView.setScaleY(0.0f);
            ViewPropertyAnimator duration2 = mMainControlView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150L);
            Animator.AnimatorListener restoreMainListener = new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.VISIBLE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }

                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.VISIBLE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }
            };
            duration2.setListener(restoreMainListener);
        }
    }

    private void hideFullControlView() {
        // The flag is cleared first, so a second close request (home key, back key, outside tap)
        // during the slide-out does nothing.
        if (mControlCenterViewIsAdded) {
            mControlCenterViewIsAdded = false;
            int[] location = new int[2];
            mBackgroundView.getLocationOnScreen(location);
            // The backdrop fades over 500 ms while the panel slides out over 300 ms.
            mBackgroundView.animate().alpha(0.0f).setDuration(500L);
            int side = touchRepository.getGestureLocation();
            // The panel leaves toward the edge it came from: location 0 slides it 1000 px past the
            // right edge, 1 past the left edge, and any other value below the bottom.
            if (side == 0) {
                if (mMainControlView != null) {
                    mMainControlView.animate().x(sScreenWidth + 1000).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (mFullControlCenterView != null && mMainControlView != null) {
                                // Removing a view that is no longer attached throws, so the window
                                // token is checked first; this also makes the end and cancel
                                // callbacks safe if both run.
                                if (mFullControlCenterView.getWindowToken() == null) {
                                    return;
                                }
                                // After removal the handle comes back and both view references are
                                // dropped, so the next drag inflates a fresh panel and waits for a
                                // new first layout.
                                windowManager.removeView(mFullControlCenterView);
                                isMainViewDrawed = false;
                                mHandler.showContainerView();
                                mFullControlCenterView = null;
                                mMainControlView = null;
                            }
                        }

                        public void onAnimationPause(Animator animation) {
                            super.onAnimationPause(animation);
                        }

                        public void onAnimationResume(Animator animation) {
                            super.onAnimationResume(animation);
                        }

                        public void onAnimationRepeat(Animator animation) {
                            super.onAnimationRepeat(animation);
                        }

                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            if (mFullControlCenterView != null && mMainControlView != null) {
                                if (mFullControlCenterView.getWindowToken() == null) {
                                    return;
                                }
                                windowManager.removeView(mFullControlCenterView);
                                isMainViewDrawed = false;
                                mHandler.showContainerView();
                                mFullControlCenterView = null;
                                mMainControlView = null;
                            }
                        }

                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                        }
                    });
                }
            } else if (side == 1) {
                if (mMainControlView != null) {
                    mMainControlView.animate().x(-sScreenWidth - 1000).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (mFullControlCenterView != null && mMainControlView != null) {
                                if (mFullControlCenterView.getWindowToken() == null) {
                                    return;
                                }
                                windowManager.removeView(mFullControlCenterView);
                                isMainViewDrawed = false;
                                mHandler.showContainerView();
                                mFullControlCenterView = null;
                                mMainControlView = null;
                            }
                        }

                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            if (mFullControlCenterView != null && mMainControlView != null) {
                                if (mFullControlCenterView.getWindowToken() == null) {
                                    return;
                                }
                                windowManager.removeView(mFullControlCenterView);
                                isMainViewDrawed = false;
                                mHandler.showContainerView();
                                mFullControlCenterView = null;
                                mMainControlView = null;
                            }
                        }
                    });
                }
            } else if (mMainControlView != null) {
                mMainControlView.animate().y(sScreenHeight + 1000).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mFullControlCenterView != null && mMainControlView != null) {
                            if (mFullControlCenterView.getWindowToken() == null) {
                                return;
                            }
                            windowManager.removeView(mFullControlCenterView);
                            isMainViewDrawed = false;
                            mHandler.showContainerView();
                            mFullControlCenterView = null;
                            mMainControlView = null;
                        }
                    }

                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        if (mFullControlCenterView != null && mMainControlView != null) {
                            if (mFullControlCenterView.getWindowToken() == null) {
                                return;
                            }
                            windowManager.removeView(mFullControlCenterView);
                            isMainViewDrawed = false;
                            mHandler.showContainerView();
                            mFullControlCenterView = null;
                            mMainControlView = null;
                        }
                    }
                });
            }
        }
    }

    private static boolean isAirplaneModeOn(Context context) {
        try {
            // Any non-zero value counts as on; a read failure counts as off.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isBluetoothOn() {
        boolean enabled = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter reports off.
            if (adapter == null) {
                return false;
            }
            enabled = adapter.isEnabled();
        } catch (Exception e) {
        }
        return enabled;
    }

    private boolean isInSilent() {
        boolean silent = false;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Only RINGER_MODE_SILENT counts; vibrate mode reports not silent.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                return false;
            }
            silent = true;
        } catch (Exception e) {
        }
        return silent;
    }

    private boolean isLocationOn() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, so network-only location reports off.
            return locationManager.isProviderEnabled("gps");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isRotationLocked() {
        int rotation;
        try {
            // A missing value defaults to 0 and any value other than 1 counts as locked; a read
            // failure counts as unlocked.
            rotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        } catch (Exception ignored) {
            return false;
        }
        return rotation != 1;
    }

    private boolean isWifiOn() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private void openCalculator() {
        ArrayList<HashMap<String, Object>> appArrayList = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        // Packages whose name contains calcul in any letter case are collected in the order the
        // package manager returns them; the first one with a launch intent is started, and when
        // none matches the no-app toast is shown.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            if (packageInfo.packageName.toString().toLowerCase().contains("calcul")) {
                HashMap<String, Object> appInfoMap = new HashMap<>();
                appInfoMap.put("appName", packageInfo.applicationInfo.loadLabel(packageManager));
                appInfoMap.put("packageName", packageInfo.packageName);
                appArrayList.add(appInfoMap);
            }
        }
        if (appArrayList.size() >= 1) {
            Intent appStartIntent = packageManager.getLaunchIntentForPackage((String) appArrayList.get(0).get("packageName"));
            if (null != appStartIntent) {
                startActivity(appStartIntent);
            }
        } else {
            Toast.makeText(ControlService.this, getText(R.string.no_app_action), Toast.LENGTH_SHORT).show();
        }
    }

    private void readDefaultAppsFromGson() {
        // Cleared first so the built-in list below is not appended twice across panel builds.
        defaultApps.clear();
        Gson gson = new Gson();
        String defaultAppString = getSharedPreferences("com.drarovex.koreatech.tools.controlcenter.applist.pref", MODE_PRIVATE).getString("com.drarovex.koreatech.tools.controlcenter.applist.db", null);
        // A stored JSON list replaces the list object entirely; its order is the order of the
        // button slots.
        if (defaultAppString != null) {
            Type listType = new TypeToken<List<AppItem>>() {
            }.getType();
            defaultApps = gson.fromJson(defaultAppString, listType);
        } else {
            // With nothing stored, four built-in shortcuts fill the first row: flash, screenshot,
            // camera, clock.
            defaultApps.add(new AppItem(0,
                    "default_flash", getResources().getString(R.string.default_flash),
                    R.drawable.ic_flash));
            defaultApps.add(new AppItem(0,
                    "default_screenshot", getResources().getString(R.string.default_screenshot),
                    R.drawable.ic_screenshot));
            defaultApps.add(new AppItem(0,
                    "default_camera", getResources().getString(R.string.default_camera),
                    R.drawable.ic_camera));
            defaultApps.add(new AppItem(0,
                    "default_clock", getResources().getString(R.string.default_clock),
                    R.drawable.ic_clock));
        }
    }

    /**
     * Writes the bitmap as PNG into the app's screenshot folder. For API levels up to Q it asks
     * the media scanner to index the file; above Q it copies the file into MediaStore. It then
     * broadcasts finish.capture with the path and returns true.
     */
    private boolean saveImage(Bitmap bitmap) {
        try {
            // Nothing is written when the folder cannot be created; finish.capture then goes out
            // without a path, as for a failed write, and false is returned.
            if (createMagiControllerFolder()) {
                Date now = new Date();
                DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
                String mPath;
                // The file goes into the folder that createMagiControllerFolder created for the
                // same API level.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    mPath = Environment.getExternalStorageDirectory().toString() + File.separator + "MagiController ScreenShots" + File.separator + "MagiController_SRC" + now + ".png";
                } else {
                    mPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + File.separator + "MagiController ScreenShots" + File.separator + "MagiController_SRC" + now + ".png";
                }

                File imageFile = new File(mPath);
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value of 100 has no effect on the result.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Up to API Q the file is announced to the media scanner with a file URI and, from
                // API N, also with a FileProvider content URI under this package's .provider
                // authority.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(mPath))));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri photoURI = FileProvider.getUriForFile(ControlService.this,
                                getPackageName() + ".provider",
                                new File(mPath));
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoURI));
                    }
                } else {
                    // Above API Q the file sits in the app-specific directory, so copy2Public
                    // publishes a copy through MediaStore on its own thread; true is returned
                    // before that copy finishes.
                    copy2Public(imageFile);
                }
                Intent intent = new Intent();
                // finish.capture with the CapturedFileUrl extra reports a saved path; the failure
                // path below sends the same action without it.
                intent.setAction("com.drarovex.koreatech.controlcenter.finish.capture");
                intent.putExtra("CapturedFileUrl", mPath);
                sendBroadcast(intent);
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        sendBroadcast(new Intent("com.drarovex.koreatech.controlcenter.finish.capture"));
        return false;
    }

    private void setScreenTimeOut(int id) {
        // Maps each chooser text to a timeout in milliseconds, for example the two-minute option
        // to 120000; a failed write, such as one without the WRITE_SETTINGS grant, is ignored, and
        // an unknown id writes nothing.
        switch (id) {
            case R.id.tv_screen_timeout_15s:
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", 15000);
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.tv_screen_timeout_30s:
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", 30000);
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.tv_screen_timeout_1m:
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", 60000);
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.tv_screen_timeout_2m:
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", 120000);
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.tv_screen_timeout_5m:
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", 300000);
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.tv_screen_timeout_10m:
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", 600000);
                    break;
                } catch (Exception ignored) {
                }
            default:
                return;
        }
    }

    private void setUpFlashBtnView() {
        // Lit: pressed background with the icon tinted in the primary colour; off: normal
        // background with white. The references are set only when the flash shortcut is among the
        // visible buttons, hence the null checks.
        if (isFlashOn) {
            if (viewFlash != null) {
                viewFlash.setBackground(getDrawable(R.drawable.control_item_bg_pressed));
            }
            if (imFlash != null) {
                imFlash.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            if (viewFlash != null) {
                viewFlash.setBackground(getDrawable(R.drawable.control_item_bg));
            }
            if (imFlash != null) {
                imFlash.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    private void setUpRecordBtnView() {
        // While recording, the record icon is tinted in the recording colour and given the
        // blinking animation; otherwise it is white and the animation is cleared.
        if (isRecording) {
            if (imRecord != null) {
                imRecord.setColorFilter(getResources().getColor(R.color.recording_color), PorterDuff.Mode.MULTIPLY);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.blinking_efffect);
                imRecord.setAnimation(anim);
            }
        } else {
            if (imRecord != null) {
                imRecord.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                imRecord.clearAnimation();
            }
        }
    }

    private void setupBackground() {
        try {
            // The backdrop starts fully transparent; the drag handlers and startAnimFadein raise
            // its alpha.
            mBackgroundView = mFullControlCenterView.findViewById(R.id.iv_wallpaper);
            mBackgroundView.setAlpha(0f);
            // The stored int is turned into a string for the switch. 0 shows the bundled image, 1
            // the system wallpaper, 2 a translucent black background, and 3 an image Glide loads
            // from the stored link; any other value leaves the view empty.
            String controlColor = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", MODE_PRIVATE).getInt("com.drarovex.androidtools.controlcenter.control.bg", 0) + "";
            switch (controlColor) {
                case "0":
                    mBackgroundView.setImageResource(R.drawable.wallpaper);
                    break;
                case "1":
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                    mBackgroundView.setImageDrawable(wallpaperDrawable);
                    break;
                case "2":
                    mBackgroundView.setBackgroundResource(R.color.black_translucent);
                    break;
                case "3":
                    String bgLink = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", MODE_PRIVATE).getString("com.drarovex.androidtools.controlcenter.control.bg.link", "");
                    Glide.with(this).load(bgLink).into(mBackgroundView);
                    break;
            }
        } catch (Exception e) {
            // Any failure while choosing the backdrop shows the error toast, and the panel is
            // built without one.
            Toast.makeText(ControlService.this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupControlView(LayoutInflater inflater) {
        // Inflated without a parent because it becomes the root of its own overlay window.
        mFullControlCenterView = inflater.inflate(R.layout.control_center_view, null);
        tvState = mFullControlCenterView.findViewById(R.id.tv_status);
        // Immersive flags hide the status and navigation bars while the panel is shown.
        mFullControlCenterView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mFullControlCenterView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A release on the panel's outer area closes one level. With the main panel
                // hidden, an expanded view is open, and the first visible one in the order
                // timeout, brightness, volume is closed; otherwise the whole panel is closed.
                // Returning true consumes every touch on the window.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mMainControlView == null || mMainControlView.getVisibility() != View.VISIBLE) {
                        if (screenTimeoutExpandContainer != null && screenTimeoutExpandContainer.getVisibility() == View.VISIBLE) {
                            hideBigScrTimeOut();
                        } else if (brightnessExpandContainer != null && brightnessExpandContainer.getVisibility() == View.VISIBLE) {
                            hideBigScrBrightness();
                        } else if (soundExpandContainer != null && soundExpandContainer.getVisibility() == View.VISIBLE) {
                            hideBigScrVolume();
                        }
                    } else {
                        hideFullControlView();
                    }
                }
                return true;
            }
        });
        setupBackground();
        mMainControlView = mFullControlCenterView.findViewById(R.id.root_view);
        // Runs once, on the first layout, and then unregisters itself: it records the resting
        // screen position used as the target of the bounce animations and allows the drag handlers
        // to move the panel.
        mMainControlView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (mMainControlView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMainControlView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        mMainControlView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    mMainControlView.getLocationOnScreen(exactMainControlViewPos);
                    isMainViewDrawed = true;
                }
            }
        });
        // Lets the window take key focus; key code 4 is KEYCODE_BACK, which closes the panel, and
        // other keys pass through.
        mFullControlCenterView.setFocusableInTouchMode(true);
        mFullControlCenterView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != 4) {
                    return false;
                }
                hideFullControlView();
                return true;
            }
        });

        // setupMusicView comes last and shows the stored track state; each setup step looks up its
        // views in the freshly inflated panel.
        setupCustomBtnView();
        setupTopLeftViews();
        setupRotateView();
        setupDND();
        setupScreenTimeOut();
        setupScreenBrightness();
        setupScreenSounds();
        setupMusicView();
    }

    private void setupCustomBtnView() {
        // Shortcut buttons keep their slot order in both lists, so index i in defaultApps matches
        // button i here and the same slot in onClick.
        View.OnTouchListener pressedBtnListener;
        List<View> buttons = new ArrayList<>();
        List<ImageView> imViews = new ArrayList<>();

        /*TOUCH LISTENER*/
        pressedBtnListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        break;
                }
                return false;
            }
        };
        /*1-st ROW*/
        /*********BTN 1 1*************/
        View colorBtn = mFullControlCenterView.findViewById(R.id.bottom_container_11);
        buttons.add(colorBtn);
        colorBtn.setOnClickListener(this);
        ImageView btnColor = mFullControlCenterView.findViewById(R.id.bottom_iv_11);
        imViews.add(btnColor);
        /********BTN 1 2************************/
        View frameBtn = mFullControlCenterView.findViewById(R.id.bottom_container_12);
        buttons.add(frameBtn);
        frameBtn.setOnClickListener(this);
        ImageView btnFrame = mFullControlCenterView.findViewById(R.id.bottom_iv_12);
        imViews.add(btnFrame);
        /********BTN 1 3********************************************/
        View trashBtn = mFullControlCenterView.findViewById(R.id.bottom_container_13);
        buttons.add(trashBtn);
        trashBtn.setOnClickListener(this);
        ImageView trashImView = mFullControlCenterView.findViewById(R.id.bottom_iv_13);
        imViews.add(trashImView);
        /*******BTN 1 4 ****************************************/
        View saveBtn = mFullControlCenterView.findViewById(R.id.bottom_container_14);
        buttons.add(saveBtn);
        saveBtn.setOnClickListener(this);
        ImageView saveImView = mFullControlCenterView.findViewById(R.id.bottom_iv_14);
        imViews.add(saveImView);
        /* 2-nd ROW */
        /*******BTN 2 1 ****************************************/
        View btn11 = mFullControlCenterView.findViewById(R.id.bottom_container_21);
        buttons.add(btn11);
        btn11.setOnClickListener(this);
        // Second-row buttons start hidden; the loop below shows one for each shortcut entry beyond
        // the fourth.
        btn11.setVisibility(View.GONE);
        ImageView im11 = mFullControlCenterView.findViewById(R.id.bottom_iv_21);
        imViews.add(im11);
        /*******BTN 2 2 ****************************************/
        View btn12 = mFullControlCenterView.findViewById(R.id.bottom_container_22);
        buttons.add(btn12);
        btn12.setOnClickListener(this);
        btn12.setVisibility(View.GONE);
        ImageView im12 = mFullControlCenterView.findViewById(R.id.bottom_iv_22);
        imViews.add(im12);
        /*******BTN 2 3 ****************************************/
        View btn13 = mFullControlCenterView.findViewById(R.id.bottom_container_23);
        buttons.add(btn13);
        btn13.setOnClickListener(this);
        btn13.setVisibility(View.GONE);
        ImageView im13 = mFullControlCenterView.findViewById(R.id.bottom_iv_23);
        imViews.add(im13);
        /*******BTN 2 4 ****************************************/
        View btn14 = mFullControlCenterView.findViewById(R.id.bottom_container_24);
        buttons.add(btn14);
        btn14.setOnClickListener(this);
        btn14.setVisibility(View.GONE);
        ImageView im14 = mFullControlCenterView.findViewById(R.id.bottom_iv_24);
        imViews.add(im14);

        /*BIND TOUCH LISTENER*/
        colorBtn.setOnTouchListener(pressedBtnListener);
        frameBtn.setOnTouchListener(pressedBtnListener);
        trashBtn.setOnTouchListener(pressedBtnListener);
        saveBtn.setOnTouchListener(pressedBtnListener);
        btn11.setOnTouchListener(pressedBtnListener);
        btn12.setOnTouchListener(pressedBtnListener);
        btn13.setOnTouchListener(pressedBtnListener);
        btn14.setOnTouchListener(pressedBtnListener);
        readDefaultAppsFromGson();
        // Each entry makes its slot visible. Built-ins use their bundled icon, and the flash and
        // record tiles keep references so later state changes can redraw them; app entries take
        // the icon of the installed package.
        for (int i = 0; i < defaultApps.size(); i++) {
            buttons.get(i).setVisibility(View.VISIBLE);
            AppItem appItem = defaultApps.get(i);
            if (appItem.type == 0) {
                imViews.get(i).setImageResource(appItem.iconResId);
                if ("default_flash".equalsIgnoreCase(appItem.name)) {
                    viewFlash = buttons.get(i);
                    imFlash = imViews.get(i);
                    setUpFlashBtnView();
                }
                if ("default_record".equalsIgnoreCase(appItem.name)) {
                    imRecord = imViews.get(i);
                    setUpRecordBtnView();
                }
            } else {
                ApkInfoExtractor apkInfoExtractor = new ApkInfoExtractor(ControlService.this);
                imViews.get(i).setImageDrawable(apkInfoExtractor.getAppIconByPackageName(appItem.name));

            }

        }
    }

    private void setupDND() {
        // SRC with white fills the tile background when silent; MULTIPLY with white leaves it as
        // drawn.
        dndContainer = mFullControlCenterView.findViewById(R.id.layout_DND);
        dndIcon = mFullControlCenterView.findViewById(R.id.imDND);
        if (isInSilent()) {
            dndContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC);
            dndIcon.setColorFilter(getResources().getColor(R.color.link_text_dark), PorterDuff.Mode.MULTIPLY);
        } else {
            dndContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            dndIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }
        dndContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dndContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        dndIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        dndContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        dndIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        // Toggling needs the notification listener grant; without it the panel
                        // closes and the listener settings open instead.
                        if (checkNotificationPermission()) {
                            // The text and colours show the state being switched to, read before
                            // changeSilentMode flips the ringer mode.
                            if (isInSilent()) {
                                tvState.setText(getText(R.string.dnd_off));
                                dndContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                dndIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                            } else {
                                tvState.setText(getText(R.string.dnd_on));
                                dndContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC);
                                dndIcon.setColorFilter(getResources().getColor(R.color.link_text_dark), PorterDuff.Mode.MULTIPLY);
                            }
                            changeSilentMode();
                            showState();
                        } else {
                            try {
                                hideFullControlView();
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        }
                        // The tile consumes every touch, so no click handling runs after this
                        // listener.
                        return true;
                }
                return true;
            }
        });
    }

    private void setupMusicView() {
        musicTitleView = mFullControlCenterView.findViewById(R.id.tvMusicTitle);
        musicArtistView = mFullControlCenterView.findViewById(R.id.tvMusicArtist);
        previousContainer = mFullControlCenterView.findViewById(R.id.iv_previous_container);
        nextContainer = mFullControlCenterView.findViewById(R.id.iv_next_container);
        playContainer = mFullControlCenterView.findViewById(R.id.iv_play_container);
        playIcon = mFullControlCenterView.findViewById(R.id.iv_play);
        musicTopContainer = mFullControlCenterView.findViewById(R.id.music_top_container);

        musicTitleView.setText(musicTitle);
        // Selected text views run their marquee, so long titles scroll.
        musicTitleView.setSelected(true);
        musicArtistView.setText(musicArtist);
        musicArtistView.setSelected(true);

        if (isPlaying) {
            playIcon.setImageResource(R.drawable.ic_pause);
        } else {
            playIcon.setImageResource(R.drawable.ic_play);
        }

        // Playback buttons only send local broadcasts (play/pause, forward, previous); the code
        // receiving them lives elsewhere in the app.
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.drarovex.koreatech.tools.controlcenter.from.music.action.play.pause");
                    LocalBroadcastManager.getInstance(ControlService.this).sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            }
        });
        nextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.drarovex.koreatech.tools.controlcenter.from.music.action.forward");
                    LocalBroadcastManager.getInstance(ControlService.this).sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            }
        });
        previousContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.drarovex.koreatech.tools.controlcenter.from.music.action.previous");
                    LocalBroadcastManager.getInstance(ControlService.this).sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            }
        });

        // A long press closes the panel and launches the package stored as the music app. With no
        // stored package, or one without a launch intent, the null intent makes addFlags throw
        // inside the try and nothing opens.
        musicTopContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    hideFullControlView();
                    String musicAppPackage = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", MODE_PRIVATE).
                            getString("com.drarovex.androidtools.controlcenter.control.music.app.pkg", "");
                    PackageManager pm = getPackageManager();
                    Intent appStartIntent = pm.getLaunchIntentForPackage(musicAppPackage);
                    appStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStartIntent);
                } catch (Exception ignored) {
                }
                // Returning false lets normal click handling continue after the long press.
                return false;
            }
        });
    }

    private void setupRotateView() {
        rotateContainer = mFullControlCenterView.findViewById(R.id.layout_rotate);
        rotateLockIcon = mFullControlCenterView.findViewById(R.id.imLock);
        rotateArrowIcon = mFullControlCenterView.findViewById(R.id.imCircleArrow);
        // Image level 2 draws the locked icons in the recording colour on a filled background;
        // level 1 draws the unlocked look in white.
        if (isRotationLocked()) {
            rotateLockIcon.setImageLevel(2);
            rotateArrowIcon.setImageLevel(2);
            rotateContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC);
            rotateLockIcon.setColorFilter(getResources().getColor(R.color.recording_color), PorterDuff.Mode.MULTIPLY);
            rotateArrowIcon.setColorFilter(getResources().getColor(R.color.recording_color), PorterDuff.Mode.MULTIPLY);
        } else {
            rotateLockIcon.setImageLevel(1);
            rotateArrowIcon.setImageLevel(1);
            rotateContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            rotateLockIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            rotateArrowIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }
        rotateContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rotateContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        rotateLockIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        rotateArrowIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        rotateContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        rotateLockIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        rotateArrowIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        // The new look is chosen from the state before the toggle, then
                        // changeRotationEnable writes the setting, the icons animate and the
                        // status text fades.
                        if (isRotationLocked()) {
                            rotateLockIcon.setImageLevel(1);
                            rotateArrowIcon.setImageLevel(1);
                            rotateContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                            rotateLockIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                            rotateArrowIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                            tvState.setText(getText(R.string.ratation_unlock));
                        } else {
                            rotateLockIcon.setImageLevel(2);
                            rotateArrowIcon.setImageLevel(2);
                            rotateContainer.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC);
                            rotateLockIcon.setColorFilter(getResources().getColor(R.color.recording_color), PorterDuff.Mode.MULTIPLY);
                            rotateArrowIcon.setColorFilter(getResources().getColor(R.color.recording_color), PorterDuff.Mode.MULTIPLY);
                            tvState.setText(getText(R.string.ratation_lock));
                        }
                        changeRotationEnable();
                        startAnimLock();
                        showState();
                        return true;
                }
                return true;
            }
        });
    }

    private void setupScreenBrightness() {
        // Brightness values are in the 0 to 255 range of Settings.System.SCREEN_BRIGHTNESS; the
        // icon thresholds 85 and 170 split that range into thirds.
        brightnessSeekBar = mFullControlCenterView.findViewById(R.id.sb_brightness);
        brightnessIcon = mFullControlCenterView.findViewById(R.id.iv_brightness);
        brightnessExpandContainer = mFullControlCenterView.findViewById(R.id.brightness_expand_container);
        brightnessExpandSeekBar = mFullControlCenterView.findViewById(R.id.sb_brightness_expand);
        brightnessExpandIcon = mFullControlCenterView.findViewById(R.id.iv_brightness_expand);
        autoBrightnessIcon = mFullControlCenterView.findViewById(R.id.iv_auto_brightness);
        autoBrightnessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A manual mode (0) switches to automatic and locks the enlarged slider;
                    // automatic switches back to manual and unlocks it.
                    if (Settings.System.getInt(getContentResolver(), "screen_brightness_mode", 0) == 0) {
                        brightnessExpandSeekBar.setEnabled(false);
                        autoBrightnessIcon.getBackground().setColorFilter(getResources().getColor(R.color.colorAuto), PorterDuff.Mode.SRC);
                        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 1);
                    } else {
                        brightnessExpandSeekBar.setEnabled(true);
                        autoBrightnessIcon.getBackground().setColorFilter(getResources().getColor(R.color.bright_foreground_disabled_material_dark), PorterDuff.Mode.SRC);
                        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        brightnessExpandSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Dragging either slider forces manual mode, since a value written in
                    // automatic mode would not take effect.
                    Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
                    Settings.System.putInt(getContentResolver(), "screen_brightness", progress);
                    // Mirrors the value into the small slider, whose own listener then writes the
                    // same brightness again.
                    brightnessSeekBar.setProgress(progress);
                    // For example progress 100 is at least 85 and below 170, so the middle icon is
                    // shown.
                    if (progress < 85) {
                        brightnessExpandIcon.setImageResource(R.drawable.ic_brightness3);
                    } else if (progress >= 85 && progress < 170) {
                        brightnessExpandIcon.setImageResource(R.drawable.ic_brightness2);
                    } else {
                        brightnessExpandIcon.setImageResource(R.drawable.ic_brightness1);
                    }
                } catch (Exception ignored) {
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        try {
            // The progress is set before the listener is attached, so building the panel does not
            // write the brightness back.
            int currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightnessSeekBar.setProgress(currentBrightness);
            if (currentBrightness < 85) {
                brightnessIcon.setImageResource(R.drawable.ic_brightness3);
            } else if (currentBrightness >= 85 && currentBrightness < 170) {
                brightnessIcon.setImageResource(R.drawable.ic_brightness2);
            } else {
                brightnessIcon.setImageResource(R.drawable.ic_brightness1);
            }
        } catch (Exception ignored) {

        }
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
                    Settings.System.putInt(getContentResolver(), "screen_brightness", progress);
                    Settings.System.putInt(getContentResolver(), "screen_brightness", progress);
                    if (progress < 85) {
                        brightnessIcon.setImageResource(R.drawable.ic_brightness3);
                    } else if (progress >= 85 && progress < 170) {
                        brightnessIcon.setImageResource(R.drawable.ic_brightness2);
                    } else {
                        brightnessIcon.setImageResource(R.drawable.ic_brightness1);
                    }
                } catch (Exception ignored) {
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // DOWN records the time; a MOVE more than LONG_TOUCH_THRES later opens the enlarged view.
        // Returning false leaves the drag to the SeekBar itself.
        brightnessSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        brightnessLongTouch = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        return false;
                }
                if (System.currentTimeMillis() - brightnessLongTouch > LONG_TOUCH_THRES) {
                    showBigScrBrightness();
                }
                return false;
            }
        });
    }

    private void setupScreenSounds() {
        volumeSeekBar = mFullControlCenterView.findViewById(R.id.sb_volume);
        musicVolumeSeekBar = mFullControlCenterView.findViewById(R.id.sb_sound_music_expand);
        notificationVolumeSeekBar = mFullControlCenterView.findViewById(R.id.sb_sound_notification_expand);
        ringtoneVolumeSeekBar = mFullControlCenterView.findViewById(R.id.sb_sound_ringtone_expand);
        volumeIcon = mFullControlCenterView.findViewById(R.id.iv_volume);
        musicVolumeIcon = mFullControlCenterView.findViewById(R.id.iv_sound_music_expand);
        notificationVolumeIcon = mFullControlCenterView.findViewById(R.id.iv_sound_notification_expand);
        ringtoneVolumeIcon = mFullControlCenterView.findViewById(R.id.iv_sound_ringtone_expand);
        soundExpandContainer = mFullControlCenterView.findViewById(R.id.sound_expand_container);

        // Only the music stream is shown on the small slider, scaled to that stream's maximum.
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int maxMusicValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxMusicValue);
        int currentMusicValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(currentMusicValue);
        // Thresholds use integer division: with a maximum of 15 the limits are 5 and 10, so volume
        // 4 shows the low icon, 7 the middle icon and 12 the full icon.
        if (currentMusicValue < maxMusicValue / 3) {
            volumeIcon.setImageResource(R.drawable.ic_volume3);
        } else if (currentMusicValue >= maxMusicValue / 3 && currentMusicValue < maxMusicValue * 2 / 3) {
            volumeIcon.setImageResource(R.drawable.ic_volume2);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // FLAG_PLAY_SOUND plays a feedback tone at the new level; the progress was set
                    // before this listener existed, so the build itself changes nothing.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                    if (progress < maxMusicValue / 3) {
                        volumeIcon.setImageResource(R.drawable.ic_volume3);
                    } else if (progress >= maxMusicValue / 3 && progress < maxMusicValue * 2 / 3) {
                        volumeIcon.setImageResource(R.drawable.ic_volume2);
                    } else {
                        volumeIcon.setImageResource(R.drawable.ic_volume);
                    }
                } catch (Exception ignored) {
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same hold detection as the brightness slider, opening the three-stream volume view.
        volumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        volumeLongTouch = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        return false;
                }
                if (System.currentTimeMillis() - volumeLongTouch > LONG_TOUCH_THRES) {
                    showBigScrVolume();
                }
                return false;
            }
        });
    }

    private void setupScreenTimeOut() {
        // Screen time out
        timeoutContainer = mFullControlCenterView.findViewById(R.id.layout_ScrTimeOut);
        screenTimeoutExpandContainer = mFullControlCenterView.findViewById(R.id.screen_timeout_container);
        screenTimeout15sText = mFullControlCenterView.findViewById(R.id.tv_screen_timeout_15s);
        screenTimeout30sText = mFullControlCenterView.findViewById(R.id.tv_screen_timeout_30s);
        screenTimeout1mText = mFullControlCenterView.findViewById(R.id.tv_screen_timeout_1m);
        screenTimeout2mText = mFullControlCenterView.findViewById(R.id.tv_screen_timeout_2m);
        screenTimeout5mText = mFullControlCenterView.findViewById(R.id.tv_screen_timeout_5m);
        screenTimeout10mText = mFullControlCenterView.findViewById(R.id.tv_screen_timeout_10m);

        // A release on the timeout tile opens the chooser; the tile consumes every touch.
        timeoutContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeoutContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        timeoutContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        showBigScrTimeOut();
                        break;
                }
                return true;
            }
        });
    }

    private void setupTopLeftViews() {
        topContainer = mFullControlCenterView.findViewById(R.id.top_container_1);

        /*********Airplane mode******************/
        airplaneContainer = mFullControlCenterView.findViewById(R.id.layout_imAirPlaneMode);
        // Airplane and location tiles do not toggle anything: a release closes the panel and opens
        // the matching settings screen.
        airplaneContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        airplaneContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        airplaneIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        topContainer.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        airplaneContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        airplaneIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        topContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        hideFullControlView();
                        startAirPlaneSetting();
                        break;
                }
                return true;
            }
        });
        airplaneIcon = mFullControlCenterView.findViewById(R.id.imAirPlaneMode);
        // The tile colour is set once at build time from the current state; returning from the
        // settings screen does not redraw it.
        if (isAirplaneModeOn(this)) {
            if (airplaneContainer != null) {
                airplaneContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.colorAccent),
                        PorterDuff.Mode.OVERLAY);
            }
        } else {
            if (airplaneContainer != null) {
                airplaneContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.white),
                        PorterDuff.Mode.MULTIPLY);
            }
        }
        /*********locationContainer******************/
        locationContainer = mFullControlCenterView.findViewById(R.id.layout_imLocation);
        locationContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        locationContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        locationIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        topContainer.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        locationContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        locationIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        topContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                        hideFullControlView();
                        startLocationSetting();
                        break;
                }
                return true;
            }
        });

        locationIcon = mFullControlCenterView.findViewById(R.id.imLocation);
        if (isLocationOn()) {
            if (locationContainer != null) {
                locationContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.check_box_color_checked),
                        PorterDuff.Mode.OVERLAY);
            }
        } else {
            if (locationContainer != null) {
                locationContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.white),
                        PorterDuff.Mode.MULTIPLY);
            }
        }

        /*********wifi ******************/
        wifiContainer = mFullControlCenterView.findViewById(R.id.layout_imWifi);
        wifiContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A non-zero time means a tap is still pending; the hold branch resets it
                        // to 0.
                        wifiTouchDownTime = System.currentTimeMillis();
                        wifiContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        wifiIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        topContainer.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        wifiContainer.animate().scaleX(1.0f).scaleY(1.0f).start();
                        wifiIcon.animate().scaleX(1.0f).scaleY(1.0f).start();
                        topContainer.animate().scaleX(1.0f).scaleY(1.0f).start();
                        // A hold that already opened the settings toggles nothing.
                        if (wifiTouchDownTime == 0) {
                            break;
                        }
                        // With airplane mode on, the tap only shows a message that Wi-Fi cannot be
                        // switched.
                        if (isAirplaneModeOn(ControlService.this)) {
                            tvState.setText(R.string.can_not_wifi_since_air_plane);
                            tvState.setVisibility(View.VISIBLE);
                            tvState.animate().alpha(0.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                                public void onAnimationRepeat(Animator animator) {
                                }

                                public void onAnimationEnd(Animator animator) {
                                    tvState.setAlpha(1.0f);
                                    tvState.setVisibility(View.GONE);
                                }

                                public void onAnimationStart(Animator animator) {
                                }

                                public void onAnimationCancel(Animator animator) {
                                    tvState.setAlpha(1.0f);
                                    tvState.setVisibility(View.GONE);
                                }
                            }).start();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The system Wi-Fi panel opens instead of a toggle, so ours makes way.
                            hideFullControlView();
                            startWifiSetting();
                        } else {
                            // Below API Q the text and colour show the state being switched to,
                            // read before startWifiSetting toggles the radio.
                            if (isWifiOn()) {
                                if (wifiContainer != null) {
                                    wifiContainer.getBackground().setColorFilter(
                                            getResources().getColor(R.color.white),
                                            PorterDuff.Mode.MULTIPLY);
                                    tvState.setText(R.string.wifi_off);
                                }
                            } else {
                                if (wifiContainer != null) {
                                    wifiContainer.getBackground().setColorFilter(
                                            getResources().getColor(R.color.icon_flash_on),
                                            PorterDuff.Mode.OVERLAY);
                                    tvState.setText(R.string.wifi_on);
                                }
                            }
                            tvState.setVisibility(View.VISIBLE);
                            tvState.animate().alpha(0.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                                public void onAnimationRepeat(Animator animator) {
                                }

                                public void onAnimationEnd(Animator animator) {
                                    tvState.setAlpha(1.0f);
                                    tvState.setVisibility(View.GONE);
                                }

                                public void onAnimationStart(Animator animator) {
                                }

                                public void onAnimationCancel(Animator animator) {
                                    tvState.setAlpha(1.0f);
                                    tvState.setVisibility(View.GONE);
                                }
                            }).start();
                            startWifiSetting();
                        }
                        break;
                    // Holding past LONG_TOUCH_THRES, seen on a MOVE, closes the panel and opens
                    // the full Wi-Fi settings once; the time is cleared so that later MOVEs and
                    // the release do nothing more.
                    case MotionEvent.ACTION_MOVE:
                        if (wifiTouchDownTime != 0 && System.currentTimeMillis() - wifiTouchDownTime > LONG_TOUCH_THRES) {
                            wifiTouchDownTime = 0;
                            hideFullControlView();
                            try {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                }
                return true;
            }
        });
        wifiIcon = mFullControlCenterView.findViewById(R.id.imWifi);
        if (isWifiOn()) {
            if (wifiContainer != null) {
                wifiContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.icon_flash_on),
                        PorterDuff.Mode.OVERLAY);
            }
        } else {
            if (wifiContainer != null) {
                wifiContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.white),
                        PorterDuff.Mode.MULTIPLY);
            }
        }

        /*********bluetooth ******************/
        bluetoothContainer = mFullControlCenterView.findViewById(R.id.layout_imBluetooth);
        // The same pattern as Wi-Fi: tap toggles the adapter, a long hold with movement opens
        // Bluetooth settings once and the release then toggles nothing.
        bluetoothContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        bluetoothTouchDownTime = System.currentTimeMillis();
                        bluetoothContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        bluetoothIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                        topContainer.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (bluetoothTouchDownTime != 0 && System.currentTimeMillis() - bluetoothTouchDownTime > LONG_TOUCH_THRES) {
                            bluetoothTouchDownTime = 0;
                            hideFullControlView();
                            try {
                                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        bluetoothContainer.animate().scaleX(1.0f).scaleY(1.0f).start();

                        bluetoothIcon.animate().scaleX(1.0f).scaleY(1.0f).start();
                        topContainer.animate().scaleX(1.0f).scaleY(1.0f).start();
                        if (bluetoothTouchDownTime == 0) {
                            break;
                        }
                        // Text and colour are chosen from the state before the toggle;
                        // startBluetoothSetting then switches the adapter.
                        if (isBluetoothOn()) {
                            if (bluetoothContainer != null) {
                                bluetoothContainer.getBackground().setColorFilter(
                                        getResources().getColor(R.color.white),
                                        PorterDuff.Mode.MULTIPLY);
                                tvState.setText(R.string.blt_off);
                            }
                        } else {
                            if (bluetoothContainer != null) {
                                bluetoothContainer.getBackground().setColorFilter(
                                        getResources().getColor(R.color.link_text_dark),
                                        PorterDuff.Mode.OVERLAY);
                                tvState.setText(R.string.blt_on);
                            }
                        }
                        tvState.setVisibility(View.VISIBLE);
                        tvState.animate().alpha(0.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                            public void onAnimationRepeat(Animator animator) {
                            }

                            public void onAnimationEnd(Animator animator) {
                                tvState.setAlpha(1.0f);
                                tvState.setVisibility(View.GONE);
                            }

                            public void onAnimationStart(Animator animator) {
                            }

                            public void onAnimationCancel(Animator animator) {
                                tvState.setAlpha(1.0f);
                                tvState.setVisibility(View.GONE);
                            }
                        }).start();
                        startBluetoothSetting();
                        break;
                }
                return true;
            }
        });
        bluetoothIcon = mFullControlCenterView.findViewById(R.id.imBluetooth);
        if (isBluetoothOn()) {
            if (bluetoothContainer != null) {
                bluetoothContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.link_text_dark),
                        PorterDuff.Mode.OVERLAY);
            }
        } else {
            if (bluetoothContainer != null) {
                bluetoothContainer.getBackground().setColorFilter(
                        getResources().getColor(R.color.white),
                        PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    private void showBigScrBrightness() {
        try {
            // Does nothing while the enlarged view is already visible.
            if (brightnessExpandContainer.getVisibility() != View.VISIBLE) {
                // In automatic mode the enlarged slider is disabled; in manual mode it is set to
                // the current brightness, which fires its listener and writes the same value back
                // in manual mode.
                if (Settings.System.getInt(getContentResolver(), "screen_brightness_mode", 0) == 1) {
                    brightnessExpandSeekBar.setEnabled(false);
                    autoBrightnessIcon.getBackground().setColorFilter(getResources().getColor(R.color.colorAuto), PorterDuff.Mode.SRC);
                } else {
                    brightnessExpandSeekBar.setEnabled(true);
                    autoBrightnessIcon.getBackground().setColorFilter(getResources().getColor(R.color.bright_foreground_disabled_material_dark), PorterDuff.Mode.SRC);
                    try {
                        int currentBrightness = Settings.System.getInt(getContentResolver(), "screen_brightness");
                        brightnessExpandSeekBar.setProgress(currentBrightness);
                        if (currentBrightness < 85) {
                            brightnessExpandIcon.setImageResource(R.drawable.ic_brightness3);
                        } else if (currentBrightness >= 85 && currentBrightness < 170) {
                            brightnessExpandIcon.setImageResource(R.drawable.ic_brightness2);
                        } else {
                            brightnessExpandIcon.setImageResource(R.drawable.ic_brightness1);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                return;
            }
            if (mMainControlView != null) {
                // The main panel shrinks in 150 ms and then becomes GONE with its scale reset, so
                // the outer-area touch handler treats the state as an expanded view being open.
                mMainControlView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    public void onAnimationRepeat(Animator animation) {
                    }

                    public void onAnimationStart(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.setVisibility(View.GONE);
                            mMainControlView.setScaleX(1.0f);
                            mMainControlView.setScaleY(1.0f);
                        }
                    }

                    public void onAnimationCancel(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.setVisibility(View.GONE);
                            mMainControlView.setScaleX(1.0f);
                            mMainControlView.setScaleY(1.0f);
                        }
                    }
                });
            }
            // The expanded view grows from zero scale and is made VISIBLE when that 150 ms
            // animation ends or is cancelled.
            brightnessExpandContainer.setScaleX(0.0f);
            brightnessExpandContainer.setScaleY(0.0f);
            brightnessExpandContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    brightnessExpandContainer.setVisibility(View.VISIBLE);
                    brightnessExpandContainer.setScaleX(1.0f);
                    brightnessExpandContainer.setScaleY(1.0f);
                }

                public void onAnimationCancel(Animator animation) {
                    brightnessExpandContainer.setVisibility(View.VISIBLE);
                    brightnessExpandContainer.setScaleX(1.0f);
                    brightnessExpandContainer.setScaleY(1.0f);
                }
            });
        } catch (Exception ignored) {

        }
    }

    private void showBigScrTimeOut() {
        // Highlights the current timeout before the chooser appears; unlike the other expanded
        // views, there is no check whether it is already open.
        checkScreenTimeOut();
        if (mMainControlView != null) {
            mMainControlView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationStart(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.GONE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }
                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.setVisibility(View.GONE);
                        mMainControlView.setScaleX(1.0f);
                        mMainControlView.setScaleY(1.0f);
                    }
                }
            });
        }
        screenTimeoutExpandContainer.setScaleX(0.0f);
        screenTimeoutExpandContainer.setScaleY(0.0f);
        screenTimeoutExpandContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }
            public void onAnimationStart(Animator animation) {
            }
            public void onAnimationEnd(Animator animation) {
                screenTimeoutExpandContainer.setVisibility(View.VISIBLE);
                screenTimeoutExpandContainer.setScaleX(1.0f);
                screenTimeoutExpandContainer.setScaleY(1.0f);
            }
            public void onAnimationCancel(Animator animation) {
                screenTimeoutExpandContainer.setVisibility(View.VISIBLE);
                screenTimeoutExpandContainer.setScaleX(1.0f);
                screenTimeoutExpandContainer.setScaleY(1.0f);
            }
        });
        // Installed again on every opening, replacing the previous listener on each option. DOWN
        // pulses the option to 1.25 and back; UP writes the chosen timeout and closes the chooser.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(1.25f).scaleY(1.25f).withEndAction(new Runnable() {
                            public void run() {
                                view.setScaleX(1.0f);
                                view.setScaleY(1.0f);
                            }
                        }).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        setScreenTimeOut(view.getId());
                        hideBigScrTimeOut();
                        break;
                }
                return true;
            }
        };
        screenTimeout15sText.setOnTouchListener(touchListener);
        screenTimeout30sText.setOnTouchListener(touchListener);
        screenTimeout1mText.setOnTouchListener(touchListener);
        screenTimeout2mText.setOnTouchListener(touchListener);
        screenTimeout5mText.setOnTouchListener(touchListener);
        screenTimeout10mText.setOnTouchListener(touchListener);
    }

    private void showBigScrVolume() {
        // Reads maximum and current values for the music, ring and notification streams each time
        // it opens, so external volume changes are shown.
        if (soundExpandContainer.getVisibility() != View.VISIBLE) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxMusicValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int maxRingtoneValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            int maxNotificationValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            musicVolumeSeekBar.setMax(maxMusicValue);
            ringtoneVolumeSeekBar.setMax(maxRingtoneValue);
            notificationVolumeSeekBar.setMax(maxNotificationValue);
            int currentMusicValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int currentRingtoneValue = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int currentNotificationValue = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            musicVolumeSeekBar.setProgress(currentMusicValue);
            ringtoneVolumeSeekBar.setProgress(currentRingtoneValue);
            notificationVolumeSeekBar.setProgress(currentNotificationValue);
            if (currentMusicValue < maxMusicValue / 3) {
                musicVolumeIcon.setImageResource(R.drawable.ic_volume3);
            } else if (currentMusicValue >= maxMusicValue / 3 && currentMusicValue < maxMusicValue * 2 / 3) {
                musicVolumeIcon.setImageResource(R.drawable.ic_volume2);
            } else {
                musicVolumeIcon.setImageResource(R.drawable.ic_volume);
            }
            if (currentRingtoneValue < maxRingtoneValue / 3) {
                ringtoneVolumeIcon.setImageResource(R.drawable.ic_volume3);
            } else if (currentRingtoneValue >= maxRingtoneValue / 3 && currentRingtoneValue < maxRingtoneValue * 2 / 3) {
                ringtoneVolumeIcon.setImageResource(R.drawable.ic_volume2);
            } else {
                ringtoneVolumeIcon.setImageResource(R.drawable.ic_volume);
            }
            if (currentNotificationValue < maxNotificationValue / 3) {
                notificationVolumeIcon.setImageResource(R.drawable.ic_volume3);
            } else if (currentNotificationValue >= maxNotificationValue / 3 && currentNotificationValue < maxNotificationValue * 2 / 3) {
                notificationVolumeIcon.setImageResource(R.drawable.ic_volume2);
            } else {
                notificationVolumeIcon.setImageResource(R.drawable.ic_volume);
            }
            // Listeners are reattached on every opening and capture this opening's maxima for
            // their icon thresholds.
            musicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                        if (progress < maxMusicValue / 3) {
                            musicVolumeIcon.setImageResource(R.drawable.ic_volume3);
                        } else if (progress >= maxMusicValue / 3 && progress < maxMusicValue * 2 / 3) {
                            musicVolumeIcon.setImageResource(R.drawable.ic_volume2);
                        } else {
                            musicVolumeIcon.setImageResource(R.drawable.ic_volume);
                        }
                    } catch (Exception ignored) {
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ringtoneVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_PLAY_SOUND);
                        if (progress < maxRingtoneValue / 3) {
                            ringtoneVolumeIcon.setImageResource(R.drawable.ic_volume3);
                        } else if (progress >= maxRingtoneValue / 3 && progress < maxRingtoneValue * 2 / 3) {
                            ringtoneVolumeIcon.setImageResource(R.drawable.ic_volume2);
                        } else {
                            ringtoneVolumeIcon.setImageResource(R.drawable.ic_volume);
                        }
                    } catch (Exception ignored) {
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            notificationVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, AudioManager.FLAG_PLAY_SOUND);
                        if (progress < maxNotificationValue / 3) {
                            notificationVolumeIcon.setImageResource(R.drawable.ic_volume3);
                        } else if (progress >= maxNotificationValue / 3 && progress < maxNotificationValue * 2 / 3) {
                            notificationVolumeIcon.setImageResource(R.drawable.ic_volume2);
                        } else {
                            notificationVolumeIcon.setImageResource(R.drawable.ic_volume);
                        }
                    } catch (Exception ignored) {
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            if (mMainControlView != null) {
                mMainControlView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    public void onAnimationRepeat(Animator animation) {
                    }
                    public void onAnimationStart(Animator animation) {
                    }
                    public void onAnimationEnd(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.setVisibility(View.GONE);
                            mMainControlView.setScaleX(1.0f);
                            mMainControlView.setScaleY(1.0f);
                        }
                    }
                    public void onAnimationCancel(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.setVisibility(View.GONE);
                            mMainControlView.setScaleX(1.0f);
                            mMainControlView.setScaleY(1.0f);
                        }
                    }
                });
            }
            soundExpandContainer.setScaleX(0.0f);
            soundExpandContainer.setScaleY(0.0f);
            soundExpandContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationStart(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    soundExpandContainer.setVisibility(View.VISIBLE);
                    soundExpandContainer.setScaleX(1.0f);
                    soundExpandContainer.setScaleY(1.0f);
                }
                public void onAnimationCancel(Animator animation) {
                    soundExpandContainer.setVisibility(View.VISIBLE);
                    soundExpandContainer.setScaleX(1.0f);
                    soundExpandContainer.setScaleY(1.0f);
                }
            });
        }
    }

    private void showState() {
        // Shows the status text and fades it out over one second; at the end it is hidden with
        // alpha restored, while a cancelled fade leaves it as it is.
        tvState.setVisibility(View.VISIBLE);
        tvState.animate().alpha(0.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }
            public void onAnimationEnd(Animator animation) {
                tvState.setAlpha(1.0f);
                tvState.setVisibility(View.GONE);
            }
            public void onAnimationCancel(Animator animation) {
            }
            public void onAnimationStart(Animator animation) {
            }
        }).start();
    }

    private void startAirPlaneSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no activity handles the airplane settings action, the wireless settings screen
            // is tried; if that also fails nothing opens.
            startActivity(intent);
        } catch (ActivityNotFoundException ex1) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException ex2) {
            }
        }
    }

    private void startAnimFadein() {
        // The animation starts on the next frame without an explicit start call.
        mBackgroundView.animate().alpha(1.0f).setDuration(500L);
    }

    private void startAnimLock() {
        // The arrow spins a full turn in 500 ms and is reset to 0 afterwards; without the reset a
        // later rotation(360) would have no distance left to animate.
        rotateArrowIcon.animate().rotation(360.0f).setDuration(500L).setListener(new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }
            public void onAnimationStart(Animator animation) {
            }
            public void onAnimationEnd(Animator animation) {
                rotateArrowIcon.setRotation(0.0f);
            }
            public void onAnimationCancel(Animator animation) {
                rotateArrowIcon.setRotation(0.0f);
            }
        });
        // The lock wiggles 30 degrees, then to -30, then back to 0, over 100, 200 and 100 ms.
        rotateLockIcon.animate().rotation(30.0f).setDuration(100).setListener(new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }
            public void onAnimationStart(Animator animation) {
            }
            public void onAnimationEnd(Animator animation) {
                rotateLockIcon.animate().rotation(-30.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
                    public void onAnimationRepeat(Animator animation) {
                    }
                    public void onAnimationStart(Animator animation) {
                    }
                    public void onAnimationEnd(Animator animation) {
                        rotateLockIcon.animate().rotation(0.0f).setDuration(100).setListener(new Animator.AnimatorListener() {
                            public void onAnimationRepeat(Animator animation) {
                            }
                            public void onAnimationStart(Animator animation) {
                            }
                            public void onAnimationEnd(Animator animation) {
                                rotateLockIcon.clearAnimation();
                            }
                            public void onAnimationCancel(Animator animation) {
                                rotateLockIcon.clearAnimation();
                            }
                        });
                    }
                    public void onAnimationCancel(Animator animation) {
                        rotateLockIcon.setRotation(0.0f);
                    }
                });
            }
            public void onAnimationCancel(Animator animation) {
                rotateLockIcon.setRotation(0.0f);
            }
        });
    }

    private void startAnimPingPongBottom(int startX, int startY) {
        // Marks the panel as shown, which enables hideFullControlView, and hides the handle.
        mControlCenterViewIsAdded = true;
        mHandler.hideContainerView();
        // startY is the panel's current top. Released below the resting top, it overshoots 15 px
        // above rest, swings 8 px below, then settles (350, 150, 50 ms); for rest 400 and release
        // at 900 the targets are 385, 408, 400. Released above rest, the same bounce runs
        // mirrored.
        if (startY > exactMainControlViewPos[1]) {
            if (mMainControlView != null) {
                mMainControlView.animate().y(exactMainControlViewPos[1] - 15).setDuration(350L).setListener(new Animator.AnimatorListener() {
                    public void onAnimationRepeat(Animator animation) {
                    }
                    public void onAnimationStart(Animator animation) {
                    }
                    public void onAnimationEnd(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.animate().y(exactMainControlViewPos[1] + 8).setDuration(150L).setListener(new Animator.AnimatorListener() {
                                public void onAnimationRepeat(Animator animation) {
                                }
                                public void onAnimationStart(Animator animation) {
                                }
                                public void onAnimationEnd(Animator animation) {
                                    if (mMainControlView != null) {
                                        mMainControlView.animate().y(exactMainControlViewPos[1]).setDuration(50L).setListener(new Animator.AnimatorListener() {
                                            public void onAnimationRepeat(Animator animation) {
                                            }
                                            public void onAnimationStart(Animator animation) {
                                            }
                                            public void onAnimationEnd(Animator animation) {
                                                if (mMainControlView != null) {
                                                    mMainControlView.clearAnimation();
                                                }
                                            }
                                            public void onAnimationCancel(Animator animation) {
                                                if (mMainControlView != null) {
                                                    mMainControlView.clearAnimation();
                                                }
                                            }
                                        });
                                    }
                                }
                                public void onAnimationCancel(Animator animation) {
                                }
                            });
                        }
                    }
                    public void onAnimationCancel(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.clearAnimation();
                        }
                    }
                });
            }
        } else if (mMainControlView != null) {
            mMainControlView.animate().y(exactMainControlViewPos[1] + 15).setDuration(250L).setListener(new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationStart(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.animate().y(exactMainControlViewPos[1] - 8).setDuration(150L).setListener(new Animator.AnimatorListener() {
                            public void onAnimationRepeat(Animator animation) {
                            }
                            public void onAnimationStart(Animator animation) {
                            }
                            public void onAnimationEnd(Animator animation) {
                                if (mMainControlView != null) {
                                    mMainControlView.animate().y(exactMainControlViewPos[1]).setDuration(50L).setListener(new Animator.AnimatorListener() {
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                        public void onAnimationStart(Animator animation) {
                                        }
                                        public void onAnimationEnd(Animator animation) {
                                            if (mMainControlView != null) {
                                                mMainControlView.clearAnimation();
                                            }
                                        }
                                        public void onAnimationCancel(Animator animation) {
                                            if (mMainControlView != null) {
                                                mMainControlView.clearAnimation();
                                            }
                                        }
                                    });
                                }
                            }
                            public void onAnimationCancel(Animator animation) {
                            }
                        });
                    }
                }
                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.clearAnimation();
                    }
                }
            });
        }
    }

    private void startAnimPingPongLeft(int startX, int startY) {
        mControlCenterViewIsAdded = true;
        mHandler.hideContainerView();
        // Released left of rest, the panel overshoots 20 px right, swings 10 px left, then settles
        // (300, 150, 100 ms); for rest 0 and release at -300 the targets are 20, -10, 0. Otherwise
        // a shorter mirrored bounce of -15, +8, 0 runs in 100, 60, 30 ms.
        if (startX < exactMainControlViewPos[0]) {
            if (mMainControlView != null) {
                mMainControlView.animate().x(exactMainControlViewPos[0] + 20).setDuration(300L).setListener(new Animator.AnimatorListener() {
                    public void onAnimationRepeat(Animator animation) {
                    }
                    public void onAnimationStart(Animator animation) {
                    }
                    public void onAnimationEnd(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.animate().x(exactMainControlViewPos[0] - 10).setDuration(150L).setListener(new Animator.AnimatorListener() {
                                public void onAnimationRepeat(Animator animation) {
                                }
                                public void onAnimationStart(Animator animation) {
                                }
                                public void onAnimationEnd(Animator animation) {
                                    if (mMainControlView != null) {
                                        mMainControlView.animate().x(exactMainControlViewPos[0]).setDuration(100L).setListener(new Animator.AnimatorListener() {
                                            public void onAnimationRepeat(Animator animation) {
                                            }
                                            public void onAnimationStart(Animator animation) {
                                            }
                                            public void onAnimationEnd(Animator animation) {
                                                if (mMainControlView != null) {
                                                    mMainControlView.clearAnimation();
                                                }
                                            }
                                            public void onAnimationCancel(Animator animation) {
                                                if (mMainControlView != null) {
                                                    mMainControlView.clearAnimation();
                                                }
                                            }
                                        });
                                    }
                                }
                                public void onAnimationCancel(Animator animation) {
                                    if (mMainControlView != null) {
                                        mMainControlView.clearAnimation();
                                    }
                                }
                            });
                        }
                    }
                    public void onAnimationCancel(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.clearAnimation();
                        }
                    }
                });
            }
        } else if (mMainControlView != null) {
            mMainControlView.animate().x(exactMainControlViewPos[0] - 15).setDuration(100L).setListener(new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationStart(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.animate().x(exactMainControlViewPos[0] + 8).setDuration(60L).setListener(new Animator.AnimatorListener() {
                            public void onAnimationRepeat(Animator animation) {
                            }
                            public void onAnimationStart(Animator animation) {
                            }
                            public void onAnimationEnd(Animator animation) {
                                if (mMainControlView != null) {
                                    mMainControlView.animate().x(exactMainControlViewPos[0]).setDuration(30L).setListener(new Animator.AnimatorListener() {
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                        public void onAnimationStart(Animator animation) {
                                        }
                                        public void onAnimationEnd(Animator animation) {
                                            if (mMainControlView != null) {
                                                mMainControlView.clearAnimation();
                                            }
                                        }
                                        public void onAnimationCancel(Animator animation) {
                                            if (mMainControlView != null) {
                                                mMainControlView.clearAnimation();
                                            }
                                        }
                                    });
                                }
                            }
                            public void onAnimationCancel(Animator animation) {
                                if (mMainControlView != null) {
                                    mMainControlView.clearAnimation();
                                }
                            }
                        });
                    }
                }
                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.clearAnimation();
                    }
                }
            });
        }
    }

    private void startAnimPingPongRight(int startX, int startY) {
        mControlCenterViewIsAdded = true;
        mHandler.hideContainerView();
        // Mirror of startAnimPingPongLeft: released right of rest, the panel overshoots 20 px
        // left, swings 10 px right, then settles; otherwise it bounces +15, -8, 0.
        if (startX > exactMainControlViewPos[0]) {
            if (mMainControlView != null) {
                mMainControlView.animate().x(exactMainControlViewPos[0] - 20).setDuration(300L).setListener(new Animator.AnimatorListener() {
                    public void onAnimationRepeat(Animator animation) {
                    }
                    public void onAnimationStart(Animator animation) {
                    }
                    public void onAnimationEnd(Animator animation) {
                        if (mMainControlView != null) {
                            mMainControlView.animate().x(exactMainControlViewPos[0] + 10).setDuration(150L).setListener(new Animator.AnimatorListener() {
                                public void onAnimationRepeat(Animator animation) {
                                }
                                public void onAnimationStart(Animator animation) {
                                }
                                public void onAnimationEnd(Animator animation) {
                                    if (mMainControlView != null) {
                                        mMainControlView.animate().x(exactMainControlViewPos[0]).setDuration(100L).setListener(new Animator.AnimatorListener() {
                                            public void onAnimationRepeat(Animator animation) {
                                            }
                                            public void onAnimationStart(Animator animation) {
                                            }
                                            public void onAnimationEnd(Animator animation) {
                                                if (mMainControlView != null) {
                                                    mMainControlView.clearAnimation();
                                                }
                                            }
                                            public void onAnimationCancel(Animator animation) {
                                                if (mMainControlView != null) {
                                                    mMainControlView.clearAnimation();
                                                }
                                            }
                                        });
                                    }
                                }
                                public void onAnimationCancel(Animator animation) {
                                    if (mMainControlView != null) {
                                        mMainControlView.clearAnimation();
                                    }
                                }
                            });
                        }
                    }
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        } else if (mMainControlView != null) {
            mMainControlView.animate().x(exactMainControlViewPos[0] + 15).setDuration(100L).setListener(new Animator.AnimatorListener() {
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationStart(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.animate().x(exactMainControlViewPos[0] - 8).setDuration(60L).setListener(new Animator.AnimatorListener() {
                            public void onAnimationRepeat(Animator animation) {
                            }
                            public void onAnimationStart(Animator animation) {
                            }
                            public void onAnimationEnd(Animator animation) {
                                if (mMainControlView != null) {
                                    mMainControlView.animate().x(exactMainControlViewPos[0]).setDuration(30L).setListener(new Animator.AnimatorListener() {
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                        public void onAnimationStart(Animator animation) {
                                        }
                                        public void onAnimationEnd(Animator animation) {
                                            if (mMainControlView != null) {
                                                mMainControlView.clearAnimation();
                                            }
                                        }
                                        public void onAnimationCancel(Animator animation) {
                                            if (mMainControlView != null) {
                                                mMainControlView.clearAnimation();
                                            }
                                        }
                                    });
                                }
                            }
                            public void onAnimationCancel(Animator animation) {
                                if (mMainControlView != null) {
                                    mMainControlView.clearAnimation();
                                }
                            }
                        });
                    }
                }
                public void onAnimationCancel(Animator animation) {
                    if (mMainControlView != null) {
                        mMainControlView.clearAnimation();
                    }
                }
            });
        }
    }

    private void startBluetoothSetting() {
        try {
            // Toggles the adapter directly; a device without Bluetooth gets a toast, and any
            // failure to switch is ignored.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.no_bluetooth, Toast.LENGTH_SHORT).show();
            } else if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            } else {
                bluetoothAdapter.enable();
            }
        } catch (Exception ignored) {
        }
    }

    private void startLocationSetting() {
        try {
            // Opens the location settings screen; failures are ignored.
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
        }
    }

    private void startWifiSetting() {
        try {
            // From API Q the system Wi-Fi panel opens; older versions switch the radio directly
            // through WifiManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                } else {
                    wifiManager.setWifiEnabled(true);
                }
            }
        } catch (Exception e) {
        }
    }

    private void stopRecordScreen() {
        try {
            Intent intent = new Intent(this, ScreenRecordService.class);
            // The stop command goes to ScreenRecordService as a start intent; from API O it must
            // be started as a foreground service.
            intent.putExtra("ulsan.korea.key.screen.record.COMMAND", ScreenRecordService.COMMAND_STOP_RECORD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // The stop receiver is dropped here because this path ends the recording itself.
            LocalBroadcastManager.getInstance(ControlService.this).unregisterReceiver(mStopActionReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /*************CAMERA LED**********************************/

    public void turnOffFlashLightApiBefore23() {
        // Stops and releases the Camera that turnOnFlashLightApiBefore23 opened; errors, such as a
        // camera never opened, are only printed.
        try {
            flashCamera.stopPreview();
            flashCamera.release();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public void turnOffFlashLightApiOver23() {
        CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first camera id in the list is the one whose torch is switched; an empty list
            // throws and the error is only printed.
            String mCameraId = mCameraManager.getCameraIdList()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, false);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void turnOnFlashLightApiBefore23() {
        try {
            // Opens the default camera and keeps its preview running in torch mode; the Camera
            // stays held until the torch is turned off.
            flashCamera = Camera.open();
            Camera.Parameters p = flashCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            flashCamera.setParameters(p);
            flashCamera.startPreview();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void turnOnFlashLightApiOver23() {
        CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Uses the same first camera id as turnOffFlashLightApiOver23.
            String mCameraId = mCameraManager.getCameraIdList()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, true);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    /*************CAMERA LED DONE**********************************/

    @Override
    public void onClick(View v) {
        // Each of the eight slot ids maps to the defaultApps entry at the same index; a slot is
        // shown only when its entry exists.
        switch (v.getId()) {
            case R.id.bottom_container_11:
                doActionClickBtn(defaultApps.get(0));
                break;
            case R.id.bottom_container_12:
                doActionClickBtn(defaultApps.get(1));
                break;
            case R.id.bottom_container_13:
                doActionClickBtn(defaultApps.get(2));
                break;
            case R.id.bottom_container_14:
                doActionClickBtn(defaultApps.get(3));
                break;
            case R.id.bottom_container_21:
                doActionClickBtn(defaultApps.get(4));
                break;
            case R.id.bottom_container_22:
                doActionClickBtn(defaultApps.get(5));
                break;
            case R.id.bottom_container_23:
                doActionClickBtn(defaultApps.get(6));
                break;
            case R.id.bottom_container_24:
                doActionClickBtn(defaultApps.get(7));
                break;
        }
    }

    /**
     * Gives the same window type as getFloatingLayoutType; used for the zero-size watcher window.
     */
    public int getLayoutFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    public void onCreate() {
        super.onCreate();
        // Enters the foreground before anything else is set up.
        createIncomingCallNotif(null);
        mContext = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowViewManager = new WindowViewManager(windowManager);
        // The home receiver is a normal registration for the system ACTION_CLOSE_SYSTEM_DIALOGS
        // broadcast; the music receiver is local to the app.
        registerReceiver(homeBtnClick, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ACTION_CHANGE_MUSIC_TITLE);
        mIntentFilter.addAction(ACTION_CHANGE_MUSIC_STATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mFromMusicService, mIntentFilter);
    }

    /**
     * Releases what the service holds: receivers, torch, recording, and the overlay windows, and
     * then leaves the foreground state.
     */
    public void onDestroy() {
        if (homeBtnClick != null) {
            unregisterReceiver(homeBtnClick);
        }
        if (mFromMusicService != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mFromMusicService);
        }
        // The torch is switched off so the camera is not left lit after the service ends.
        if (isFlashOn) {
            isFlashOn = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                turnOffFlashLightApiOver23();
            } else {
                turnOffFlashLightApiBefore23();
            }
        }
        if (isRecording) {
            isRecording = false;
            stopRecordScreen();
        }
        // Overlay windows are removed in order; on any failure the catch still leaves the
        // foreground state and stops the service.
        try {
            if (mControlCenterViewIsAdded) {
                mWindowViewManager.closeWindow(mFullControlCenterView);
                mControlCenterViewIsAdded = false;
            }
            if (mHandlerIsAdded) {
                mHandler.removeItSelf();
                mHandlerIsAdded = false;
            }
            if (mDummyView != null) {
                windowManager.removeView(mDummyView);
                mDummyView = null;
            }
            stopForeground(true);
            stopSelf();
        } catch (Exception ignored) {
            stopForeground(true);
            stopSelf();
        }
    }

    public void onHandlerTouchCallback(MotionEvent event) {
        // Every DOWN within 1000 ms of the previous DOWN blocks all handling for the next 1000 ms,
        // this DOWN included. With a DOWN at 0 ms and another at 600 ms, the second one and its
        // moves are ignored until 1600 ms. The very first DOWN compares against 0, so it always
        // passes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            if (((currentTime - actionDownTime) <= PERFORM_SAFE_HANDLE)) {
                isSafe2Handle = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isSafe2Handle = true;
                    }
                }, PERFORM_SAFE_HANDLE);
            }
            // Updated on every DOWN; the edge handlers measure their tap threshold from this time.
            actionDownTime = currentTime;
        }
        if (isSafe2Handle) {
            int location = touchRepository.getGestureLocation();
            // 0: handler on the right, 1: handler on the left, otherwise bottom
            if (location == 0) {
                handleTouchRight(event);
            } else if (location == 1) {
                handleTouchLeft(event);
            } else {
                handleTouchBottom(event);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is rebuilt on every command and the screen size refreshed before the
        // command runs.
        createIncomingCallNotif(null);
        getScreenSize();
        // A restart after the process was killed delivers a null intent under START_STICKY, so
        // there is no command to run.
        if (intent != null) {
            commandAction(intent);
        }
        return START_STICKY;
    }

    /**
     * Handles the first frame from the mirroring reader, converts it into a bitmap, saves it, and
     * then releases the projection and virtual display.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    if (image.getPlanes().length > 0) {
                        Image.Plane plane = image.getPlanes()[0];
                        int pixelStride = plane.getPixelStride();
                        int rowStride = plane.getRowStride();
                        // Rows can be padded past the visible width: width 1080, pixel stride 4
                        // and row stride 4352 give 32 bytes, that is 8 extra pixels, so the bitmap
                        // is 1088 wide and is cropped to the image crop rect below.
                        int rowPadding = rowStride - pixelStride * image.getWidth();
                        Bitmap bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(plane.getBuffer());
                        Rect rect = image.getCropRect();
                        Bitmap bmp = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                        // Closing the reader right after the first frame means no further frames
                        // are delivered.
                        reader.close();
                        // saveImage runs on the listener's thread; the cleanup and toast are
                        // posted to the handler of that same thread.
                        mCaptureHandler = new Handler();
                        final boolean saved = saveImage(bmp);
                        mCaptureHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mVirtualDisplay != null) {
                                    mVirtualDisplay.setSurface(null);
                                    mVirtualDisplay.release();
                                    mVirtualDisplay = null;
                                }
                                if (mMediaProjection != null) {
                                    mMediaProjection.stop();
                                    mMediaProjection = null;
                                }
                                Toast.makeText(ControlService.this, getText(saved ? R.string.screenshot_ok : R.string.record_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // A failure reports finish.capture without a path, like a failed save.
                Intent intent = new Intent();
                intent.setAction("com.drarovex.koreatech.controlcenter.finish.capture");
                sendBroadcast(intent);
            } finally {
                if (image != null) {
                    image.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        }
    };

    /**
     * Adds an invisible zero-size overlay at the top left, once; onDestroy removes it. Its only
     * job is to get layout callbacks and report its own screen position, which decides whether
     * the handle is shown.
     */
    private void attachDummyView() {
        if (mDummyView != null) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dummyView = inflater.inflate(R.layout.dummy_view, null);
        WindowManager.LayoutParams LayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutFlag(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Short-edge cutout mode lets the watcher sit at the very top of the screen beside a
        // notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Zero size keeps the watcher invisible and out of the way of touches.
        LayoutParams.width = 0;
        LayoutParams.height = 0;
        LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(dummyView, LayoutParams);
        mDummyView = dummyView;
        ViewTreeObserver vto = dummyView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs on every layout of the watcher, for example when system bars appear or
                // vanish. With the setting on, a top position of 0 in landscape hides the handle
                // and any other case shows it; with the setting off, the handle is left as it is.
                boolean needHide = getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues",
                        MODE_PRIVATE).getBoolean("com.drarovex.androidtools.controlcenter.hide.full.enable", true);
                if (needHide) {
                    int[] location = new int[2];
                    dummyView.getLocationOnScreen(location);
                    if (mHandler != null && location[1] == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mHandler.hideContainerView();
                    } else if (mHandler != null) {
                        mHandler.showContainerView();
                    }
                }
            }
        });
    }

    /**
     * Marks the panel as shown and hides the handle before adding the window. A failed addView
     * clears the flag and shows the handle again.
     */
    private void addFullControlView() {
        mControlCenterViewIsAdded = true;
        mHandler.hideContainerView();
        // A full-screen translucent overlay; FLAG_LAYOUT_NO_LIMITS lets the window extend past the
        // screen edges, and it is focusable so the back key reaches the panel.
        android.view.WindowManager.LayoutParams layoutParams =
                new android.view.WindowManager.LayoutParams(
                        android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        getFloatingLayoutType(),
                        android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        try {
            windowManager.addView(mFullControlCenterView, layoutParams);
        } catch (Exception exception) {
            mControlCenterViewIsAdded = false;
            mHandler.showContainerView();
        }
    }

    /**
     * Filled by readDefaultAppsFromGson on every panel build. Index i belongs to button slot i.
     */
    private List<AppItem> defaultApps = new ArrayList<>();

    /*******MEDIA PROJECT VARS***********/
    private ImageReader mImageReader;
    /**
     * Mirrors the default display into mImageReader; released after the first frame.
     */
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionManager mProjectionManager;
    /**
     * Handler created for each captured frame to post the cleanup.
     */
    private Handler mCaptureHandler;
    /**********************************/

    /*******SCREEN RECORD SERVICE***********/
    private ImageView imRecord;
    /**
     * Registered when a recording starts from the panel; on ACTION_STOP it clears the recording
     * flag, resets the record tile and unregisters itself.
     */
    private BroadcastReceiver mStopActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP.equals(intent.getAction())) {
                isRecording = false;
                setUpRecordBtnView();
                try {
                    LocalBroadcastManager.getInstance(ControlService.this).unregisterReceiver(mStopActionReceiver);
                } catch (Exception ignored) {
                }
            }
        }
    };
    /**********************************/

    private boolean isMainViewDrawed;

    /**
     * Screen position [x, y] of the panel at rest, used as the target of every bounce; it keeps
     * the last recorded value after the panel is removed.
     */
    private int[] exactMainControlViewPos = new int[2];

    private ImageView imFlash;
    private View viewFlash;

    /**
     * DOWN times of the slider holds; the time since DOWN is compared with LONG_TOUCH_THRES on
     * each MOVE.
     */
    private long volumeLongTouch = 0;
    private long brightnessLongTouch = 0;
    /**
     * DOWN time of a Wi-Fi or Bluetooth tap; 0 means the hold already opened settings and the
     * release must do nothing.
     */
    long wifiTouchDownTime = 0;
    long bluetoothTouchDownTime = 0;
    /**
     * Time of the last DOWN seen on the handle.
     */
    private long actionDownTime = 0;
    /**
     * A release less than 50 ms after the DOWN counts as a tap and does not open the panel.
     */
    private final long PERFORM_CLICK_TIME = 50L;
    /**
     * True until the first MOVE of a drag builds the panel; reset on every UP and CANCEL.
     */
    private boolean firstMove = true;
    /**
     * False during the 1000 ms block that follows a DOWN arriving too soon after the previous one.
     */
    private boolean isSafe2Handle = true;
    private final long PERFORM_SAFE_HANDLE = 1000L;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private HomeWatcherReceiver homeBtnClick = new HomeWatcherReceiver();

    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";


        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The close-system-dialogs broadcast carries a reason extra; only the home key reason
            // closes the panel, and other reasons leave it open.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    hideFullControlView();
                }
            }
        }
    }
}
