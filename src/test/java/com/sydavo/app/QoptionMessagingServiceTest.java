/*
 * Robolectric tests of how QoptionMessagingService handles pushes. push builds an intent whose
 * extras are the push data and starts the service with it; the @Before step grants notification
 * permission and stores u1 as the signed-in uid, so each test checks filtering by uid and id
 * against that state.
 */
package com.sydavo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QoptionMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = QoptionMessagingService.notificationManager(context);

    /** Delivers a push the way the host does: an intent on the service whose extras are its data. */
    private void push(String... data) {
        Intent intent = new Intent(context, QoptionMessagingService.class);
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int index = 0; index < data.length; index += 2) intent.putExtra(data[index], data[index + 1]);
        // startCommand delivers the intent to onStartCommand, which turns its extras into the
        // message data.
        Robolectric.buildService(QoptionMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Before
    public void signInWithNotificationsAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        QoptionMessagingService.settings(context).edit().putString("client_uid", "u1").commit();
    }

    @Test
    public void pushForTheSignedInUidPostsANotificationThatOpensTheApp() {
        push("uid", "u1", "id", "n_1", "title", "Order filled", "body", "EUR/USD closed");
        StatusBarNotification shown = manager.getActiveNotifications()[0];
        assertEquals("n_1", shown.getTag());
        // Each push is posted under its id as tag with fixed id 1, so a later push naming the same
        // id can cancel it, as below.
        assertEquals(1, shown.getId());
        Notification notification = shown.getNotification();
        assertEquals("Order filled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("EUR/USD closed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_qoption_status, notification.getSmallIcon().getResId());
        // Tapping it opens MainActivity with the push id in the extra that launch uses in
        // MainActivityTest.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("n_1", open.getStringExtra("qoption_notification_id"));

        push("uid", "u1", "id", "n_1", "action", "cancel");
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void pushForAnotherUidOrWithAMalformedIdIsDropped() {
        // Each is dropped: another uid, an id with a space, and no id at all.
        push("uid", "u2", "id", "n_1");
        push("uid", "u1", "id", "n 1");
        push("uid", "u1");
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
