/*
 * Runs a sticky foreground service with a low-importance notification that opens MainActivity, and
 * listens for power-connected broadcasts while it lives. onCreate posts the notification and then
 * registers the receiver; onStartCommand reads the command extra and stops the service only for
 * STOP; onDestroy unregisters the receiver. If the notification cannot be built or posted, the
 * service stops itself.
 */
package com.drarovex.koreatech.tools.controlcenter.charge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.drarovex.koreatech.tools.controlcenter.MainActivity;
import com.drarovex.koreatech.tools.controlcenter.R;

public class ChargingService extends Service {
  public static final int CHARGE_SERVICE_COMMAND_STOP = 0;
  public static final int CHARGE_SERVICE_COMMAND_START = 1;
  /**
   * Same key is written by ChargingCommandFactory and read by parseCommandFlag, so the two must
   * stay equal.
   */
  public static final String CHARGE_SERVICE_COMMAND_EXTRAS = "com.drarovex.koreatech.tools.magiccontroller.chargeservice.commands";

  private Context mContext;
  private NotificationCompat.Builder status;
  private NotificationManager mNotifyManager;
  private NotificationChannel mChannel;

  public interface NOTIFICATION_ID {
    int FOREGROUND_SERVICE = 608;
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver(){
    @Override
    public void onReceive(Context c, Intent intent)
    {
      if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){

      }
    }
  };

  /**
   * A missing or unknown command yields -1 and, like START, leaves the service running.
   */
  private void commandAction(Intent intent){
    if(parseCommandFlag(intent) == CHARGE_SERVICE_COMMAND_STOP){
      stopForeground(true);
      stopSelf();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void createChannel(NotificationManager notificationManager){
    String name = "chargingserice";
    String description = "chargingservicenotif";
    int importance = NotificationManager.IMPORTANCE_LOW;
    // The same string serves as channel id and visible name; refreshForegroundNotification later
    // takes the id back from mChannel.
    mChannel = new NotificationChannel(name, name, importance);
    mChannel.setDescription(description);
    mChannel.enableLights(false);
    notificationManager.createNotificationChannel(mChannel);
  }

  private void registerChargingBroadcast(){
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
    registerReceiver(receiver,intentFilter);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mContext = this;
    refreshForegroundNotification();
    registerChargingBroadcast();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The receiver registered in onCreate is removed here so it does not outlive the service.
    if(receiver != null){
      unregisterReceiver(receiver);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the system gets a null intent, in which case no command is
    // read.
    if (intent != null) {
      commandAction(intent);
    }
    return START_STICKY;
  }

  public int parseCommandFlag(Intent intent){
    if(intent == null) {
      return -1;
    }
    return intent.getIntExtra(CHARGE_SERVICE_COMMAND_EXTRAS, -1);
  }

  public void refreshForegroundNotification(){
    try {
      Intent intentStatus = new Intent(this, MainActivity.class);
      // Tapping the notification starts MainActivity in a new task, clearing any task it already
      // had.
      intentStatus.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
              Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras
      // on each call.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
              intentStatus, PendingIntent.FLAG_UPDATE_CURRENT);

      mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        createChannel(mNotifyManager);

      // On API 26 and above the builder needs the channel created just above; mChannel is set only
      // in createChannel.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        status = new NotificationCompat.Builder(this, mChannel.getId());
      else
        status = new NotificationCompat.Builder(this);

      status.setSmallIcon(R.drawable.ic_charge)
              .setContentTitle(getResources().getString(R.string.app_charging_screen))
              .setContentText(getResources().getString(R.string.app_charging_text_notif))
              .setAutoCancel(true)
              .setContentIntent(pendingIntent);

      Notification notif = status.build();
      startForeground(NOTIFICATION_ID.FOREGROUND_SERVICE, notif);
    }catch (Exception e){
      stopForeground(true);
      stopSelf();
    }
  }
}
