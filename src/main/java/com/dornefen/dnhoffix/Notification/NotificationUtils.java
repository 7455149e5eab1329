/*
 * Turns an incoming push into a system notification and adds small static helpers for push
 * handling. showNotificationMessage builds the notification and gets the module's sound from
 * getsound, which reads the sound table and the default shared preferences. On Android 8 and later
 * it picks or creates a channel for that sound, then applies the vibrate setting and posts under
 * an id taken from the module name. getTimeMilliSec and intodateandtime share one date pattern.
 */
package com.dornefen.dnhoffix.Notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Builds the system notification for a push and the helpers the push handling needs.
 */
public class NotificationUtils {
    /**
     * 12-hour time with an AM/PM marker, used for both parsing and formatting. SimpleDateFormat
     * uses the default locale, so the marker's text follows it.
     */
    private static final String DATEFORMAT = "dd-MM-yyyy hh:mm aa";
    private Context mContext;
    GlobalClass globalClass;
    Mydatabase mydatabase;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
        globalClass = new GlobalClass(mContext);
        mydatabase = new Mydatabase(mContext);
    }

    /**
     * Shows one notification per module: a newer push of the same module replaces the older one.
     * The sound follows the module's row in the sound table ("1" default sound, "2" the ringtone
     * chosen in settings) and vibration follows the settings.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String module) {
        // FLAG_UPDATE_CURRENT makes a newer push replace the extras of the module's existing
        // PendingIntent. From Android 12 (S) a mutability flag is required, so IMMUTABLE is added
        // there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Lower-casing makes "HR" and "hr" share one id. The same id is also the PendingIntent
        // request code, so each module keeps one notification and one intent.
        int notificationid = module.toLowerCase().hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationid, intent, flags);
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, GlobalClass.channelid);
        // The base channel; on Android 8 and later it is swapped for the sound-specific channel
        // below.
        builder.setChannelId(GlobalClass.channelid);
        builder.setSmallIcon(R.drawable.logo);
        builder.setLargeIcon(globalClass.getlargeicon());
        builder.setContentTitle(title);
        // The message is read as HTML, so its tags are rendered rather than shown as text.
        builder.setContentText(Html.fromHtml(message));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)));
        // Falls back to the current time when the timestamp cannot be parsed.
        builder.setWhen(getTimeMilliSec(timeStamp));
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);

        // Null when the chosen ringtone is silent; then no sound is set on the builder.
        Uri sound = getsound(module, preference);
        if (sound != null) {
            builder.setSound(sound);
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification sounds as its channel does: one channel per sound.
            String channelid = GlobalClass.channelid + "_" + String.valueOf(sound).hashCode();
            NotificationChannel channel = new NotificationChannel(channelid, "Offix", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelid);
        }
        // Vibration stays on while the preference has never been set. The pattern waits 0 ms,
        // vibrates 300 ms, pauses 200 ms and vibrates 300 ms.
        if (preference.getBoolean("notifications_new_message_vibrate", true)) {
            builder.setVibrate(new long[]{0L, 300L, 200L, 300L});
        } else {
            // A pattern of one zero delay means the notification does not vibrate.
            builder.setVibrate(new long[]{0L});
        }

        notificationManager.notify(notificationid, builder.build());
    }

    /**
     * The module's sound: "2" gives the settings ringtone (none when silent was chosen), anything
     * else the default notification sound.
     */
    private Uri getsound(String module, SharedPreferences preference) {
        // "others" is mapped to "other" to match the module key in the sound table.
        String md = module.trim().toLowerCase();
        if (md.equals("others")) {
            md = "other";
        }
        // The default sound is used when the module has no row or its sound column is null.
        String choice = "1";
        mydatabase.createdb();
        Cursor c = mydatabase.sqldb.query(mydatabase.sound, new String[]{"sound"}, "module=?", new String[]{md},
                null, null, null);
        if (c.moveToFirst() && c.getString(0) != null) {
            choice = c.getString(0).trim();
        }
        c.close();
        mydatabase.sqldb.close();

        Uri defaultsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (choice.equals("2")) {
            // If the preference is missing, the default sound's URI is used. An empty string means
            // silent was picked and gives null.
            String ringtone = preference.getString("notifications_new_message_ringtone", String.valueOf(defaultsound));
            return ringtone.length() > 0 ? Uri.parse(ringtone) : null;
        }
        return defaultsound;
    }

    private static long getTimeMilliSec(String timeStamp) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            Date date = new SimpleDateFormat(DATEFORMAT).parse(timeStamp);
            return date.getTime();
        } catch (ParseException | NullPointerException e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The system may return null here; the app is then treated as in the background.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process at foreground importance whose package list contains this app's
                // package counts as in the foreground.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Epoch milliseconds as "dd-MM-yyyy hh:mm aa", e.g. "05-03-2019 04:07 PM".
     */
    public static String intodateandtime(String millis) {
        // millis must be a decimal long; otherwise Long.parseLong throws NumberFormatException to
        // the caller.
        return new SimpleDateFormat(DATEFORMAT).format(new Date(Long.parseLong(millis)));
    }
}
