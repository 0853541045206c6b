/*
 * Takes one screenshot through the MediaProjection API, shows a shrinking preview of it, then
 * closes itself. onCreate asks the user for capture consent. On API 28 and below, onActivityResult
 * builds an ImageReader-backed VirtualDisplay here, turns the first frame into a cropped bitmap,
 * animates it, writes it as a PNG on a worker thread and then releases the display and projection.
 * On newer releases the capture is handed to ControlService, and CaptureFinishReceiver waits for
 * its broadcast with the saved file path to show the same preview. Each success path ends with
 * finish(), and onPause/onResume report foreground state to ControlCenterApplication.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drarovex.koreatech.tools.controlcenter.ControlCenterApplication;
import com.drarovex.koreatech.tools.controlcenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * All capture state lives in instance fields: onCreate and onActivityResult fill them, and the
 * capture callbacks clear them. One instance handles one capture request.
 */
public class TakeScreenShotActivity extends Activity {
    /**
     * Action that CaptureFinishReceiver is registered for. The broadcast must carry the saved
     * screenshot path in the CapturedFileUrl extra.
     */
    public static final String BROADCAST_ACTION_FINISH_CAPTURE = "com.drarovex.koreatech.controlcenter.finish.capture";
    /**
     * Passed as maxImages to ImageReader.newInstance. It is the most frames the reader lets the
     * app hold acquired at one time.
     */
    public static final int MAX_IMAGE_BUFFER = 10;

    /**
     * Folder directly under the external storage root where saveImage writes its PNG files.
     */
    public static final String MAGIC_CONTROLLER_FOLDER = "MagiController ScreenShots";

    /**
     * Request code that ties the consent dialog's result to the branch in onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;

    private MediaProjectionManager mProjectionManager;
    /**
     * Created in attachImageCaptureOverlay and closed once the first frame has been handled.
     */
    private ImageReader mImageReader;

    ImageView previewImage;
    /**
     * Non-null only from attachImageCaptureOverlay until the main-thread release after saving.
     * OrientationChangedListener checks it as a gate.
     */
    VirtualDisplay mVirtualDisplay;
    MediaProjection mMediaProjection = null;

    /**
     * Created only on the API 29+ path, so onDestroy must null-check it before unregistering.
     */
    private CaptureFinishReceiver mFinishCaptureReceiver;
    private OrientationChangedListener mOrientationChangedListener;

    /**
     * Assigned inside the animation-end callback, which runs on the main thread, so the worker
     * thread can post its result back there.
     */
    Handler mHandler;


    /**
     * Tracks the display rotation only while a virtual display exists, and stores a value only
     * when it differs from the last one stored.
     */
    private class OrientationChangedListener extends OrientationEventListener {
        /**
         * -1 never matches a Surface.ROTATION_* value (0 to 3), so the first reading taken with a
         * virtual display present is always stored.
         */
        int lastRotation = -1;

        OrientationChangedListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Uses the display's rotation in quarter turns, not the sensor angle in degrees that
            // arrives in orientation.
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();

            if(mVirtualDisplay == null) return;
            else if(lastRotation == rotation) return;
            else {
                lastRotation = rotation;
            }
        }
    }


    /**
     * Completion path for API 29+, where ControlService has already written the file: shows it,
     * then finishes the activity.
     */
    class CaptureFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                if(intent.getAction().equals(BROADCAST_ACTION_FINISH_CAPTURE)) {
                    try {
                        final String capturedFileUrl = intent.getStringExtra("CapturedFileUrl");

                        // If the CapturedFileUrl extra is missing, new File(null) throws
                        // NullPointerException. The catch below swallows it, and the finally block
                        // still closes the activity.
                        Bitmap bitmap = BitmapFactory.decodeFile(new File(capturedFileUrl).getAbsolutePath());
                        previewImage.setVisibility(View.VISIBLE);
                        previewImage.setImageBitmap(bitmap);

                        ObjectAnimator scaleDownScaleX, scaleDownScaleY;
                        scaleDownScaleX = ObjectAnimator.ofFloat(previewImage, "scaleX", 0.6f);
                        scaleDownScaleY = ObjectAnimator.ofFloat(previewImage, "scaleY", 0.6f);
                        scaleDownScaleX.setDuration(200);
                        scaleDownScaleY.setDuration(200);

                        AnimatorSet scaleDown1 = new AnimatorSet();
                        scaleDown1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Animator callbacks run on the thread that started the set, which
                                // is the receiver's main thread. So this Handler runs its code
                                // there 300 ms after the 200 ms shrink.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // On API 30 and above, the file named in the broadcast
                                            // is deleted once it has been previewed. A failed
                                            // delete is ignored, and finish() still runs.
                                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                                try {
                                                    File shotFile = new File(capturedFileUrl);
                                                    shotFile.delete();
                                                } catch (Exception delFileException) {

                                                }
                                            }
                                            TakeScreenShotActivity.this.finish();
                                        } catch (Exception e) {

                                        }
                                    }
                                }, 300);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        scaleDown1.play(scaleDownScaleX).with(scaleDownScaleY);
                        scaleDown1.start();
                    } catch (Exception e) {

                    } finally {
                        // Scheduled whether or not decoding or the animation threw. It fires 300
                        // ms after onReceive, independent of the animation chain.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TakeScreenShotActivity.this.finish();
                                } catch (Exception e) {

                                }
                            }
                        }, 300);
                    }
                }
            }
        }
    }

    /**
     * Requires mMediaProjection to be set first; with null it returns without doing anything. Real
     * metrics include the system bars, so the reader and virtual display match the full physical
     * screen.
     */
    private void attachImageCaptureOverlay() {
        try {
            if (mMediaProjection == null) {
                return;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // Example: on a 1080x2340 display the reader yields 1080x2340 RGBA frames, holding up
            // to 10 at once.
            mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, MAX_IMAGE_BUFFER);
            // AUTO_MIRROR copies the default display's content into the reader's surface, so each
            // frame the reader receives is a screen image.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    "ScreenCaptureTest",
                    metrics.widthPixels,
                    metrics.heightPixels,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(),
                    null,
                    null
            );

            // A null handler delivers callbacks on the calling thread's looper. The caller runs in
            // a main-thread Handler runnable, so frames arrive on the main thread.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
        } catch (Exception e) {

        }
    }

    /**
     * Returns true when the folder already exists or mkdir creates it. mkdir makes one level only,
     * so a missing or unwritable parent gives false. Any exception also gives false.
     */
    private boolean createMagiControllerFolder() {
        File magicControllerFolder = new File(Environment.getExternalStorageDirectory() + File.separator + MAGIC_CONTROLLER_FOLDER);

        if(!magicControllerFolder.exists()) {
            boolean resultMakeFolder;
            try {
                resultMakeFolder = magicControllerFolder.mkdir();
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
            if(resultMakeFolder) {
                return true;
            }
            else {
                return false;
            }

        }
        else {
            return true;
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED lets the receiver accept only broadcasts sent from inside this app.
     */
    private void registerFinishCaptureReceiver() {
        IntentFilter finishCaptureIntentFilter = new IntentFilter();
        finishCaptureIntentFilter.addAction(BROADCAST_ACTION_FINISH_CAPTURE);
        ContextCompat.registerReceiver(this, mFinishCaptureReceiver, finishCaptureIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Handles the first frame the mirror delivers: crops it, previews it, saves it, then tears
     * down the capture.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader imageReader) {
            Image image = null;
            Bitmap bitmap = null;
            Bitmap cropArea = null;
            try {
                // Drops any older queued frames and returns the newest, or null if none is ready;
                // null skips all the work.
                image = imageReader.acquireLatestImage();

                if (image != null) {

                    Image.Plane[] planes = image.getPlanes();
                    if (planes.length > 0) {
                        final Image.Plane plane = planes[0];
                        ByteBuffer buffer = plane.getBuffer();
                        int pixelStride = plane.getPixelStride();
                        int rowStride = plane.getRowStride();
                        // Rows can be wider than the image. Example: width 1080, pixelStride 4,
                        // rowStride 4352 gives rowPadding 4352 - 4320 = 32 bytes, so the bitmap
                        // below is 1080 + 32/4 = 1088 pixels wide.
                        int rowPadding = rowStride - pixelStride * image.getWidth();

                        // create bitmap
                        bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                        // Copies the whole plane, padding included, into the widened bitmap. That
                        // is why its width had to absorb rowPadding / pixelStride extra pixels.
                        bitmap.copyPixelsFromBuffer(buffer);

                        Rect screenshotRect = image.getCropRect();
                        // Cutting the image's crop rect out of the padded bitmap drops the extra
                        // columns, leaving exactly the screen area.
                        cropArea = Bitmap.createBitmap(bitmap, screenshotRect.left, screenshotRect.top, screenshotRect.width(), screenshotRect.height());
                        final Bitmap selectedScreenShot = cropArea;
                        previewImage.setVisibility(View.VISIBLE);
                        previewImage.setImageBitmap(cropArea);

                        ObjectAnimator scaleDownScaleX, scaleDownScaleY;
                        scaleDownScaleX = ObjectAnimator.ofFloat(previewImage, "scaleX", 0.6f);
                        scaleDownScaleY = ObjectAnimator.ofFloat(previewImage, "scaleY", 0.6f);
                        scaleDownScaleX.setDuration(200);
                        scaleDownScaleY.setDuration(200);

                        // Kept final so the animation callback can close it later.
                        final Image capturedImage = image;

                        AnimatorSet scaleDown1 = new AnimatorSet();
                        scaleDown1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Both objects are also closed in the finally block below, which
                                // runs first.
                                imageReader.close();
                                capturedImage.close();

                                // The preview is hidden 800 ms after the shrink ends, while saving
                                // goes on in parallel.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        previewImage.setVisibility(View.GONE);
                                    }
                                }, 800);

                                mHandler = new Handler();
                                // PNG encoding and file I/O run on a separate thread. Only the
                                // result flag comes back, through mHandler, to the main thread.
                                Thread backThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final boolean saved = saveImage(selectedScreenShot);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Teardown order: detach the surface, release the
                                                // virtual display, then stop the projection.
                                                // Clearing both fields makes later checks treat
                                                // capture as over.
                                                if (mVirtualDisplay != null) {
                                                    mVirtualDisplay.setSurface(null);
                                                    mVirtualDisplay.release();
                                                    mVirtualDisplay = null;
                                                }
                                                if (mMediaProjection != null) {
                                                    mMediaProjection.stop();
                                                    mMediaProjection = null;
                                                }
                                                // The saved flag picks the success or error message.
                                                // The activity finishes either way.
                                                Toast.makeText(TakeScreenShotActivity.this, TakeScreenShotActivity.this.getText(saved ? R.string.screenshot_ok : R.string.record_error), Toast.LENGTH_SHORT).show();
                                                TakeScreenShotActivity.this.finish();
                                            }
                                        });
                                    }
                                });
                                backThread.start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        scaleDown1.play(scaleDownScaleX).with(scaleDownScaleY);
                        scaleDown1.start();
                    }
                }
            } catch (Exception e) {

            } finally {
                // Runs right after the animation starts, not after it ends. Closing the reader
                // here stops further frames, and the preview and save work on bitmaps already
                // copied out of the buffer.
                if(image != null) {
                    image.close();
                }
                if(imageReader != null) {
                    imageReader.close();
                }
            }
        }
    };


    /**
     * Returns true once the PNG is written and handed to the media scanner.
     */
    final boolean saveImage(Bitmap retrieveBitmap) {
        try {
            // Stops with false if the folder cannot be made. Otherwise it writes the file,
            // notifies the media scanner and returns true. Any exception along the way also
            // returns false.
            boolean isExistMagiControllerFolderFlag = createMagiControllerFolder();

            if(isExistMagiControllerFolderFlag) {
                Date nowTime = new Date();
                DateFormat.format("yyyy-MM-dd_hh:mm:ss", nowTime);

                // The file name ends with nowTime's default string form followed by .png.
                String savedFileUrl = Environment.getExternalStorageDirectory().toString() + File.separator + MAGIC_CONTROLLER_FOLDER + File.separator + "MagiController_SRC"
                        + nowTime + ".png";
                File savedFile = new File(savedFileUrl);
                FileOutputStream fout = new FileOutputStream(savedFile);

                // PNG is lossless, so Android ignores the quality argument of 100 for this format.
                retrieveBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();

                File updateFile = new File(savedFileUrl);
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(updateFile)));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // getUriForFile throws if that authority is not configured for this path. The
                    // catch then returns false, even though the PNG is already on disk.
                    Uri saveUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", updateFile);
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri));
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only results from the consent dialog started in onCreate are handled here.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode != RESULT_OK) {
                // Consent was refused or cancelled: shows the permission message and finishes
                // without capturing.
                mMediaProjection = null;
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(null);
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
                Toast.makeText(this, getText(R.string.no_record_permission), Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                // API 28 and below capture inside this activity, waiting 500 ms before getting the
                // projection and attaching the reader.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                            attachImageCaptureOverlay();
                        }
                    }, 500);
                }
                else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // The receiver is registered before the service starts, so the finish
                    // broadcast cannot arrive while nothing is listening.
                    mFinishCaptureReceiver = new CaptureFinishReceiver();
                    registerFinishCaptureReceiver();
                    Intent captureIntent = new Intent(this, ControlService.class);
                    // Passes the command, the consent Intent and the result code, so
                    // ControlService can build its own MediaProjection from them.
                    captureIntent.putExtra("ulsan.korea.key.COMMAND", ControlService.COMMAND_CAPTURE_SCR);
                    captureIntent.putExtra("com.drarovex.koreatech.controlservice.media.data.bundle", data);
                    captureIntent.putExtra("com.drarovex.koreatech.controlservice.media.result.bundle", resultCode);
                    // From API 26 a service started in the background must be started as a
                    // foreground service.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(captureIntent);
                    }
                    else {
                        startService(captureIntent);
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window draw under the status bar, full screen and beyond screen limits, so the
        // preview can cover the whole display.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Window wind = this.getWindow();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the window may also extend into a display cutout on the short edges.
            wind.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_take_screen_shot);

        previewImage = findViewById(R.id.previewImage);

        mOrientationChangedListener = new TakeScreenShotActivity.OrientationChangedListener(this);
        // Enabled for the activity's lifetime; onDestroy disables it.
        mOrientationChangedListener.enable();

        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            // Opens the system consent dialog, whose answer arrives in onActivityResult. If
            // launching fails, an error toast is shown and the activity finishes.
            startActivityForResult(
                    mProjectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        } catch(Exception e) {
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        if(mFinishCaptureReceiver != null) {
            // Unregisters only when the API 29+ path actually registered the receiver.
            unregisterReceiver(mFinishCaptureReceiver);
        }
        mOrientationChangedListener.disable();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ControlCenterApplication 클래스에 현재 포그라운드 액티비티가 Paused / Resumed
        ControlCenterApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ControlCenterApplication 클래스에 현재 포그라운드 액티비티가 Paused / Resumed
        ControlCenterApplication.activityResumed();
    }

}
