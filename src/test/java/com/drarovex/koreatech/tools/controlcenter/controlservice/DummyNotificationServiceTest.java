/*
 * Checks DummyNotificationService in both directions: media sessions that the shadow
 * MediaSessionManager reports become local broadcasts with title, artist and playback state, and
 * local command broadcasts become media-button key codes sent to the session being followed. Each
 * test builds a fake session controller with a dynamic proxy that records key codes, hands it to
 * the shadow session manager and creates the service. Then it runs the main looper with idle()
 * before reading what setUp's receiver collected. The assertions pick broadcasts by index, so they
 * rely on one broadcast per change, sent in the order the changes happen.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarovex.koreatech.tools.controlcenter.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The media-session bridge between the playing app and the panel's music controls. */
@RunWith(RobolectricTestRunner.class)
public class DummyNotificationServiceTest {
    /**
     * Every title or state intent, in delivery order; tests read it by position, so an extra
     * broadcast from the service shifts every later index.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Key codes the proxied sessions get through sendMediaButton; session() takes a list, so a
     * second session can record into its own list.
     */
    private final List<Integer> keys = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // Runs before the receiver below is registered, so whatever it resets cannot remove this
        // test's receiver.
        TestSupport.resetLocalBroadcasts();
        app = RuntimeEnvironment.getApplication();
        // One receiver takes both actions, so title and state intents interleave in a single list
        // in the order they are sent.
        IntentFilter filter = new IntentFilter(ControlService.ACTION_CHANGE_MUSIC_TITLE);
        filter.addAction(ControlService.ACTION_CHANGE_MUSIC_STATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** An app's session with this title; its controller hands media-button events to the session. */
    private MediaController session(String title, List<Integer> keys) {
        // One binder per fake session, returned on every asBinder call, so the controller always
        // sees the same identity for the same session.
        Binder binder = new Binder();
        // The proxy answers by method name only; calls it does not name return false where a
        // boolean is expected and null for any other return type.
        ISessionController session = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendMediaButton":
                            // The KeyEvent is the second argument; only its key code is kept, and
                            // the test expects exactly one code per command.
                            keys.add(((KeyEvent) args[1]).getKeyCode());
                            return true;
                        case "asBinder":
                            return binder;
                        case "hashCode":
                            return 0;
                        case "equals":
                            // Identity comparison with the other argument, paired with the
                            // constant hash, keeps each proxy equal only to itself.
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // Metadata is set on the Robolectric shadow rather than served by the proxy, so reading it
        // never reaches the proxy's fallback branch.
        MediaController controller = new MediaController(app, new MediaSession.Token(1000, session));
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer").build());
        return controller;
    }

    private void command(String action) {
        // sendBroadcastSync runs the service's receiver on this thread before returning; idle()
        // then drains anything the service posted, so key codes are in place when the caller
        // asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(action));
        idle();
    }

    @Test
    public void sessionsGoOutAsBroadcastsAndButtonsComeBackAsMediaKeys() {
        // The service starts with no active session, so the first command has no target.
        Robolectric.buildService(DummyNotificationService.class).create();
        command(DummyNotificationService.ACTION_PLAY_PAUSE);
        assertEquals("commands before any session are dropped", 0, keys.size());

        MediaController controller = session("Song", keys);
        MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // addController makes the shadow manager list the controller as active; idle lets the
        // service react and send title broadcast number 0.
        shadowOf(manager).addController(controller);
        idle();
        assertEquals("Song", received.get(0).getStringExtra(DummyNotificationService.KEY_MUSIC_TITLE));
        assertEquals("Singer", received.get(0).getStringExtra(DummyNotificationService.KEY_MUSIC_ARTIST));

        // The state callback fires before the metadata callback, which is why the state intent is
        // expected at index 1 and the new title at index 2; the -1 default makes a missing extra
        // fail.
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Next song").build());
        idle();
        assertEquals(PlaybackState.STATE_PLAYING,
                received.get(1).getIntExtra(DummyNotificationService.KEY_MUSIC_STATE_CHANGE, -1));
        assertEquals("Next song", received.get(2).getStringExtra(DummyNotificationService.KEY_MUSIC_TITLE));

        // The mapping under test: PLAY_PAUSE sends KEYCODE_MEDIA_PLAY_PAUSE, FORWARD sends
        // KEYCODE_MEDIA_NEXT, PREVIOUS sends KEYCODE_MEDIA_PREVIOUS, in the order the commands are
        // sent.
        command(DummyNotificationService.ACTION_PLAY_PAUSE);
        command(DummyNotificationService.ACTION_FORWARD);
        command(DummyNotificationService.ACTION_PREVIOUS);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);
    }

    @Test
    public void musicPlayingBeforeTheServiceStartsIsFollowed() {
        // The session is registered before the service exists, so the service has to pick up
        // sessions that are already active when it starts, not only ones added later.
        MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(manager).addController(session("Song", keys));
        Robolectric.buildService(DummyNotificationService.class).create();
        idle();
        assertEquals("Song", received.get(0).getStringExtra(DummyNotificationService.KEY_MUSIC_TITLE));
        command(DummyNotificationService.ACTION_PLAY_PAUSE);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys);
    }

    @Test
    public void withTwoSessionsTheMostImportantOneIsFollowed() {
        Robolectric.buildService(DummyNotificationService.class).create();
        MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // A separate list for the second session, so any key sent to the wrong session shows up
        // apart from keys.
        List<Integer> stoppedKeys = new ArrayList<>();
        MediaController playing = session("Playing song", keys);
        // Only this session has a playback state; the other has none set at all.
        shadowOf(playing).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(manager).addController(playing);
        // The stopped session is added last, so a title of "Playing song" in the last broadcast
        // shows the choice does not simply follow the most recently added session.
        shadowOf(manager).addController(session("Stopped song", stoppedKeys));
        idle();
        assertEquals("Playing song",
                received.get(received.size() - 1).getStringExtra(DummyNotificationService.KEY_MUSIC_TITLE));

        command(DummyNotificationService.ACTION_PLAY_PAUSE);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys);
        assertEquals(0, stoppedKeys.size());
    }
}
