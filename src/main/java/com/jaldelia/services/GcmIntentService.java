/*
 * Handles incoming push intents handed over by GcmBroadcastReceiver. For an ordinary message with
 * non-empty extras, it reads the post id, post text, photo source and message, then posts a
 * notification that opens HomeActivity for that post. completeWakefulIntent is reached for skipped
 * message types as well as handled ones.
 */
package com.jaldelia.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.receivers.GcmBroadcastReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.social.masq.R;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted-message types from GCM fall through without a notification.
        if (extras != null && !extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // post_id arrives as a string extra; a missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            int post_id = Integer.valueOf(extras.getString("post_id"));
            String post = extras.getString("post");
            String photo_src = extras.getString("photo_src");
            String message = extras.getString("message");
            // The argument order is deliberate: message becomes the notification title and post
            // becomes its body text.
            sendNotification(message, post, photo_src, post_id);
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String title, String msg, String imageUri, int post_id) {
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("post_id", post_id);
        intent.putExtra("from_notification", true);
        // Intent matching for PendingIntent ignores extras, so the post id is also set as the
        // action. This keeps each post's PendingIntent distinct instead of letting one post's
        // extras overwrite another's.
        intent.setAction(Integer.toString(post_id));

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, which
        // here means one for the same post.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setLights(Color.BLUE, 500, 3000)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(msg);

        // An empty photo source means no large icon. imageUri must not be null, because equals is
        // called on it. loadImageSync blocks until the image is fetched.
        if (!imageUri.equals("")) {
            mBuilder.setLargeIcon(ImageLoader.getInstance().loadImageSync(imageUri));
        }
        mBuilder.setContentIntent(contentIntent);

        // Using post_id as the notification id means a new push for the same post replaces the
        // earlier notification. Because of setOnlyAlertOnce, that replacement does not alert the
        // user again.
        mNotificationManager.notify(post_id, mBuilder.build());
    }

}
