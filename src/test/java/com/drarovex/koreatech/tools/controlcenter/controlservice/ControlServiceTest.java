/*
 * Drives the overlay service under Robolectric the way the phone would: each test starts it with
 * commands from FilterCommandFactory, then feeds touches, key events, broadcasts and clicks to the
 * attached handle and panel windows and checks settings, audio, bluetooth, started activities and
 * view state. command() builds the ServiceController on its first call and reuses it afterwards,
 * so a test that needs a fresh service must destroy it and null the field itself. openPanel and
 * assertClosed bracket most tests. Tests sleep for over a second between openings because the
 * handle ignores a press that comes within a second of the previous one.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idleFor;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.tap;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.touch;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;
import com.drarovex.koreatech.tools.controlcenter.customviews.TouchRepositoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The overlay: handle, panel and its tiles, driven as the phone drives them. */
@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
    /**
     * Shared-preferences file the service reads its options from; tests commit values here before
     * the service builds the views that use them.
     */
    static final String PREFS = "com.drarovex.androidtools.colorfulphonecall.defaultvalues";
    /**
     * Prefix joined with a suffix to form each option key, as in KEY + "turn.on" or KEY +
     * "control.bg".
     */
    static final String KEY = "com.drarovex.androidtools.controlcenter.";

    Application app;
    /**
     * Created by the first command() call and destroyed in tearDown; a test that wants a new
     * service destroys it and sets it back to null.
     */
    ServiceController<ControlService> controller;
    /**
     * Incremented before every startCommand, so the starts get ids 1, 2, 3 and so on.
     */
    int startId;

    @Before
    public void setUp() {
        // Runs before each test so that every test starts from the local-broadcast state
        // TestSupport resets.
        TestSupport.resetLocalBroadcasts();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // May be null because some tests never start the service, or destroy it and clear the
        // field themselves.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Sends one command to the service. The first call creates the service with the intent, and
     * later calls only swap the intent on the existing controller. Either way the service then
     * gets onStartCommand.
     */
    void command(int command) {
        Intent intent = new FilterCommandFactory(app).createCommand(command);
        if (controller == null) {
            controller = Robolectric.buildService(ControlService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        // Flags are 0, and the id comes from the shared counter, so repeated commands never reuse
        // an id.
        controller.startCommand(0, ++startId);
        // Runs the work the service posted to the main looper, so the caller's assertions see its
        // result.
        idle();
    }

    /** ADD_VIEW, then a drag from the handle towards the middle of the screen. */
    View openPanel() throws InterruptedException {
        command(ControlService.COMMAND_ADD_VIEW);
        View handle = window(R.id.actualView);
        // The screen width comes from a static that the service fills, so the gesture coordinates
        // follow the emulated display.
        float x = ControlService.sScreenWidth;
        touch(handle, MotionEvent.ACTION_DOWN, x - 5, 500);
        touch(handle, MotionEvent.ACTION_MOVE, x - 40, 500);
        // Lets the looper handle the first short move before the long move is sent.
        idle();
        touch(handle, MotionEvent.ACTION_MOVE, x / 2, 500);
        Thread.sleep(80);
        touch(handle, MotionEvent.ACTION_UP, x / 2, 500);
        // One second of looper time gives the panel's opening enough time to attach its window.
        idleFor(1000);
        View panel = window(R.id.root_view);
        assertNotNull("panel window attached", panel);
        assertEquals(View.INVISIBLE, handle.getVisibility());
        return panel;
    }

    /**
     * Mirror of openPanel: after a second of looper time, the panel window must be detached and
     * the handle visible again.
     */
    void assertClosed() {
        idleFor(1000);
        assertNull("panel window removed", window(R.id.root_view));
        assertEquals(View.VISIBLE, window(R.id.actualView).getVisibility());
    }

    /**
     * Pops the next entry from the shadow's queue of started activities. Each call consumes one
     * entry, so a second call returns null when only one activity was started, which is what the
     * long-hold test relies on.
     */
    static String startedAction() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getAction();
    }

    @Test
    public void addViewAttachesTheHandleOnlyWhenTurnedOn() {
        assertNull("no intent for a negative command", new FilterCommandFactory(app).createCommand(-1));
        // The service is built directly here, not through command(), because this intent carries
        // no command.
        controller = Robolectric.buildService(ControlService.class, new Intent(app, ControlService.class)).create();
        controller.startCommand(0, ++startId);
        assertNull("an intent without a command does nothing", window(R.id.actualView));

        command(ControlService.COMMAND_ADD_VIEW);
        assertNotNull(window(R.id.actualView));
        controller.destroy();
        assertNull("removed with the service", window(R.id.actualView));

        // commit() writes synchronously, so the next service already reads the option as false.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY + "turn.on", false).commit();
        // Clearing the controller makes command() build a new service that reads the new option.
        controller = null;
        command(ControlService.COMMAND_ADD_VIEW);
        assertNull(window(R.id.actualView));
    }

    /**
     * Each row holds a command, the side index it must store, and the gravity bit the handle
     * window must carry. For example, LEFT stores 1 and adds Gravity.LEFT.
     */
    @Test
    public void sideCommandsMoveTheHandleAndStoreTheSide() {
        command(ControlService.COMMAND_ADD_VIEW);
        // A separate repository instance reads the side back, so the service must have stored the
        // side and not merely held it.
        TouchRepositoryImpl repository = new TouchRepositoryImpl();
        int[][] cases = {
                {ControlService.COMMAND_CHANGE_HANDLER_POS_LEFT, 1, Gravity.LEFT},
                {ControlService.COMMAND_CHANGE_HANDLER_POS_BOTTOM, 2, Gravity.BOTTOM},
                {ControlService.COMMAND_CHANGE_HANDLER_POS_RIGHT, 0, Gravity.RIGHT},
        };
        for (int[] c : cases) {
            command(c[0]);
            assertEquals(c[1], repository.getGestureLocation());
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) window(R.id.actualView).getLayoutParams();
            // Masking with the expected bit ignores any other gravity bits the window carries.
            assertEquals(c[2], params.gravity & c[2]);
        }
    }

    @Test
    public void refreshRedrawsTheHandleWithItsNewStyle() {
        command(ControlService.COMMAND_ADD_VIEW);
        TouchRepositoryImpl repository = new TouchRepositoryImpl();
        repository.setGestureWidth(20);
        repository.setGestureHeight(300);
        repository.setGestureColor(0xFFFF0000);
        repository.setGestureTransparent(50);
        command(ControlService.COMMAND_REFRESH_HANDLER);

        View handle = window(R.id.actualView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) handle.getLayoutParams();
        assertEquals(60, params.width);
        assertEquals(300, params.height);
        View bar = handle.findViewById(R.id.actualView);
        assertEquals(0.5f, bar.getAlpha(), 0.001f);
        // The bar's background must be a GradientDrawable that is filled with the stored color.
        assertEquals(0xFFFF0000, ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void tapOnTheBackgroundClosesThePanel() throws InterruptedException {
        View panel = openPanel();
        ImageView wallpaper = panel.findViewById(R.id.iv_wallpaper);
        // This resolves to this class's assertSame(int, ImageView), which compares drawable
        // constant states rather than drawable objects.
        assertSame(R.drawable.wallpaper, wallpaper);
        assertEquals("the bundled wallpaper shows", 255, wallpaper.getImageAlpha());
        assertEquals(1f, wallpaper.getAlpha(), 0.001f);
        tap(panel);
        assertClosed();
    }

    @Test
    public void backKeyClosesThePanel() throws InterruptedException {
        View panel = openPanel();
        // The back key is dispatched straight to the panel root, as the window would deliver it.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertClosed();
    }

    @Test
    public void homeKeyClosesThePanelButOtherReasonsDoNot() throws InterruptedException {
        openPanel();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idleFor(1000);
        assertNotNull(window(R.id.root_view));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertClosed();
    }

    @Test
    public void configurationChangeClosesThePanel() throws InterruptedException {
        openPanel();
        // Even a copy of the current configuration, with nothing changed, closes the panel.
        controller.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertClosed();
    }

    @Test
    public void aTapOnTheHandleOpensNothingAndRepeatedTouchesAreDropped() throws InterruptedException {
        command(ControlService.COMMAND_ADD_VIEW);
        View handle = window(R.id.actualView);
        float x = ControlService.sScreenWidth;
        touch(handle, MotionEvent.ACTION_DOWN, x - 5, 500);
        touch(handle, MotionEvent.ACTION_UP, x - 5, 500);
        idleFor(1000);
        assertNull("a tap opens no panel", window(R.id.root_view));
        assertEquals(View.VISIBLE, handle.getVisibility());

        // A second press within a second of the first is ignored, moves and all.
        touch(handle, MotionEvent.ACTION_DOWN, x - 5, 500);
        touch(handle, MotionEvent.ACTION_MOVE, x / 2, 500);
        // The idle gives any dropped move a chance to open the panel before the null check.
        idle();
        assertNull(window(R.id.root_view));
    }

    @Test
    public void rotationTileFlipsAutoRotateAndShowsItsState() throws InterruptedException {
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        View panel = openPanel();
        ImageView lock = panel.findViewById(R.id.imLock);
        assertEquals(2, lock.getDrawable().getLevel());

        tap(panel.findViewById(R.id.layout_rotate));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(1, lock.getDrawable().getLevel());
        TextView status = panel.findViewById(R.id.tv_status);
        assertEquals(app.getString(R.string.ratation_unlock), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        idleFor(1100);
        assertEquals("the status text fades away", View.GONE, status.getVisibility());

        tap(panel.findViewById(R.id.layout_rotate));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
    }

    @Test
    public void dndTileFlipsTheRingerWithNotificationAccessOnly() throws InterruptedException {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        View panel = openPanel();
        tap(panel.findViewById(R.id.layout_DND));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, startedAction());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertClosed();

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + DummyNotificationService.class.getName());
        // Real time must pass before the next open, because the handle ignores a press within a
        // second of the last one.
        Thread.sleep(1100);
        panel = openPanel();
        tap(panel.findViewById(R.id.layout_DND));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tap(panel.findViewById(R.id.layout_DND));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(startedAction());
    }

    @Test
    public void wifiAirplaneAndLocationTilesOpenTheirScreens() throws InterruptedException {
        View panel = openPanel();
        tap(panel.findViewById(R.id.layout_imWifi));
        assertEquals(Settings.Panel.ACTION_WIFI, startedAction());
        assertClosed();
        Thread.sleep(1100);
        panel = openPanel();
        tap(panel.findViewById(R.id.layout_imLocation));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedAction());
        tap(panel.findViewById(R.id.layout_imAirPlaneMode));
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, startedAction());
        assertClosed();
    }

    @Test
    public void aLongHoldOnBluetoothOrWifiOpensItsSettingsOnceAndTogglesNothing() throws InterruptedException {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        int[] tiles = {R.id.layout_imBluetooth, R.id.layout_imWifi};
        String[] screens = {Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_WIFI_SETTINGS};
        for (int i = 0; i < tiles.length; i++) {
            View tile = openPanel().findViewById(tiles[i]);
            touch(tile, MotionEvent.ACTION_DOWN, 1, 1);
            Thread.sleep(550);
            touch(tile, MotionEvent.ACTION_MOVE, 2, 1);
            touch(tile, MotionEvent.ACTION_MOVE, 3, 1);
            touch(tile, MotionEvent.ACTION_UP, 3, 1);
            assertEquals(screens[i], startedAction());
            // The second pop must be empty, which proves the hold started one screen, not two.
            assertNull("one screen, and the release toggles nothing", startedAction());
            assertClosed();
            Thread.sleep(1100);
        }
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void wifiTileOnlyTellsWhileAirplaneModeIsOn() throws InterruptedException {
        org.robolectric.shadows.ShadowSettings.setAirplaneMode(true);
        View panel = openPanel();
        tap(panel.findViewById(R.id.layout_imWifi));
        assertNull(startedAction());
        assertEquals(app.getString(R.string.can_not_wifi_since_air_plane),
                ((TextView) panel.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void bluetoothTileTogglesTheAdapterOrTellsThereIsNone() throws InterruptedException {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        View panel = openPanel();
        tap(panel.findViewById(R.id.layout_imBluetooth));
        assertTrue(adapter.isEnabled());
        tap(panel.findViewById(R.id.layout_imBluetooth));
        assertFalse(adapter.isEnabled());

        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        tap(panel.findViewById(R.id.layout_imBluetooth));
        // Runs the posted toast before the latest toast text is read.
        idle();
        assertEquals(app.getString(R.string.no_bluetooth), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenTimeoutPanelMarksTheCurrentValueAndWritesTheChosenOne() throws InterruptedException {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        View panel = openPanel();
        tap(panel.findViewById(R.id.layout_ScrTimeOut));
        idleFor(300);
        View timeouts = panel.findViewById(R.id.screen_timeout_container);
        assertEquals(View.VISIBLE, timeouts.getVisibility());
        TextView oneMinute = panel.findViewById(R.id.tv_screen_timeout_1m);
        TextView fifteen = panel.findViewById(R.id.tv_screen_timeout_15s);
        assertTrue("the current value is marked", oneMinute.getTextSize() > fifteen.getTextSize());

        tap(panel.findViewById(R.id.tv_screen_timeout_10m));
        assertEquals(600000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        idleFor(300);
        assertEquals(View.GONE, timeouts.getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.root_view).getVisibility());
    }

    @Test
    public void brightnessSliderWritesTheBrightnessAndPicksItsIconBand() throws InterruptedException {
        View panel = openPanel();
        SeekBar slider = panel.findViewById(R.id.sb_brightness);
        assertEquals(255, slider.getMax());
        // The press at y = 0 is the top of the vertical slider, which must map to the maximum of
        // 255.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 0);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 0);
        assertEquals("the top of the vertical slider is the maximum", 255,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        ImageView icon = panel.findViewById(R.id.iv_brightness);
        int[][] bands = {{84, R.drawable.ic_brightness3}, {85, R.drawable.ic_brightness2},
                {169, R.drawable.ic_brightness2}, {170, R.drawable.ic_brightness1}};
        for (int[] band : bands) {
            slider.setProgress(band[0]);
            assertEquals(band[0], Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
            assertSame(band[1], icon);
        }
    }

    @Test
    public void longTouchOpensTheLargeBrightnessPanelWithItsAutoToggle() throws InterruptedException {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        View panel = openPanel();
        SeekBar slider = panel.findViewById(R.id.sb_brightness);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
        Thread.sleep(550);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, slider.getHeight() / 2f);
        idleFor(300);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.brightness_expand_container).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.root_view).getVisibility());

        SeekBar large = panel.findViewById(R.id.sb_brightness_expand);
        assertEquals(255, large.getMax());
        panel.findViewById(R.id.iv_auto_brightness).performClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertFalse(large.isEnabled());
        panel.findViewById(R.id.iv_auto_brightness).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        large.setProgress(40);
        assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(40, slider.getProgress());

        tap(panel);
        idleFor(300);
        assertEquals("a tap outside closes the large panel first", View.GONE,
                panel.findViewById(R.id.brightness_expand_container).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.root_view).getVisibility());
    }

    @Test
    public void volumeSliderAndItsLargePanelSetTheStreams() throws InterruptedException {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        View panel = openPanel();
        SeekBar slider = panel.findViewById(R.id.sb_volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        slider.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
        Thread.sleep(550);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, slider.getHeight() / 2f);
        idleFor(300);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.sound_expand_container).getVisibility());
        ((SeekBar) panel.findViewById(R.id.sb_sound_music_expand)).setProgress(5);
        ((SeekBar) panel.findViewById(R.id.sb_sound_ringtone_expand)).setProgress(2);
        ((SeekBar) panel.findViewById(R.id.sb_sound_notification_expand)).setProgress(1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void backgroundChoiceSetsThePanelBackground() throws Exception {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY + "control.bg", 2).commit();
        View panel = openPanel();
        ImageView wallpaper = panel.findViewById(R.id.iv_wallpaper);
        assertEquals(app.getColor(R.color.black_translucent), ((ColorDrawable) wallpaper.getBackground()).getColor());
        assertNull(wallpaper.getDrawable());
        tap(panel);
        assertClosed();

        // Writes an 8 × 8 PNG into a temporary file, so the linked background points at a real,
        // decodable image.
        java.io.File image = java.io.File.createTempFile("background", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY + "control.bg", 3)
                .putString(KEY + "control.bg.link", image.getPath()).commit();
        // Waits past the one-second window in which the handle ignores a new press.
        Thread.sleep(1100);
        ImageView linked = openPanel().findViewById(R.id.iv_wallpaper);
        TestSupport.waitFor(() -> linked.getDrawable() != null);
        assertEquals(255, linked.getImageAlpha());
    }

    @Test
    public void dragsFromTheLeftAndBottomEdgesOpenThePanelToo() throws InterruptedException {
        int[][] sides = {{ControlService.COMMAND_CHANGE_HANDLER_POS_LEFT, 1}, {ControlService.COMMAND_CHANGE_HANDLER_POS_BOTTOM, 0}};
        for (int[] side : sides) {
            command(ControlService.COMMAND_ADD_VIEW);
            command(side[0]);
            View handle = window(R.id.actualView);
            float x = side[1] == 1 ? 5 : ControlService.sScreenWidth / 2f;
            float y = side[1] == 1 ? 500 : ControlService.sScreenHeight - 5;
            touch(handle, MotionEvent.ACTION_DOWN, x, y);
            touch(handle, MotionEvent.ACTION_MOVE, x + 40 * side[1], y - 40 * (1 - side[1]));
            idle();
            touch(handle, MotionEvent.ACTION_MOVE, ControlService.sScreenWidth / 2f, ControlService.sScreenHeight / 2f);
            Thread.sleep(80);
            touch(handle, MotionEvent.ACTION_UP, ControlService.sScreenWidth / 2f, ControlService.sScreenHeight / 2f);
            idleFor(1000);
            View panel = window(R.id.root_view);
            assertNotNull(panel);
            assertEquals(View.INVISIBLE, handle.getVisibility());
            tap(panel);
            assertClosed();
            // Each pass ends the service, so the next pass's command() builds a new one.
            controller.destroy();
            controller = null;
        }
    }

    /**
     * getDrawable returns a new object on each call, but two drawables loaded from the same
     * resource share a ConstantState, so comparing constant states checks which resource is shown.
     */
    static void assertSame(int drawableId, ImageView view) {
        assertEquals(RuntimeEnvironment.getApplication().getDrawable(drawableId).getConstantState(),
                view.getDrawable().getConstantState());
    }

    /**
     * sendBroadcastSync delivers to the receivers on the calling thread before it returns, so
     * assertions right after it see the effect.
     */
    static void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(intent);
    }

    @Test
    public void musicBroadcastsUpdateThePanel() throws InterruptedException {
        View panel = openPanel();
        sendLocal(new Intent(ControlService.ACTION_CHANGE_MUSIC_TITLE)
                .putExtra(DummyNotificationService.KEY_MUSIC_TITLE, "Song")
                .putExtra(DummyNotificationService.KEY_MUSIC_ARTIST, "Singer"));
        assertEquals("Song", ((TextView) panel.findViewById(R.id.tvMusicTitle)).getText().toString());
        assertEquals("Singer", ((TextView) panel.findViewById(R.id.tvMusicArtist)).getText().toString());
        sendLocal(new Intent(ControlService.ACTION_CHANGE_MUSIC_TITLE));
        assertEquals(app.getString(R.string.unknown), ((TextView) panel.findViewById(R.id.tvMusicTitle)).getText().toString());

        ImageView play = panel.findViewById(R.id.iv_play);
        sendLocal(new Intent(ControlService.ACTION_CHANGE_MUSIC_STATE)
                .putExtra(DummyNotificationService.KEY_MUSIC_STATE_CHANGE, 3));
        assertSame(R.drawable.ic_pause, play);
        sendLocal(new Intent(ControlService.ACTION_CHANGE_MUSIC_STATE)
                .putExtra(DummyNotificationService.KEY_MUSIC_STATE_CHANGE, 2));
        assertSame(R.drawable.ic_play, play);

        // Records the actions the panel's music controls broadcast, in the order they arrive.
        final java.util.List<String> commands = new java.util.ArrayList<>();
        IntentFilter filter = new IntentFilter(DummyNotificationService.ACTION_PLAY_PAUSE);
        filter.addAction(DummyNotificationService.ACTION_FORWARD);
        filter.addAction(DummyNotificationService.ACTION_PREVIOUS);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getAction());
            }
        }, filter);
        play.performClick();
        panel.findViewById(R.id.iv_next_container).performClick();
        panel.findViewById(R.id.iv_previous_container).performClick();
        // Lets any posted delivery finish before the recorded order is compared.
        idle();
        assertEquals(java.util.Arrays.asList(DummyNotificationService.ACTION_PLAY_PAUSE,
                DummyNotificationService.ACTION_FORWARD, DummyNotificationService.ACTION_PREVIOUS), commands);
    }

    @Test
    public void musicSentBeforeThePanelWasBuiltShowsOnItsFirstOpen() throws InterruptedException {
        command(ControlService.COMMAND_ADD_VIEW);
        sendLocal(new Intent(ControlService.ACTION_CHANGE_MUSIC_TITLE)
                .putExtra(DummyNotificationService.KEY_MUSIC_TITLE, "Song")
                .putExtra(DummyNotificationService.KEY_MUSIC_ARTIST, "Singer"));
        sendLocal(new Intent(ControlService.ACTION_CHANGE_MUSIC_STATE)
                .putExtra(DummyNotificationService.KEY_MUSIC_STATE_CHANGE, 3));
        View panel = openPanel();
        assertEquals("Song", ((TextView) panel.findViewById(R.id.tvMusicTitle)).getText().toString());
        assertEquals("Singer", ((TextView) panel.findViewById(R.id.tvMusicArtist)).getText().toString());
        assertSame(R.drawable.ic_pause, (ImageView) panel.findViewById(R.id.iv_play));
    }

    @Test
    public void musicLongPressOpensTheChosenMusicApp() throws InterruptedException {
        TestSupport.installActivity("com.example.player", TestSupport.launcherFilter());
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY + "control.music.app.pkg", "com.example.player").commit();
        View panel = openPanel();
        panel.findViewById(R.id.music_top_container).performLongClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.player", started.getComponent().getPackageName());
        assertClosed();
    }

    @Test
    public void defaultButtonsFillTheFirstRowAndRunTheirActions() throws InterruptedException {
        android.hardware.camera2.CameraManager cameras =
                (android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0",
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        View panel = openPanel();
        int[] firstRow = {R.id.bottom_container_11, R.id.bottom_container_12, R.id.bottom_container_13, R.id.bottom_container_14};
        int[] secondRow = {R.id.bottom_container_21, R.id.bottom_container_22, R.id.bottom_container_23, R.id.bottom_container_24};
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, panel.findViewById(firstRow[i]).getVisibility());
            assertEquals(View.GONE, panel.findViewById(secondRow[i]).getVisibility());
        }
        assertSame(R.drawable.ic_screenshot, panel.findViewById(R.id.bottom_iv_12));

        // flash, screenshot, camera, clock
        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        assertTrue("torch on", shadowOf(cameras).getTorchMode("0"));
        // Unlike the other buttons, the flash keeps the panel attached.
        assertNotNull("the flash leaves the panel open", window(R.id.root_view));
        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        assertFalse("torch off", shadowOf(cameras).getTorchMode("0"));

        panel.findViewById(R.id.bottom_container_12).performClick();
        idleFor(600);
        // The screenshot button starts TakeScreenShotActivity and closes the panel; the later
        // clicks still reach listeners on the detached views.
        assertEquals(TakeScreenShotActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertClosed();
        panel.findViewById(R.id.bottom_container_13).performClick();
        idleFor(600);
        assertEquals(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, startedAction());
        panel.findViewById(R.id.bottom_container_14).performClick();
        idleFor(600);
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, startedAction());
    }

    /**
     * Stores the given items as a Gson JSON list under the app-list preference key, in the order
     * given, so the panel builds its buttons from them.
     */
    static void saveButtons(com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem... items) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.drarovex.koreatech.tools.controlcenter.applist.pref", Context.MODE_PRIVATE)
                .edit().putString("com.drarovex.koreatech.tools.controlcenter.applist.db",
                        new com.google.gson.Gson().toJson(java.util.Arrays.asList(items))).commit();
    }

    @Test
    public void savedButtonsTakeTheSlotsInOrderAndLaunchApps() throws InterruptedException {
        saveButtons(new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_calculator", "Calculator", R.drawable.ic_calculator),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(1, "com.example.notes", "Notes", -1),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(1, "com.example.gone", "Gone", -1),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_clock", "Clock", R.drawable.ic_clock),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_camera", "Camera", R.drawable.ic_camera));
        TestSupport.installActivity("com.example.notes", TestSupport.launcherFilter());
        View panel = openPanel();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.bottom_container_21).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.bottom_container_22).getVisibility());
        assertSame(R.drawable.ic_camera, panel.findViewById(R.id.bottom_iv_21));

        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        assertEquals("no calculator installed", app.getString(R.string.no_app_action),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        TestSupport.installActivity("com.example.calculator", TestSupport.launcherFilter());
        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        assertEquals("com.example.calculator", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        panel.findViewById(R.id.bottom_container_12).performClick();
        idleFor(600);
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Clears the earlier toast, so the last check can only pass on a toast from this click.
        org.robolectric.shadows.ShadowToast.reset();
        panel.findViewById(R.id.bottom_container_13).performClick();
        idleFor(600);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_app_action), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordButtonStartsRecordingAndASecondTapStopsIt() throws InterruptedException {
        saveButtons(new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_record", "Record", R.drawable.ic_splash),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_flash", "Flash", R.drawable.ic_flash),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_clock", "Clock", R.drawable.ic_clock),
                new com.drarovex.koreatech.tools.controlcenter.controlsettings.AppItem(0, "default_camera", "Camera", R.drawable.ic_camera));
        View panel = openPanel();
        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        assertEquals(com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordDummyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordService.class.getName(),
                stop.getComponent().getClassName());
        assertEquals(com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordService.COMMAND_STOP_RECORD,
                stop.getIntExtra(com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordService.BUNDLE_KEY_COMMAND, -1));

        // A recording that ends elsewhere resets the button: the next tap starts a new one.
        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        // Pops the activity started by the third tap, so the final check only sees the one that
        // follows ACTION_STOP.
        shadowOf(app).getNextStartedActivity();
        sendLocal(new Intent(ControlService.ACTION_STOP));
        panel.findViewById(R.id.bottom_container_11).performClick();
        idleFor(600);
        assertEquals(com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordDummyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
