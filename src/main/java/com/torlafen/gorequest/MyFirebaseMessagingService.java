package com.torlafen.gorequest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        GORequestApp ad = (GORequestApp) this.getApplication();
        ad.setRegistrationId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        GORequestApp ad = (GORequestApp) this.getApplication();
        ad.getSiteForLocation();

        // send log if enabled
        ad.GOLog("Received push notification:" + data.toString());

        // create and send the notification
        sendNotification(notification,data);
    }

    /*
        Create and show a simple notification containing the received FCM message
     */
    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        GORequestApp ad = (GORequestApp) this.getApplication();
        String appName = ad.getAppName();

        String message = data.get("message");
        String site = data.get("site");
        String requestNum = data.get("requestNum");
        String tag = data.get("tag");
        String status = data.get("status");
        String url = data.get("url");

        Intent intent = null;
        // Without a tag, only a message with a notification payload is shown; data-only messages
        // are dropped.
        if (tag == null) {
            if (notification != null) {
                // put up the notification within this app
                intent = new Intent(this, MainGORequest.class);
                message = notification.getBody();
            }
            else {
                return;
            }
        }
        else if (tag.equals("notify")) {
            // notification with only a URL: big popup
            intent = new Intent(this, ViewIssue.class);
            intent.putExtra("curId", 0);
            intent.putExtra("URL", url);
            intent.putExtra("topic", "");
        }
        else {
            // update to one that's on the phone
            ExistingIssues currentData = new ExistingIssues(this);
            // A notification tagged with anything other than "notify" is treated as a status
            // change for a case stored on this phone, looked up by site and request number.
            Cursor currentCursor = currentData.getRecord(site,requestNum);
            if (currentCursor.moveToFirst()) {
                // we have it: go to specific record
                intent = new Intent(this, ViewIssue.class);
                String curUrl = currentData.getURL(currentCursor);
                String curTopic = currentData.getTopic(currentCursor);
                long curId = currentData.getId(currentCursor);
                currentCursor.close();

                // update status in database
                currentData.updateStatus(site, requestNum, status);

                intent.putExtra("curId", curId);
                intent.putExtra("URL", curUrl);
                intent.putExtra("topic", curTopic);

            }
            else {
                // issue not found, just go to list of items
                currentCursor.close();
                intent = new Intent(this, TrackIssues.class);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One notification, and one PendingIntent, for each request and tag: FLAG_UPDATE_CURRENT
        // gives a replaced notification's PendingIntent the new extras; FLAG_ONE_SHOT means it
        // works only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (requestNum+tag).hashCode() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Put up the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setLights(Color.YELLOW, 1000, 300);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag key is the request number plus the push tag, so a later push for the same
        // request replaces its notification and other requests keep theirs.
        notificationManager.notify(requestNum+tag, NOTIFICATION_ID, notificationBuilder.build());
    }
}
