/*
 * Handles incoming Firebase Cloud Messaging data messages, reading Romanian or Russian texts from
 * the payload according to the stored locale. Any message with a messageGuid gets a receipt time
 * written to the Realtime Database. A "ping" action is answered by writing the ping response time
 * and then stopping. Other messages are saved to the local SQLite "messages" table and shown as a
 * notification that opens MainActivity with the message details. Saving and showing both depend on
 * whether an action is present and whether a Firebase user is signed in.
 */
package md.msoft.orasulprotejat.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.data.DBHelper;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.AppUtils;

public class FbMessageService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(MainApplication.TAG, "Message data payload: " + remoteMessage.getData());

        // Any locale code other than "ro" (compared case-insensitively) falls back to the Russian
        // fields; a key missing from the payload leaves the text null.
        String title = PreferenceRepository.current().getLocaleCode().toLowerCase().equals("ro") ? remoteMessage.getData().get("titleRo")
                : remoteMessage.getData().get("titleRu");

        String body = PreferenceRepository.current().getLocaleCode().toLowerCase().equals("ro") ? remoteMessage.getData().get("bodyRo")
                : remoteMessage.getData().get("bodyRu");

        String pushMessageDialogTitle = PreferenceRepository.current().getLocaleCode().toLowerCase().equals("ro") ? remoteMessage.getData().get("dialogTitleRo")
                : remoteMessage.getData().get("dialogTitleRu");

        String action = remoteMessage.getData().get("action");

        String messageGuid = remoteMessage.getData().get("messageGuid");

        // updateChildren merges only the dateReceived field under clients/<clientId>/push/<guid>,
        // so other fields already stored for that push are kept.
        if (messageGuid != null) {
            Map<String, Object> updatePush = new HashMap<>();
            updatePush.put("dateReceived", AppUtils.getJsonNowDate());
            MainApplication.database.getReference("clients")
                    .child(PreferenceRepository.current().getClientId().trim())
                    .child("push")
                    .child(messageGuid)
                    .updateChildren(updatePush);
        }

        if (action != null) {
            // A ping stamps dateLastPingResponse both under the client's device entry and under
            // the top-level devices entry. The return then skips local storage and the
            // notification entirely.
            if (action.equals("ping")) {
                Map<String, Object> pingUpdate = new HashMap<>();

                pingUpdate.put("dateLastPingResponse", AppUtils.getJsonNowDate());

                MainApplication.database.getReference("clients")
                        .child(PreferenceRepository.current().getClientId().trim())
                        .child("devices")
                        .child(PreferenceRepository.current().getDeviceId())
                        .updateChildren(pingUpdate);

                MainApplication.database.getReference("devices")
                        .child(PreferenceRepository.current().getDeviceId().trim())
                        .updateChildren(pingUpdate);

                return;
            } else {
                // The row is written here with the original localized title and body, before the
                // video-archive branch replaces them, and even when no user is signed in.
                writeToDB(title, body);
                if (action.equals("requestVideoArhive")) {

                    pushMessageDialogTitle = getString(R.string.information);
                    title = getString(R.string.video_archive_push_title);
                    // Status values other than 1 to 4 keep the localized body from the payload. A
                    // missing or non-numeric status makes Integer.valueOf throw
                    // NumberFormatException.
                    switch (Integer.valueOf(remoteMessage.getData().get("requestVideoArhiveStatus"))) {
                        case 1: {
                            body = getString(R.string.status_changed_1);
                            break;
                        }
                        case 2: {
                            body = getString(R.string.status_changed_2);
                            break;
                        }
                        case 3: {
                            body = getString(R.string.status_changed_3);
                            break;
                        }
                        case 4: {
                            body = getString(R.string.status_changed_4);
                            break;
                        }
                    }
                }

                // The notification is shown only to a signed-in Firebase user, although the
                // message was already stored above.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    sendNotification(title, body, pushMessageDialogTitle, messageGuid);
                }
            }
        } else {
            // Without an action, both the notification and the local row require a signed-in user,
            // so such messages are dropped entirely when no one is signed in.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                sendNotification(title, body, pushMessageDialogTitle, messageGuid);

                writeToDB(title, body);
            }
        }
    }

    /**
     * Opens a new DBHelper on each call and inserts one row per message. An insert failure is
     * caught and printed, so the database and helper are still closed afterwards.
     */
    private void writeToDB(String title, String body) {
        DBHelper dbHelper = new DBHelper(this);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put("id", UUID.randomUUID().toString());
            // Stored as milliseconds since the epoch.
            cv.put("date", new Date().getTime());
            cv.put("title", title);
            cv.put("body", body);

            db.insert("messages", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        db.close();

        dbHelper.close();
    }

    /**
     * The refreshed token is only logged; it is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String s) {
        Log.d(MainApplication.TAG, "Refreshed token: " + s);
    }

    private void sendNotification(String title, String body, String pushMessageDialogTitle, String messageGuid) {

        // MainActivity reads these extras to show the message as a dialog. A null guid is sent as
        // "" so the extra is always present.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("pushMessageBody", body);
        intent.putExtra("pushMessageDialogTitle", pushMessageDialogTitle);
        intent.putExtra("messageGuid", messageGuid == null ? "" : messageGuid);
        // If MainActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        // From Android 12 on, every PendingIntent must declare whether it is mutable, so
        // FLAG_IMMUTABLE is added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with the same target reuses one PendingIntent slot, so
            // FLAG_UPDATE_CURRENT gives it the extras of the latest notification.
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 on, so the channel id is applied only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        // The fixed id 0 means each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
