/*
 * Runs a chain of steps from onCreate. It collects the missing permissions and requests them, or
 * goes straight to the capture consent screen. Once consent is given, it starts
 * ScreenRecordService with the start command, the result code and the consent intent. Each failure
 * goes through refuse: a denied permission, an exception while asking for consent, or a cancelled
 * or empty consent. refuse shows a toast, broadcasts ACTION_STOP and finishes. The activity sets
 * no layout and finishes at the end of every path.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.controlservice.ControlService;

import java.util.ArrayList;
import java.util.List;

/**
 * Invisible step between the record button and ScreenRecordService: it asks for the permissions
 * the service checks and for screen-capture consent, hands the consent to the service and
 * finishes. A refusal resets the record button through the local ACTION_STOP broadcast.
 */
public class ScreenRecordDummyActivity extends Activity {
    /**
     * Each result handler ignores the other's code, so the two asynchronous answers are kept
     * apart.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        // The same permissions as ScreenRecordService.hasPermissions: audio only when it is used.
        if (getSharedPreferences(ScreenRecordService.DEFAULT_PREF_RECORD_SCREEN, MODE_PRIVATE)
                .getBoolean(ScreenRecordService.PRE_KEY_IS_AUDIO_USED, true)
                && ContextCompat.checkSelfPermission(this, RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(WRITE_EXTERNAL_STORAGE);
        }
        // Nothing is missing, e.g. audio is off and storage is granted, so the permission step is
        // skipped.
        if (missing.isEmpty()) {
            requestCapture();
        } else {
            // Only the missing permissions are asked for.
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    private void requestCapture() {
        try {
            // A null manager, or an exception from the consent intent, lands in the catch and
            // refuses.
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            refuse();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Any single denial refuses. An empty result array passes the loop and goes on to capture.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                refuse();
                return;
            }
        }
        requestCapture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        // A cancelled consent screen gives RESULT_CANCELED, and possibly no data.
        if (resultCode != RESULT_OK || data == null) {
            refuse();
            return;
        }
        // The result code and the consent intent are the two values
        // MediaProjectionManager.getMediaProjection takes.
        Intent intent = new Intent(this, ScreenRecordService.class);
        intent.putExtra(ScreenRecordService.BUNDLE_KEY_COMMAND, ScreenRecordService.COMMAND_START_RECORD);
        intent.putExtra(ScreenRecordService.BUNDLE_KEY_REQ_RESULT, resultCode);
        intent.putExtra(Intent.EXTRA_INTENT, data);
        // startForegroundService exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // The activity's work ends once the service is asked to start.
        finish();
    }

    private void refuse() {
        Toast.makeText(this, getText(R.string.no_record_permission), Toast.LENGTH_SHORT).show();
        // Only receivers registered with LocalBroadcastManager in this process get this; it is
        // what resets the record button.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ControlService.ACTION_STOP));
        finish();
    }
}
