/*
 * Feeds data messages to the app's messaging service and reads back the notification it posts,
 * checking title, text, what a tap opens and which expanded style is used. A second test refreshes
 * the messaging token and checks that both login and a later sync carry it to the back end's
 * account record.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import backend.BackEnd;

public class MessagingTest extends AppTest {

    /**
     * Delivers one message to a freshly created service and returns the notification with id 0;
     * each call reads that same id, so the newest message replaces the one before.
     */
    private Notification push(Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /**
     * The intent saved inside the notification's content PendingIntent, i.e. what a tap would
     * launch.
     */
    private static Intent tapOpens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesBecomeNotificationZero() {
        // A url key makes the tap open that address with ACTION_VIEW, and the notification gets no
        // expanded style.
        Notification link = push(Map.of("title", "Frost", "message", "Cold tonight", "url", "https://www.portal.example/frost"));
        assertEquals("Frost", shadowOf(link).getContentTitle());
        assertEquals("Cold tonight", shadowOf(link).getContentText());
        assertEquals(Intent.ACTION_VIEW, tapOpens(link).getAction());
        assertEquals("https://www.portal.example/frost", tapOpens(link).getDataString());
        assertNull(link.extras.getString(Notification.EXTRA_TEMPLATE));

        // Without a url the tap opens the list screen; this message is 36 characters against 12
        // above and comes out as big text.
        Notification longText = push(Map.of("title", "Frost", "message", "Cold tonight, cover the plants early"));
        assertEquals(AfterLoginScreen.class.getName(), tapOpens(longText).getComponent().getClassName());
        assertEquals(Notification.BigTextStyle.class.getName(), longText.extras.getString(Notification.EXTRA_TEMPLATE));

        // An image key gives the big picture style, whatever the message length.
        Notification picture = push(Map.of("title", "Frost", "message", "Cold", "image", "https://www.portal.example/frost.png"));
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(AfterLoginScreen.class.getName(), tapOpens(picture).getComponent().getClassName());

        // A title alone still yields a notification.
        Notification titleOnly = push(Map.of("title", "Frost"));
        assertEquals("Frost", shadowOf(titleOnly).getContentTitle());
    }

    @Test
    public void refreshedMessagingTokenGoesOutWithLoginAndSync() throws Exception {
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // The token stays the same for the whole process, so this value is what the app will send.
        String token = FirebaseInstanceId.getInstance().getToken();

        loggedIn();
        assertEquals(token, BackEnd.account("demo").getString("pushToken"));

        // Removing the stored token proves the next sync sends it again, not only login.
        BackEnd.account("demo").remove("pushToken");
        runCycle();
        assertEquals(token, BackEnd.account("demo").getString("pushToken"));
    }
}
