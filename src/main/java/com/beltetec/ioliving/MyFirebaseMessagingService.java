/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads "title"
 * and "message" from the data map, plus either "image" or "url". A message with an "image" key
 * gets a big-picture notification whose image is downloaded synchronously before posting. Any
 * other message gets a text notification that opens its link, or returns to AfterLoginScreen. Both
 * paths post with notification id 0, so each new notification replaces the one this service showed
 * before.
 */
package com.beltetec.ioliving;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.beltetec.ioliving.common.Log2;
import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The tap target depends on url: a non-empty url is opened with ACTION_VIEW, while null or ""
     * falls back to AfterLoginScreen. CLEAR_TOP closes any activities stacked above an existing
     * AfterLoginScreen in the task.
     */
    private void showUrlNotification(String title, String body, String url) {
        Intent intent;
        // Start activity AfterLogInScreen and show notification banner
        // if the url is defined then show the link in browser
        if (url != null && url.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        else {
            intent = new Intent(this, AfterLoginScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Need PendingIntent type to open the activity from notification
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Build notification banner and set its parameters
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_show_chart_white_24dp)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // For long notification we add BigTextStyle
        if (body != null && body.length() > 30) {
            // Only bodies longer than 30 characters get the expandable style. A 45-character body
            // shows in full when expanded, while a null body or one of 30 characters or fewer
            // stays on the single collapsed line.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 is shared with showImageNotification, so a new message of either kind
        // replaces the visible one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build() );
    }

    /**
     * Returns null instead of throwing when the URL is malformed or the connection fails, since
     * both raise IOException. decodeStream also yields null for data it cannot decode.
     */
    private static Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            // too bad don't add the image to the notification
        }
        return bitmap;
    }

    /**
     * A tap always opens AfterLoginScreen; any "url" sent along with an image is not used here.
     */
    private void showImageNotification(String title, String body, String imageUrl) {
        Intent intent;

        intent = new Intent(this, AfterLoginScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Need PendingIntent type to open the activity from notification
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_show_chart_white_24dp)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // This blocks on the network until the image arrives or the connection fails.
        Bitmap bitmap = downloadBitmap(imageUrl);

        // bitmap is null here when downloadBitmap failed.
        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build() );
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log2.info("MyFirebaseMessagingService", "onMessageReceived()");
        final Map<String, String> data = remoteMessage.getData();
        // Only the presence of the key matters, so even an empty "image" value takes the image
        // path. A missing title or message is passed on as null.
        if(data.containsKey("image")){
            showImageNotification(data.get("title"),data.get("message"),data.get("image"));
        }
        else{
            showUrlNotification(data.get("title"),data.get("message"),data.get("url"));
        }
    }
}
