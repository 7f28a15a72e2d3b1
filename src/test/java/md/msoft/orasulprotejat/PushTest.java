/*
 * These Robolectric tests hand-built push messages to FbMessageService and check three results:
 * the rows in the local messages table, the notifications posted to the shadowed
 * NotificationManager, and the values written back to the Firebase database as read through
 * value(). The receive helper delivers one message to a new service instance and then idles, so
 * queued writes and notifications are in place before any assertion runs. Each test signs in as
 * user "1" first, which is why the written paths start with clients/1.
 */
package md.msoft.orasulprotejat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.data.DBHelper;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.service.FbMessageService;

public class PushTest extends AppTest {

    /**
     * The varargs are read as alternating key and value pairs, so receive("action", "ping",
     * "messageGuid", "p1") adds two data entries. An odd count throws
     * ArrayIndexOutOfBoundsException at data[i + 1].
     */
    private static void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // setupService creates the service and runs onCreate on each call, so no service object is
        // reused between messages.
        Robolectric.setupService(FbMessageService.class).onMessageReceived(message.build());
        // This idle lets the posted work from onMessageReceived finish before the caller asserts.
        idle();
    }

    /** Title and body of each stored message. */
    private static List<String> rows() {
        // A new helper is opened and closed on each call, so each call reads the table as it is at
        // that moment.
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // The query has no ORDER BY, so the tests index into the result only when they expect a
        // single row. Each entry joins title and body with a pipe, for example "Anunț|Lucrări
        // mâine".
        Cursor c = db.rawQuery("select title, body from messages", null);
        while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1));
        c.close();
        helper.close();
        return rows;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        // This list holds the notifications that were posted and not cancelled, which is why the
        // second test calls cancelAll before it checks the signed-out case.
        return shadowOf(manager()).getAllNotifications();
    }

    @Test
    public void pushIsStoredShownAndAcknowledged() {
        signIn("1");
        // titleRu is sent as well, yet under the default RO locale both the stored row and the
        // notification text use the Ro fields.
        receive("titleRo", "Anunț", "bodyRo", "Lucrări mâine", "titleRu", "Объявление", "messageGuid", "g1");
        assertEquals(1, rows().size());
        assertEquals("Anunț|Lucrări mâine", rows().get(0));
        assertEquals(1, notifications().size());
        assertEquals("Lucrări mâine", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The messageGuid "g1" becomes the key under clients/1/push, and dateReceived is set there
        // when the message arrives.
        assertNotNull(value("clients/1/push/g1/dateReceived"));
    }

    @Test
    public void pingVideoArchiveStatusAndSignedOutMessagesAreHandledApart() {
        signIn("1");
        // The ping reply is written twice, once under the user's own devices node and once under
        // the global devices node, both keyed by this device id.
        String deviceId = PreferenceRepository.current().getDeviceId();
        receive("action", "ping", "messageGuid", "p1");
        assertNotNull(value("clients/1/devices/" + deviceId + "/dateLastPingResponse"));
        assertNotNull(value("devices/" + deviceId + "/dateLastPingResponse"));
        // A ping is neither stored as a message nor shown as a notification.
        assertTrue(rows().isEmpty());
        assertTrue(notifications().isEmpty());

        // The status "3" selects R.string.status_changed_3 as the notification text, and the title
        // comes from video_archive_push_title. The stored row still keeps titleRo and bodyRo. This
        // message carries no messageGuid.
        receive("action", "requestVideoArhive", "requestVideoArhiveStatus", "3", "titleRo", "Arhivă", "bodyRo", "Cerere");
        assertEquals("Arhivă|Cerere", rows().get(0));
        Notification shown = notifications().get(0);
        assertEquals(string(R.string.status_changed_3), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(string(R.string.video_archive_push_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Clearing the notifications here means the emptiness check below applies only to the
        // signed-out message.
        manager().cancelAll();
        FirebaseAuth.getInstance().signOut();
        receive("titleRo", "Anunț", "bodyRo", "Text");
        // The count stays at the single row left by the video-archive message, so a message
        // received while signed out adds no row and posts no notification.
        assertEquals(1, rows().size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tappedNotificationOpensTheLatestPushAndMarksItOpened() throws Exception {
        signIn("1");
        receive("titleRo", "Alarmă la poartă", "bodyRo", "Mișcare detectată la 03:12", "messageGuid", "g-a");
        receive("titleRo", "Plată primită", "bodyRo", "Mulțumim, 40 lei", "messageGuid", "g-b");
        // The assertions expect the first listed notification's intent to open the later push
        // "g-b", not "g-a".
        notifications().get(0).contentIntent.send();
        // Sending the PendingIntent records a started activity, and building MainActivity from
        // that intent gives it the push extras.
        Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        idle();
        assertEquals("Mulțumim, 40 lei", dialogMessage());
        Map<?, ?> push = (Map<?, ?>) value("clients/1/push/g-b");
        assertEquals("Mulțumim, 40 lei", push.get("text"));
        assertNotNull(push.get("dateOpened"));
        // "g-a" was received but never opened, so it has no dateOpened.
        assertNull(((Map<?, ?>) value("clients/1/push/g-a")).get("dateOpened"));
    }
}
