/*
 * Turns each incoming Firebase data message into a system notification built from its "title" and
 * "body" values. Tapping it opens HomeActivity when the stored role is "STAFF" and
 * ParentsHomeActivity otherwise, and the stored API key is passed along. On Android O and later,
 * the high-importance channel is first created if it does not exist yet.
 */
package com.zensalor.vbparents;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * Channel id used both to create the channel and to post every notification.
     */
    public static final  String CHANNEL_ID = "com.zensalor.vbparents.ANDROID";
    public static final  String CHANNEL_NAME = "Default";
    String role;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String title = data.get("title");
        String body = data.get("body");
        String messageType = data.get("messagetype");

        Intent intent;

        SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
        role = preferences.getString("role", null);

        // Any role other than exactly "STAFF", including no stored role, opens the parents home.
        if( "STAFF".equals(role) )
            intent = new Intent(this, HomeActivity.class);
        else
            intent = new Intent(this, ParentsHomeActivity.class);

        intent.putExtra("apikey", preferences.getString("apikey", ""));
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are closed and that instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        );

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            // The channel is created only once. Later messages find it and keep whatever settings
            // it already has.
            if( notificationManager.getNotificationChannel( CHANNEL_ID ) == null ){

                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );

                notificationChannel.enableLights( true );
                notificationChannel.enableVibration( true );
                notificationChannel.setLightColor( Color.GREEN );
                notificationChannel.setVibrationPattern( new long[]{500, 500, 500, 500, 500} );
                notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );

                notificationManager.createNotificationChannel( notificationChannel );

            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
