/*
 * Posts and removes the app's status-bar notifications. The first kind is a persistent, silent SOS
 * entry whose tap and action button both start EmergencyNotificationService with a START_ACTIVITY
 * action. The second kind is an audible medication reminder that opens MainActivity. Each show
 * method builds the notification with NotificationCompat and fetches NotificationManager,
 * returning quietly if it is unavailable; on Android O and later it creates the matching channel
 * before notifying. The SOS entry always uses id 1001, so showing it again replaces it and
 * cancelSosNotification removes it, while reminders draw ids from a shared static counter cycling
 * through 1501 to 2500.
 */
package com.selravo.notfall.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.service.EmergencyNotificationService;

public class NotificationHelper
{
    private static final String TAG = "NotificationHelper";

    /**
     * Id for the next medication reminder. It is advanced after each post and wrapped back to 1501
     * once it passes 2500, which keeps reminder ids clear of the SOS id 1001. Being static, it
     * starts again at 1501 whenever the class is loaded in a new process.
     */
    private static int mediNotificationId = 1501;

    public static void showSosNotification(Context context)
    {
        Intent intent = new Intent(context, EmergencyNotificationService.class);
        intent.setAction("com.selravo.notfall.service.action.START_ACTIVITY");
        // Both the content tap and the action button below send this same service intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sos_noti");
        builder.setSmallIcon(R.drawable.ic_notification_sos);
        builder.setContentTitle(context.getString(R.string.notification_emergency_header));
        // Ongoing marks it as a persistent entry that stays until cancelSosNotification removes id
        // 1001.
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);


        builder.setContentText(context.getString(R.string.notification_emergency_content_swipe));
        builder.setContentIntent(pendingIntent);
        builder.addAction(R.drawable.md_transparent, context.getString(R.string.notification_emergency_content), pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)

            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance keeps the SOS channel from playing sound on O and later. Re-creating
            // an existing channel on every call does not reset changes the user made to it.
            NotificationChannel notificationChannel = new NotificationChannel("sos_noti", "SOS Schnellzugriff", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification =  builder.build();
        // Pre-O devices ignore the channel, so sound and vibration are stripped from the built
        // notification itself before posting.
        clearSoundAndVibration(notification);

        // The fixed id makes a repeated call update the one SOS notification instead of adding
        // another; cancelSosNotification relies on the same id.
        notificationManager.notify(1001, notification);
    }

    public static void cancelSosNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return;

        // Removes only the SOS entry; medication reminders with ids 1501 to 2500 are left alone.
        notificationManager.cancel(1001);
    }

    public static void showMedicationReminder(Context context, String header, String footer)
    {
        Log.d(TAG, "showMedicationReminderNotification: Display notification with header '" + header + "' with footer '" + footer + "'");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "medi_noti");
        builder.setSmallIcon(R.drawable.bell);
        builder.setContentTitle(header);
        // Sound and vibration set on the builder act on pre-O devices; on O and later the
        // medi_noti channel's settings decide.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setOngoing(false);
        // Pattern alternates off and on durations in milliseconds: wait 100, vibrate 200, wait
        // 100, vibrate 200.
        builder.setVibrate(new long[] {100, 200, 100, 200});
        builder.setContentText(footer);
        // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one PendingIntent
        // that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("medi_noti", "Medikation", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Posting under the current counter value keeps earlier reminders visible instead of
        // replacing them.
        notificationManager.notify(mediNotificationId, builder.build());

        mediNotificationId++;
        // Example: after posting with id 2500 the counter becomes 2501, exceeds the limit and is
        // reset. The next reminder then reuses 1501 and replaces any reminder still shown under
        // it.
        if(mediNotificationId > 2500)
        {
            mediNotificationId = 1501;
        }
    }

    /**
     * Clears the explicit sound and vibration and also the matching default flags, since either
     * would otherwise make the notification sound or vibrate.
     */
    private static void clearSoundAndVibration(Notification notification)
    {
        notification.sound = null;
        notification.vibrate = null;
        notification.defaults &= ~Notification.DEFAULT_SOUND;
        notification.defaults &= ~Notification.DEFAULT_VIBRATE;
    }
}
