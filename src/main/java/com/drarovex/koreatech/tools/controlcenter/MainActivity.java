/*
 * Builds the launcher screen in onCreate. It first asks for the overlay and phone-state
 * permissions without waiting for the answers. It then wires every button to one of four things: a
 * command for the control service, a write to the private preferences file, a command for the
 * charging service, or the opening of a settings screen. The handle's size, transparency and color
 * are read from TouchRepositoryImpl when the screen opens, and are written back only when the
 * apply button is pressed, which is followed by a refresh command. onResume and onPause report the
 * screen's visibility to ControlCenterApplication.
 */
package com.drarovex.koreatech.tools.controlcenter;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.drarovex.koreatech.tools.controlcenter.charge.ChargingCommandFactory;
import com.drarovex.koreatech.tools.controlcenter.charge.ChargingService;
import com.drarovex.koreatech.tools.controlcenter.controlservice.ControlService;
import com.drarovex.koreatech.tools.controlcenter.controlservice.FilterCommandFactory;
import com.drarovex.koreatech.tools.controlcenter.controlsettings.CustomizedControlActivity;
import com.drarovex.koreatech.tools.controlcenter.controlsettings.MusicAppChoosenActivity;
import com.drarovex.koreatech.tools.controlcenter.customviews.TouchRepositoryImpl;
import com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordSettingActivity;

/**
 * Launcher screen: starts the control center, styles its handle, holds the switches that the
 * panel reads, starts and stops the charging service and opens the settings screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The switches and the background settings all live in this private file.
     */
    private static final String PREFS = "com.drarovex.androidtools.colorfulphonecall.defaultvalues";
    /**
     * Each stored key is this prefix plus a short suffix, e.g. KEY + "turn.on" for the on switch.
     */
    private static final String KEY = "com.drarovex.androidtools.controlcenter.";

    /**
     * Gives the handle values shown when the screen opens, and takes the values written by the
     * apply button.
     */
    private final TouchRepositoryImpl touchRepository = new TouchRepositoryImpl();
    private FilterCommandFactory commandFactory;
    private ChargingCommandFactory chargingCommandFactory;
    /**
     * Assigned in onCreate before bindSwitch and the background button use it.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        commandFactory = new FilterCommandFactory(this);
        chargingCommandFactory = new ChargingCommandFactory(this);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // The overlay permission can only be granted on the system settings page. No result is
        // awaited, so the buttons are wired either way.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        // Request code 0 is not handled anywhere in this activity, so the answer is not acted on
        // here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }

        // Every handle button goes through sendCommand and so starts the control service in the
        // foreground.
        onClick(R.id.btnStart, v -> sendCommand(ControlService.COMMAND_ADD_VIEW));
        onClick(R.id.btnLeft, v -> sendCommand(ControlService.COMMAND_CHANGE_HANDLER_POS_LEFT));
        onClick(R.id.btnRight, v -> sendCommand(ControlService.COMMAND_CHANGE_HANDLER_POS_RIGHT));
        onClick(R.id.btnBottom, v -> sendCommand(ControlService.COMMAND_CHANGE_HANDLER_POS_BOTTOM));

        final SeekBar width = findViewById(R.id.sbWidth);
        final SeekBar height = findViewById(R.id.sbHeight);
        final SeekBar transparency = findViewById(R.id.sbTransparency);
        final EditText color = findViewById(R.id.etColor);
        width.setProgress(touchRepository.getGestureWidth());
        height.setProgress(touchRepository.getGestureHeight());
        transparency.setProgress(touchRepository.getGestureTransparent());
        // Masking with 0xFFFFFF drops the alpha byte so the field shows six hex digits, e.g.
        // 0xFF3366CC becomes "#3366CC".
        color.setText(String.format("#%06X", touchRepository.getGestureColor() & 0xFFFFFF));
        // The values are stored one by one. A bad color string keeps the old color, but the size
        // and transparency are still saved and the refresh is still sent.
        onClick(R.id.btnApplyHandle, v -> {
            touchRepository.setGestureWidth(width.getProgress());
            touchRepository.setGestureHeight(height.getProgress());
            touchRepository.setGestureTransparent(transparency.getProgress());
            try {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few color names; anything
                // else throws IllegalArgumentException.
                touchRepository.setGestureColor(Color.parseColor(color.getText().toString().trim()));
            } catch (IllegalArgumentException e) {
                color.setError(getText(R.string.main_color));
            }
            sendCommand(ControlService.COMMAND_REFRESH_HANDLER);
        });

        // Each switch shows as checked while its key has never been written.
        bindSwitch(R.id.cbTurnOn, "turn.on");
        bindSwitch(R.id.cbVibration, "vibration.enable");
        bindSwitch(R.id.cbHideFull, "hide.full.enable");

        final Spinner background = findViewById(R.id.spBackground);
        final EditText link = findViewById(R.id.etBgLink);
        // Position 0 and an empty link are the defaults.
        background.setSelection(prefs.getInt(KEY + "control.bg", 0));
        link.setText(prefs.getString(KEY + "control.bg.link", ""));
        // The selection and the link are saved together, only on this button. Changing the spinner
        // alone stores nothing.
        onClick(R.id.btnSaveBackground, v -> prefs.edit()
                .putInt(KEY + "control.bg", background.getSelectedItemPosition())
                .putString(KEY + "control.bg.link", link.getText().toString().trim())
                .apply());

        // Start uses startForegroundService, while stop on the next line is sent with plain
        // startService.
        onClick(R.id.btnChargingStart, v -> ContextCompat.startForegroundService(this,
                chargingCommandFactory.createCommand(ChargingService.CHARGE_SERVICE_COMMAND_START)));
        onClick(R.id.btnChargingStop, v -> startService(
                chargingCommandFactory.createCommand(ChargingService.CHARGE_SERVICE_COMMAND_STOP)));

        onClick(R.id.btnCustomize, v -> open(CustomizedControlActivity.class));
        onClick(R.id.btnMusicApp, v -> open(MusicAppChoosenActivity.class));
        onClick(R.id.btnRecordSettings, v -> open(ScreenRecordSettingActivity.class));
    }

    /**
     * The id must exist in activity_main. Otherwise findViewById returns null and
     * setOnClickListener throws.
     */
    private void onClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    private void sendCommand(int command) {
        // Each call starts the control service with a fresh intent carrying one command int, built
        // by FilterCommandFactory.
        ContextCompat.startForegroundService(this, commandFactory.createCommand(command));
    }

    private void bindSwitch(int id, final String key) {
        CheckBox box = findViewById(id);
        // The stored value is set before the listener is attached, so this first setChecked writes
        // nothing back.
        box.setChecked(prefs.getBoolean(KEY + key, true));
        // Each change is saved at once with apply, which writes to disk asynchronously.
        box.setOnCheckedChangeListener((CompoundButton b, boolean checked) ->
                prefs.edit().putBoolean(KEY + key, checked).apply());
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the process-wide visibility flag.
        ControlCenterApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag; a following onResume of another screen can set it again.
        ControlCenterApplication.activityPaused();
    }
}
