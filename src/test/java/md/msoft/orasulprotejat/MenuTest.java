/*
 * Exercises the drawer items other than cameras for a signed-in client. These are video-archive
 * requests, push history kept in the local SQLite database, the profile, payments, contacts,
 * outside links, about and logout. Each test opens the main screen, switches to an item, and reads
 * the fragment in fragmentContainer and the views it shows. Database writes are followed by idle()
 * so the app's listeners run, and lists filled from HTTP answers are awaited with waitFor. Some
 * tests recreate the screen, or leave a fragment before its answer comes, to cover screen turns
 * and late answers.
 */
package md.msoft.orasulprotejat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.activity.StartupActivity;
import md.msoft.orasulprotejat.adapter.PaymentAdapter;
import md.msoft.orasulprotejat.data.DBHelper;
import md.msoft.orasulprotejat.data.model.PushMessage;
import md.msoft.orasulprotejat.data.result.AbonentPaymentResult;
import md.msoft.orasulprotejat.fragment.AddRequestForVideoArchiveFragment;
import md.msoft.orasulprotejat.fragment.ContactFragment;
import md.msoft.orasulprotejat.fragment.PaymentsFragment;
import md.msoft.orasulprotejat.fragment.ProfileFragment;
import md.msoft.orasulprotejat.fragment.PushHistoryFragment;
import md.msoft.orasulprotejat.fragment.RequestVideoArchiveFragment;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

public class MenuTest extends AppTest {

    /**
     * Signs in, opens the main screen and then the given item; openItem waits out the drawer's
     * delay.
     */
    private static MainActivity openMain(String clientId, int item) {
        MainActivity main = openMain(clientId);
        openItem(main, item);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        // Looks up the id inside the content view, so the fields of the current fragment are
        // found.
        return text(main.findViewById(android.R.id.content), id);
    }

    /**
     * Waits for exactly count requests. It then measures with spec 0, which is UNSPECIFIED, and
     * lays out at 1000 by 5000 so every row has a view holder.
     */
    private static View requestRow(MainActivity main, int count, int i) {
        RecyclerView list = main.findViewById(R.id.listRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void videoArchiveRequestIsSavedListedOpenedAndDeleted() {
        MainActivity main = openMain("1", R.id.navigation_request_video_archive);
        assertEquals(string(R.string.no_requests_video_archive), text(main, R.id.empty_view));
        // The fab opens the add form. Its requestId is read first because the saved entry is
        // stored under that key.
        main.findViewById(R.id.fab).performClick();
        idle();
        String requestId = ((AddRequestForVideoArchiveFragment) shown(main)).requestId;
        main.findViewById(R.id.btSaveRequestVideoArchive).performClick();
        // Saving with empty fields only shows a toast. Once the fields are filled, confirming
        // writes the request with clientId "1", status 0 (read back as Long) and the three texts.
        assertEquals(string(R.string.field_must_filled), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.edTimeRequest)).setText("12.03.2024 10:00");
        ((EditText) main.findViewById(R.id.edWhatHappen)).setText("Zgarieturi");
        ((EditText) main.findViewById(R.id.edWichCamera)).setText("Parcarea");
        main.findViewById(R.id.btSaveRequestVideoArchive).performClick();
        pressPositive();
        Map<?, ?> saved = (Map<?, ?>) value("clientRequestsVideoArchive/" + requestId);
        assertEquals("1", saved.get("clientId"));
        assertEquals(0L, saved.get("status"));
        assertEquals("12.03.2024 10:00", saved.get("timeRequest"));
        assertEquals("Zgarieturi", saved.get("whatHappen"));
        assertEquals("Parcarea", saved.get("wichCamera"));
        assertEquals(string(R.string.request_saved), dialogMessage());
        pressPositive();

        // Back in the list, the single row shows status_0 and a creation time formatted as
        // day.month.year hour:minute.
        View row = requestRow(main, 1, 0);
        assertEquals(string(R.string.status_0), text(row, R.id.tvStatusRequest));
        assertTrue(text(row, R.id.tvDataRequest).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        row.performClick();
        idle();
        assertEquals("Parcarea", text(main, R.id.edWichCamera));
        // Opening the row shows its fields. The delete menu item, once confirmed, removes the
        // entry, returns to the list and shows its empty view.
        main.onOptionsItemSelected(main.mainMenu.findItem(R.id.mi_delete));
        pressPositive();
        assertNull(value("clientRequestsVideoArchive/" + requestId));
        assertTrue(shown(main) instanceof RequestVideoArchiveFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void openedRequestIsReadOnlyUnlessNewAndShowsItsDownloadLink() {
        // Creates four requests, r0 to r3, with statuses 0, 1, 3 and 3; only r2 has a download
        // link.
        Integer[] statuses = {0, 1, 3, 3};
        for (int i = 0; i < 4; i++) {
            Map<String, Object> request = new HashMap<>();
            request.put("clientId", "1");
            request.put("status", statuses[i]);
            request.put("dateCreated", "2024-03-05T14:07:00.000Z");
            request.put("downloadUrl", i == 2 ? "https://cameras.example/a.mp4" : null);
            FirebaseDatabase.getInstance().getReference("clientRequestsVideoArchive").child("r" + i).updateChildren(request);
        }
        MainActivity main = openMain("1", R.id.navigation_request_video_archive);
        for (int i = 0; i < 4; i++) {
            // For each opened request, only status 0 gives an editable form with a save button.
            // Status 3 shows the download line, and only a present link shows the share icon; r3
            // shows url_not_found instead.
            requestRow(main, 4, i).performClick();
            idle();
            assertEquals(i == 0, main.findViewById(R.id.edTimeRequest).isEnabled());
            assertEquals(i == 0, main.findViewById(R.id.btSaveRequestVideoArchive).getVisibility() == View.VISIBLE);
            assertEquals(i >= 2, main.findViewById(R.id.tvDowbloadUrl).getVisibility() == View.VISIBLE);
            assertEquals(i == 2, main.findViewById(R.id.imgShared).getVisibility() == View.VISIBLE);
            if (i == 2) {
                assertEquals("https://cameras.example/a.mp4", text(main, R.id.tvDowbloadUrl));
                main.findViewById(R.id.imgShared).performClick();
                // Sharing starts a chooser whose EXTRA_INTENT carries the link as EXTRA_TEXT.
                Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("https://cameras.example/a.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
            }
            if (i == 3) assertEquals(string(R.string.url_not_found), text(main, R.id.tvDowbloadUrl));
            main.onBackPressed();
            idle();
        }
        // Once the list is left, emptying the requests reaches no listener of it.
        openItem(main, R.id.navigation_contacts);
        FirebaseDatabase.getInstance().getReference("clientRequestsVideoArchive").removeValue();
        idle();
    }

    @Test
    public void pushHistoryAndANewArchiveRequestOutliveATurnOfTheScreen() {
        // Recreating the screen while push history is shown keeps that fragment. idleFor(400) lets
        // the recreated screen's delayed drawer switch pass before the archive item is opened.
        ActivityController<MainActivity> turned = startMain("1");
        openItem(turned.get(), R.id.navigation_push_notifications);
        turned.recreate();
        idle();
        assertTrue(shown(turned.get()) instanceof PushHistoryFragment);
        idleFor(400);
        openItem(turned.get(), R.id.navigation_request_video_archive);
        turned.get().findViewById(R.id.fab).performClick();
        idle();
        // The form opened before the second recreate must save under the same requestId after it,
        // so both the form and its id survive the turn.
        String requestId = ((AddRequestForVideoArchiveFragment) shown(turned.get())).requestId;
        // The form is filled again before the recreated screen's 300 ms switch to the first item.
        turned.recreate();
        idle();
        MainActivity main = turned.get();
        ((EditText) main.findViewById(R.id.edTimeRequest)).setText("12.03.2024 10:00");
        ((EditText) main.findViewById(R.id.edWhatHappen)).setText("Zgarieturi");
        ((EditText) main.findViewById(R.id.edWichCamera)).setText("Parcarea");
        main.findViewById(R.id.btSaveRequestVideoArchive).performClick();
        pressPositive();
        assertEquals("Parcarea", ((Map<?, ?>) value("clientRequestsVideoArchive/" + requestId)).get("wichCamera"));
    }

    /**
     * Inserts a row straight into the messages table, using the title as the id.
     */
    private static void storeMessage(SQLiteDatabase db, long date, String title) {
        ContentValues cv = new ContentValues();
        cv.put("id", title);
        cv.put("date", date);
        cv.put("title", title);
        cv.put("body", "Text " + title);
        db.insert("messages", null, cv);
    }

    @Test
    public void pushHistoryListsNewestFirstRefreshesDeletesAndShares() throws Exception {
        // Opens the app's DBHelper database directly, so the rows exist before the screen reads
        // them.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        storeMessage(db, 1000L, "Old");
        storeMessage(db, 2000L, "New");
        MainActivity main = openMain("1", R.id.navigation_push_notifications);
        ListView list = main.findViewById(R.id.listHistoryPush);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.lbEmpty).getVisibility());

        // After three more messages, onRefresh reloads the list. Sorted by date, newest first, the
        // five rows are Newest 3000, New 2000, Old 1000, Older 500 and Oldest 100, so index 2 is
        // Old.
        storeMessage(db, 3000L, "Newest");
        storeMessage(db, 500L, "Older");
        storeMessage(db, 100L, "Oldest");
        ((PushHistoryFragment) shown(main)).onRefresh();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        assertEquals(5, list.getChildCount());
        assertEquals("Newest", text(list.getChildAt(0), R.id.pushDataTitle));
        assertEquals("Old", text(list.getChildAt(2), R.id.pushDataTitle));

        // Row 0 is checked, then the list is scrolled to show row 2 first, and row 2 is checked.
        list.setItemChecked(0, true);
        idle();
        list.setSelection(2);
        idle();
        assertEquals(2, list.getFirstVisiblePosition());
        list.setItemChecked(2, true);
        // After the scroll, child 0 shows position 2, which is checked, and it must carry the
        // pushSelected background.
        assertEquals(main.getColor(R.color.pushSelected), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // The list's action mode is read from AbsListView's private field, because its menu is
        // needed to press share and delete.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) field.get(list);
        mode.getMenu().performIdentifierAction(R.id.action_share_push, 0);
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the title and body of each checked message, Newest and Old, and
        // nothing of the unchecked New.
        assertTrue(shared.contains("Newest\nText Newest") && shared.contains("Old\nText Old") && !shared.contains("New\n"));

        // Deleting the two checked messages after confirmation leaves 3 rows in the table and in
        // the adapter, in date order starting with New and then Older.
        mode.getMenu().performIdentifierAction(R.id.action_delete_push, 0);
        pressPositive();
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "messages"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("New", ((PushMessage) list.getAdapter().getItem(0)).title);
        assertEquals("Older", ((PushMessage) list.getAdapter().getItem(1)).title);
    }

    @Test
    public void profileShowsReadOnlyFieldsWithTheSplitPhoneAndOpensPayments() throws Exception {
        // Client 2's profile is read-only and splits the stored phone into the country code +40
        // and the remaining digits. The woman button carries the highlight colour and the man
        // button the default colour.
        MainActivity main = openMain("2", R.id.navigation_profile);
        waitFor(() -> text(main, R.id.edFirstName).equals("Maria"));
        assertEquals("Bălți", text(main, R.id.edCity));
        assertEquals("+40", text(main, R.id.edCountryCode));
        assertEquals("712345678", text(main, R.id.edPhone));
        assertFalse(main.findViewById(R.id.edPhone).isEnabled());
        assertEquals(main.getColor(R.color.colorReviewButton), ((TextView) main.findViewById(R.id.btWoman)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.colorFontDefault), ((TextView) main.findViewById(R.id.btMan)).getCurrentTextColor());
        main.findViewById(R.id.btPaymentHistory).performClick();
        idle();
        assertTrue(shown(main) instanceof PaymentsFragment);

        // Leaving the profile before its answer arrives.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, ProfileFragment.newInstance()).commitNow();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, ContactFragment.newInstance()).commitNow();
        // The 500 ms sleep and the idle give the profile's pending answer time to arrive after the
        // fragment has been replaced; the test only needs nothing to fail.
        Thread.sleep(500);
        idle();
    }

    @Test
    public void paymentsListAMonthARow() {
        // Client 1 has three months of payments, and the first row's date includes the year.
        // onRefresh empties the adapter at once, and the reload then brings the 3 rows back.
        MainActivity main = openMain("1", R.id.navigation_payments);
        ListView list = main.findViewById(R.id.listPayment);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.dataText).contains("2024"));
        ((PaymentsFragment) shown(main)).onRefresh();
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void paymentRowShowsOnlyPresentServicesAndSumsTotals() {
        // Only services 1 and 3 appear, so every service-2 line is hidden. The totals trace as
        // follows: debt 10.2 + 5.1 = 15,30; to pay 50 + 20 = 70,00; paid 40 + 25 = 65,00. The
        // grand total, 85,30, is debt plus to pay. Amounts show two decimals with a comma.
        String json = "{'data':[{'month':'Mai 2024','debitorDetail':[{'serviceType':1,'amount':10.2},{'serviceType':3,'amount':5.1}],"
                + "'toPaymentDetail':[{'serviceType':1,'amount':50},{'serviceType':3,'amount':20}],"
                + "'paymentDetail':[{'serviceType':1,'amount':40},{'serviceType':3,'amount':25}]}]}";
        AbonentPaymentResult result = new Gson().fromJson(json, AbonentPaymentResult.class);
        // The adapter is built directly from the parsed data with a null parent, so no screen is
        // needed.
        View row = new PaymentAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(result.data)).getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.dolg_service1).getVisibility());
        for (int id : new int[]{R.id.dolg_service2, R.id.to_pay_service2, R.id.pay_service2})
            assertEquals(View.GONE, row.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pay_service3).getVisibility());
        assertEquals("15,30", text(row, R.id.dolg_total_amount));
        assertEquals("70,00", text(row, R.id.to_pay_total_amount));
        assertEquals("65,00", text(row, R.id.pay_total_amount));
        assertEquals("85,30", text(row, R.id.grand_total_amount));
    }

    @Test
    public void contactsShowTheSite() {
        // The site field must show ApiConstants.SITE_URL as set for the tests.
        MainActivity main = openMain("1", R.id.navigation_contacts);
        assertEquals("https://portal.example", text(main, R.id.tvSite));
    }

    @Test
    public void linksOpenTheBrowserAndAboutShowsTheVersion() {
        // The link items start ACTION_VIEW intents, one to the t.me host and one to a /maps path.
        // The about item shows a dialog that mentions version 5.1.
        MainActivity main = openMain("1", R.id.navigation_telegram);
        Intent telegram = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("t.me", telegram.getData().getHost());
        openItem(main, R.id.navigation_google_maps);
        Intent map = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().getPath().startsWith("/maps"));
        openItem(main, R.id.navigation_about);
        assertTrue(dialogMessage().contains("5.1"));
    }

    @Test
    public void logoutRemovesTheDeviceAndSignsOut() {
        // Logout removes both device nodes and clears the user held by MainApplication along with
        // the auth session. It then starts the startup screen and finishes the main one.
        MainActivity main = openMain("1", R.id.navigation_logout);
        String deviceId = PreferenceRepository.current().getDeviceId();
        assertNull(value("clients/1/devices/" + deviceId));
        assertNull(value("devices/" + deviceId));
        assertNull(MainApplication.currentUser);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(StartupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
