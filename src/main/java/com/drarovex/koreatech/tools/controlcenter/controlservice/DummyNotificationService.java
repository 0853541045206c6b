/*
 * Works as a notification listener so it may follow the device's active media sessions, and
 * bridges them to the rest of the app through LocalBroadcastManager. On creation it hooks the
 * session manager, handles the sessions already active, and registers for the three local
 * play/pause, forward and previous actions. Title, artist and playback state changes from any
 * followed session go out as local broadcasts; incoming control actions become media key events on
 * a single chosen controller. onDestroy removes the listener, the receiver and the callbacks on
 * the last list of controllers.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class DummyNotificationService extends NotificationListenerService {
  private MediaSessionManager mediaSessionManager;
  /**
   * The controller that receives commands; set by the sessions listener and null until a session
   * is seen.
   */
  private MediaController mediaController;
  /**
   * The last list from the sessions listener, kept so its callbacks can be removed when the list
   * changes or the service ends.
   */
  private List<MediaController> mediaControllers;
  /**
   * Passed to the session manager both when adding the listener and when listing sessions.
   */
  private ComponentName componentName;
  public static final String KEY_MUSIC_TITLE = "music_title";
  public static final String KEY_MUSIC_ARTIST = "music_artist";
  public static final String KEY_MUSIC_STATE_CHANGE = "music_state_change";
  /**
   * Local actions this service accepts; mFromControlService compares against the same strings.
   */
  public final static String ACTION_PLAY_PAUSE                 = "com.drarovex.koreatech.tools.controlcenter.from.music.action.play.pause";
  public final static String ACTION_FORWARD                    = "com.drarovex.koreatech.tools.controlcenter.from.music.action.forward";
  public final static String ACTION_PREVIOUS                   = "com.drarovex.koreatech.tools.controlcenter.from.music.action.previous";

  MediaSessionManager.OnActiveSessionsChangedListener activeSessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener(){

    @Override
    public void onActiveSessionsChanged(@Nullable List<MediaController> list) {
      // A callback is registered on every controller in the list, after it is taken off those of
      // the previous list. The list puts the most important session first, so it is walked from
      // its end and mediaController ends up holding the first one; its title is the last sent.
      // Commands go only to that controller.
      unregisterControllerCallbacks();
      mediaControllers = list;
      for(int i = list.size() - 1; i >= 0; i--){
        MediaController m = list.get(i);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mediaController = m;
          mediaController.registerCallback(mediaControllerCallback);
          try {
            Intent intent = new Intent();
            intent.setAction("com.drarovex.koreatech.tools.controlcenter.from.music.action.change.title");
            // A controller without metadata throws here; the catch skips only that broadcast, and
            // its callback stays registered.
            intent.putExtra(KEY_MUSIC_TITLE, m.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
            intent.putExtra(KEY_MUSIC_ARTIST, m.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
            // Sent with the same action and extras as onMetadataChanged, so listeners see the
            // initial title the same way as later changes.
            LocalBroadcastManager.getInstance(DummyNotificationService.this).sendBroadcast(intent);
          } catch (Exception ignored) {

          }
        }
      }
    }
  };

  private BroadcastReceiver mFromControlService = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // Actions arriving before any session was seen are dropped, since there is no controller
        // to send them to.
        if(mediaController != null) {
          if ("com.drarovex.koreatech.tools.controlcenter.from.music.action.play.pause".equals(intent.getAction())) {
            // Each action becomes one media-button key-down event on the chosen controller.
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
          } else if ("com.drarovex.koreatech.tools.controlcenter.from.music.action.forward".equals(intent.getAction())) {
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
          } else if ("com.drarovex.koreatech.tools.controlcenter.from.music.action.previous".equals(intent.getAction())) {
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
          }
        }
      }catch (Exception ignored){

      }
    }
  };

  /**
   * One callback shared by all followed controllers, so metadata and state changes from any of
   * them are broadcast, not only those from mediaController. Only onMetadataChanged and
   * onPlaybackStateChanged send anything; the other overrides just call the base methods.
   */
  MediaController.Callback mediaControllerCallback = new MediaController.Callback() {
    @Override
    public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
      super.onAudioInfoChanged(info);
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
      super.onExtrasChanged(extras);
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
      super.onMetadataChanged(metadata);
      try {
        Intent intent = new Intent();
        intent.setAction("com.drarovex.koreatech.tools.controlcenter.from.music.action.change.title");
        // Either value is null when the session's metadata lacks it, and is put in the extra as
        // is.
        intent.putExtra(KEY_MUSIC_TITLE, metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        intent.putExtra(KEY_MUSIC_ARTIST, metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        LocalBroadcastManager.getInstance(DummyNotificationService.this).sendBroadcast(intent);
      }catch (Exception ignored){

      }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
      try {
        Intent intent = new Intent();
        intent.setAction("com.drarovex.koreatech.tools.controlcenter.from.music.action.change.state");
        // The extra holds the PlaybackState constant, such as STATE_PLAYING or STATE_PAUSED, as an
        // int.
        intent.putExtra(KEY_MUSIC_STATE_CHANGE, state.getState());
        LocalBroadcastManager.getInstance(DummyNotificationService.this).sendBroadcast(intent);
      }catch (Exception ignored){

      }
      super.onPlaybackStateChanged(state);
    }

    @Override
    public void onQueueChanged(List<MediaSession.QueueItem> queue) {
      super.onQueueChanged(queue);
    }

    @Override
    public void onQueueTitleChanged(CharSequence title) {
      super.onQueueTitleChanged(title);
    }

    @Override
    public void onSessionDestroyed() {
      super.onSessionDestroyed();
    }

    @Override
    public void onSessionEvent(String event, Bundle extras) {
      super.onSessionEvent(event, extras);
    }
  };

  private void setupMusicControl(){
    componentName = new ComponentName(this, DummyNotificationService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Failures from the session service, such as a refused permission, are caught and leave no
        // sessions followed, while the command receiver below is still registered.
        mediaSessionManager.addOnActiveSessionsChangedListener(activeSessionsListener, componentName);
        // Sessions already playing are followed at once, not only after the next change.
        activeSessionsListener.onActiveSessionsChanged(mediaSessionManager.getActiveSessions(componentName));
      } catch (Exception ignored) {

      }
    }

    IntentFilter mFilter = new IntentFilter();
    mFilter.addAction(ACTION_PLAY_PAUSE);
    mFilter.addAction(ACTION_FORWARD);
    mFilter.addAction(ACTION_PREVIOUS);
    // Registered on all API levels, even when session setup failed; commands are then ignored
    // because mediaController stays null.
    LocalBroadcastManager.getInstance(this).registerReceiver(mFromControlService, mFilter);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    setupMusicControl();
  }

  private void unregisterControllerCallbacks() {
    // Null until the sessions listener first ran.
    if (mediaControllers != null) {
      for (MediaController m : mediaControllers) {
        m.unregisterCallback(mediaControllerCallback);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(mFromControlService != null){
      // This undoes the registrations made in setupMusicControl and by the sessions listener.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mFromControlService);
    }
    if (mediaSessionManager != null) {
      mediaSessionManager.removeOnActiveSessionsChangedListener(activeSessionsListener);
    }
    unregisterControllerCallbacks();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky, so the system recreates the service after killing it.
    return START_STICKY;
  }
}
