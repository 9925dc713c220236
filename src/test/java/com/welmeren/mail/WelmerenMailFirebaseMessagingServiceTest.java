/*
 * Tests the messaging service's push handling. A push with a notification part and an empty one
 * must each post a notification on the welmeren_mail_fcm channel, raise the stored badge and send
 * the launcher badge broadcasts. assertBadgeBroadcasts is shared with MainActivityTest, which uses
 * it to check the badge reset at launch.
 */
package com.welmeren.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelmerenMailFirebaseMessagingServiceTest {

    /** The three OEM badge broadcasts were sent last, with the given count. */
    static void assertBadgeBroadcasts(int count) {
        // The badge updates must be the last three broadcasts, in this order. Any broadcast sent
        // after them breaks the check, and fewer than three throws IndexOutOfBoundsException.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent samsung = sent.get(sent.size() - 3);
        Intent htc = sent.get(sent.size() - 2);
        Intent other = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", samsung.getAction());
        assertEquals(count, samsung.getIntExtra("badge_count", -1));
        assertEquals("com.welmeren.mail.MainActivity",
            samsung.getStringExtra("badge_count_class_name"));
        assertEquals(count, htc.getIntExtra("com.htc.launcher.action.COUNT", -1));
        // This broadcast carries the count as text and an empty string for zero, for example "2"
        // for two mails and "" after a reset.
        assertEquals(count > 0 ? String.valueOf(count) : "",
            other.getStringExtra("android.intent.extra.update_application_message_text"));
    }

    @Test
    public void pushShowsNotificationAndBumpsBadge() {
        Application app = RuntimeEnvironment.getApplication();
        WelmerenMailFirebaseMessagingService service =
            Robolectric.setupService(WelmerenMailFirebaseMessagingService.class);
        Bundle push = new Bundle();
        // gcm.n.e set to 1 marks the bundle as carrying a notification part, so RemoteMessage
        // exposes the gcm.n.title and gcm.n.body values through getNotification.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "From Ana");
        push.putString("gcm.n.body", "Lunch?");

        service.onMessageReceived(new RemoteMessage(push));
        // An empty message has no notification part, so the service falls back to its own title
        // and text, as the checks on the second notification show.
        service.onMessageReceived(new RemoteMessage(new Bundle()));

        // Each push adds one to zm_badge, starting from 0: 0 → 1 → 2.
        assertEquals(2, MainActivityTest.prefs().getInt("zm_badge", 0));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The ids 1 and 2 match the badge count after each push, and so does each notification's
        // number.
        Notification first = shadowOf(nm).getNotification(1);
        assertEquals("welmeren_mail_fcm", first.getChannelId());
        assertEquals("From Ana", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, first.number);
        // Tapping the notification must open MainActivity.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Notification second = shadowOf(nm).getNotification(2);
        assertEquals("WELMEREN Mail", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New encrypted mail", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, second.number);
        assertBadgeBroadcasts(2);
    }
}
