/*
 * Turns geofence transition broadcasts into user notifications. onReceive decodes the event from
 * the intent. For an enter or exit transition it builds a message from the current time, the
 * localized enter or exit phrase and the request id of a triggering geofence, then hands it to
 * sendNotification. Events with an error, and any other transition type, post nothing.
 * sendNotification registers a notification channel on Android O and later before posting, and
 * uses the compat builder on older versions.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;

public class GeoFencingReceiver extends BroadcastReceiver {

    public GeoFencingReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent reads the geofencing payload that Play services attached to the broadcast
        // intent.
        GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);
        // An event carrying an error has its code read, but no notification is posted for it.
        if ( geoFenceEvent.hasError() )
        {
            int errorCode = geoFenceEvent.getErrorCode();
        }
        else
        {
            String timeString = getCurrentTimeByFormat(GlobalInfo.INSTANCE.getSUserInfo().mDateFormat);
            String msgString;
            int transitionType = geoFenceEvent.getGeofenceTransition();
            if ( Geofence.GEOFENCE_TRANSITION_ENTER == transitionType )
            {
                // Only the first triggering geofence is named in the message, even when one
                // transition covers several geofences.
                String triggeredGeoFenceId = geoFenceEvent.getTriggeringGeofences().get(0).getRequestId();
                // The message is the formatted time, a line break, then the localized enter phrase
                // followed by the geofence request id.
                msgString = String.format(  "%s\n%s %s", timeString, context.getString(R.string.v2_mg_geo_enter), triggeredGeoFenceId);
                sendNotification(context, msgString, true);
            }
            else if ( Geofence.GEOFENCE_TRANSITION_EXIT == transitionType )
            {
                String triggeredGeoFenceId = geoFenceEvent.getTriggeringGeofences().get(0).getRequestId();
                msgString = String.format( "%s\n%s %s", timeString, context.getString(R.string.v2_mg_geo_exit), triggeredGeoFenceId);
                sendNotification(context, msgString, true);
            }
        }
    }

    /**
     * Maps the user's date-format setting to a pattern: 0 gives year/month/day, 1 gives
     * day/month/year and 2 gives month/day/year, each followed by a 24-hour time. Any other value
     * keeps the year-first pattern set before the switch.
     */
    private String getCurrentTimeByFormat(int dateFormat)
    {
        SimpleDateFormat dateFt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.getDefault());
        switch( dateFormat )
        {
            case 0: //yyyy/MM/dd
                dateFt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.getDefault());
                break;
            case 1: //dd/MM/yyyy
                dateFt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.getDefault());
                break;
            case 2: //MM/dd/yyyy
                dateFt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.getDefault());
                break;
            default:
                break;
        }
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.Locale.getDefault());
        java.util.Date curDate = c.getTime();

        return dateFt.format(curDate);
    }

    /**
     * Posts strMessage as a big-text notification, and isAlarm adds the bundled sound and a
     * vibration pattern.
     */
    public void sendNotification(Context context, String strMessage, Boolean isAlarm)
    {
        String NOTIFICATION_CHANNEL_ID = "my_channel_02";

        NotificationManager mNotificationManager;
        NotificationCompat.Builder notificationBuilder;

        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time in milliseconds cut down to an int. Each call therefore posts
        // a new notification instead of replacing the last one, unless two calls fall in the same
        // millisecond.
        int requestID = (int) System.currentTimeMillis();
        // From Android O a channel is required, and sound, vibration and lights are set on the
        // channel rather than on the notification.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle().bigText(strMessage))
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentText( strMessage );

            // Once a channel with this id exists, the system keeps its sound and vibration
            // settings on later create calls, so the values below take effect only on the first
            // creation.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            if ( isAlarm )
            {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/" + R.raw.notification_sound),att);
                notificationChannel.setLightColor(Color.RED);
                // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
                long[] pattern = {0, 1000, 500, 1000};
                notificationChannel.setVibrationPattern(pattern);
                notificationChannel.enableVibration(true);
            }
            notificationChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mNotificationManager.notify(requestID, builder.build());
        }
        else
        {
            // Before O there are no channels, so sound and vibration are set directly on the
            // notification.
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                    .setContentText(strMessage)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if ( isAlarm )
            {
                notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.notification_sound));
                long[] pattern = {0, 1000, 500, 1000};
                notificationBuilder.setVibrate(pattern);
            }

            mNotificationManager.notify(requestID, notificationBuilder.build());
        }
    }
}
