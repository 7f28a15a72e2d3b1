/*
 * Drives the camera, favourite and parking lists of the main screen for a signed-in client against
 * the sample data, and checks the results in the views and in the database. The helpers wait for a
 * list to reach an expected row count, lay it out so that every row has a view holder, answer the
 * app's text-input dialogs and write single fields. Each database write is followed by idle() so
 * the app's listeners run before the next assertion. Lists filled from HTTP answers are filled on
 * other threads, so they are read only after waitFor.
 */
package md.msoft.orasulprotejat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Collections;
import java.util.Map;

import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.activity.ViewCameraActivity;
import md.msoft.orasulprotejat.adapter.ParkingAdapter;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

public class CamerasTest extends AppTest {

    /**
     * Waits until the adapter exists and holds exactly the given number of rows, so rows are never
     * read before the data behind them has arrived.
     */
    private static RecyclerView list(MainActivity main, int rows) {
        RecyclerView list = main.findViewById(R.id.listCameras);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    /**
     * Measuring exactly at 1000 by 5000 and laying out gives the list room to bind every row these
     * tests use. Without a layout pass, findViewHolderForAdapterPosition returns null and reading
     * itemView throws.
     */
    private static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types into the EditText of the latest AppCompat dialog and presses OK. */
    private static void answerDialog(String text) {
        // Expects the dialog's custom frame to hold a group whose first child is the EditText; any
        // other dialog layout makes these casts fail.
        ViewGroup custom = latestDialog().findViewById(R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(text);
        pressPositive();
    }

    /**
     * Updates one child of the node at path, then runs the main looper so the app's listeners see
     * the change before the next assertion. A null value deletes the child.
     */
    private static void write(String path, String key, Object value) {
        FirebaseDatabase.getInstance().getReference(path).updateChildren(Collections.singletonMap(key, value));
        idle();
    }

    /**
     * For client 1 the header must show the subscriber's name and number, and the parking item
     * must be visible. Opening the screen must stamp dateLastActiving and appVersion on this
     * device, both under devices and under the client.
     */
    @Test
    public void mainScreenShowsTheSubscriberAndMarksTheDeviceActive() {
        MainActivity main = openMain("1");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        waitFor(() -> text(header, R.id.title).equals("Ion Popescu"));
        assertTrue(text(header, R.id.subTitle).contains("100001"));
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.navigation_parking).isVisible());
        String deviceId = PreferenceRepository.current().getDeviceId();
        assertNotNull(((Map<?, ?>) value("devices/" + deviceId)).get("dateLastActiving"));
        assertNotNull(((Map<?, ?>) value("clients/1/devices/" + deviceId)).get("dateLastActiving"));
        assertEquals("5.1", ((Map<?, ?>) value("devices/" + deviceId)).get("appVersion"));
        assertEquals("5.1", ((Map<?, ?>) value("clients/1/devices/" + deviceId)).get("appVersion"));
    }

    @Test
    public void myCamerasShowTitlesSnapshotsAndWriteTogglesAndNames() {
        MainActivity main = openMain("1");
        RecyclerView list = list(main, 3);
        assertEquals("Intrarea blocului", text(row(list, 0), R.id.camItemTitle));
        assertEquals("Parcarea din curte", text(row(list, 1), R.id.camItemTitle));
        assertEquals("Parcarea de pe stradă", text(row(list, 2), R.id.camItemTitle));
        // Only row 0's play icon is checked; waitFor is needed because the icon turns visible some
        // time after the first bind.
        waitFor(() -> row(list, 0).findViewById(R.id.imagePlay).getVisibility() == View.VISIBLE);

        // Tapping favourite on row 1 sets IsFavorite on cam102. The car toggle on row 0 sets IsCar
        // on cam101 and leaves its favourite flag true, which the sample data already has.
        row(list, 1).findViewById(R.id.btFavoriteCam).performClick();
        idle();
        assertEquals(true, value("clientCameras/1/itemsAdd/cam102/IsFavorite"));
        row(list, 0).findViewById(R.id.btCar).performClick();
        idle();
        assertEquals(true, value("clientCameras/1/itemsAdd/cam101/IsCar"));
        assertEquals(true, value("clientCameras/1/itemsAdd/cam101/IsFavorite"));

        // A new name is stored as CamName in itemsAdd, and the row shows it at once.
        row(list, 2).findViewById(R.id.btEditCamTitle).performClick();
        answerDialog("Poarta");
        assertEquals("Poarta", value("clientCameras/1/itemsAdd/cam103/CamName"));
        assertEquals("Poarta", text(row(list, 2), R.id.camItemTitle));

        // The favourites list then holds cam101 and cam102 in that order, so its second row is the
        // camera favourited above.
        openItem(main, R.id.navigation_favorite_cameras);
        RecyclerView favourites = list(main, 2);
        assertEquals("Parcarea din curte", text(row(favourites, 1), R.id.camItemTitle));
    }

    @Test
    public void favouriteCamerasListOnlyFavourites() {
        // startMain is used here so that the controller can recreate the screen at the end of the
        // test.
        ActivityController<MainActivity> screen = startMain("1");
        openItem(screen.get(), R.id.navigation_favorite_cameras);
        RecyclerView list = list(screen.get(), 1);
        assertEquals("Intrarea blocului", text(row(list, 0), R.id.camItemTitle));
        // Marking cam102 as favourite in the database while the list is shown must grow the list
        // from 1 row to 2. A recreated screen must load the same 2 rows.
        write("clientCameras/1/itemsAdd/cam102", "IsFavorite", true);
        list(screen.get(), 2);
        list(screen.recreate().get(), 2);
    }

    @Test
    public void camerasWithoutLinksOrExtraDataLeaveTheOthersShown() {
        // Dropping cam101's Links and cam103's itemsAdd entry leaves 2 rows: the camera without
        // links is left out, while cam103 stays and keeps its own title. The parking list keeps
        // only cam102, so a camera's place in the parking list depends on its itemsAdd entry.
        write("clientCameras/1/items/cam101", "Links", null);
        write("clientCameras/1/itemsAdd", "cam103", null);
        MainActivity main = openMain("1");
        RecyclerView list = list(main, 2);
        assertEquals("Parcarea de pe stradă", text(row(list, 1), R.id.camItemTitle));
        openItem(main, R.id.navigation_parking);
        assertEquals("Parcarea din curte", text(row(list(main, 1), 0), R.id.camItemTitle));
    }

    @Test
    public void eachExtraDataChangeRedrawsTheListOnce() {
        MainActivity main = openMain("1");
        // Each pass writes a HouseNumber before the observer is registered, so the redraw it
        // causes is not counted. The value includes the menu id, so each pass writes a different
        // value.
        for (int item : new int[]{R.id.navigation_cameras, R.id.navigation_parking}) {
            openItem(main, item);
            RecyclerView list = list(main, item == R.id.navigation_parking ? 2 : 3);
            write("clientCameras/1/items/cam101", "HouseNumber", "14" + item);
            int[] changes = {0};
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
            // The single CamName change in itemsAdd must cause exactly one onChanged, on the
            // camera list and on the parking list alike.
            write("clientCameras/1/itemsAdd/cam102", "CamName", "Curte" + item);
            assertEquals(1, changes[0]);
        }
    }

    @Test
    public void aRowBoundToAnotherCameraIgnoresTheFormerSnapshot() throws Exception {
        // cam102's snapshot path is replaced before the list is built.
        write("clientCameras/1/itemsAdd/cam102", "UrlSnapshort", "/snapshots/cam102.png");
        RecyclerView list = list(openMain("1"), 3);
        View third = row(list, 2);
        // Swapping the data behind rows 1 and 2 and notifying rebinds the same view at position 2
        // to cam102, as assertSame checks.
        Collections.swap(((ParkingAdapter) list.getAdapter()).data, 1, 2);
        list.getAdapter().notifyDataSetChanged();
        assertSame(third, row(list, 2));
        // Waiting for row 1 and then 200 ms more lets any load begun for the view's earlier camera
        // finish. After that, the rebound view's play icon must still be GONE.
        waitFor(() -> row(list, 1).findViewById(R.id.imagePlay).getVisibility() == View.VISIBLE);
        Thread.sleep(200);
        idle();
        assertEquals(View.GONE, third.findViewById(R.id.imagePlay).getVisibility());
    }

    @Test
    public void tappingACameraPlaysItsStream() {
        // Tapping row 0 must start ViewCameraActivity. Building that activity from the same intent
        // must play cam101's stream link and leave the VideoView in the START state.
        MainActivity main = openMain("1");
        row(list(main, 3), 0).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(ViewCameraActivity.class.getName(), intent.getComponent().getClassName());
        ViewCameraActivity view = Robolectric.buildActivity(ViewCameraActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) view.findViewById(R.id.videoView));
        assertEquals("rtsp://cameras.example/live/cam101", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void parkingCountsFreePlacesAndEditsTheTotal() {
        // Parking rows come from the itemsAdd data: cam102 with a total of 20 and cam103 with 10.
        // Free places show "?" until they are asked for.
        MainActivity main = openMain("1");
        openItem(main, R.id.navigation_parking);
        RecyclerView list = list(main, 2);
        assertEquals("Parcarea din curte", text(row(list, 0), R.id.camItemTitle));
        assertEquals("20", text(row(list, 0), R.id.lbTotalParkingPlaces));
        assertEquals("10", text(row(list, 1), R.id.lbTotalParkingPlaces));

        // The row's own refresh button updates only that row, to 13. The menu refresh updates
        // every row, filling row 1 with 0 and keeping row 0 at 13.
        row(list, 0).findViewById(R.id.btRefreshFreePlaces).performClick();
        waitFor(() -> text(row(list, 0), R.id.lbFreePlaces).equals("13"));
        assertEquals("?", text(row(list, 1), R.id.lbFreePlaces));
        main.onOptionsItemSelected(main.mainMenu.findItem(R.id.mi_refresh));
        waitFor(() -> text(row(list, 1), R.id.lbFreePlaces).equals("0"));
        assertEquals("13", text(row(list, 0), R.id.lbFreePlaces));

        // A total of 25 is stored as CarCount; the database returns whole numbers as Long, hence
        // 25L. An empty answer leaves 25 in place.
        row(list, 0).findViewById(R.id.btEditTotalParkingPlaces).performClick();
        answerDialog("25");
        assertEquals(25L, value("clientCameras/1/itemsAdd/cam102/CarCount"));
        row(list, 0).findViewById(R.id.btEditTotalParkingPlaces).performClick();
        answerDialog("");
        assertEquals(25L, value("clientCameras/1/itemsAdd/cam102/CarCount"));
        // Setting IsCar on cam101 adds it as a third parking row.
        write("clientCameras/1/itemsAdd/cam101", "IsCar", true);
        list(main, 3);
    }

    @Test
    public void clientStatusChangesAndMissingEntriesAreReported() {
        ActivityController<MainActivity> main = startMain("1");
        // A change made while the screen is in the background is still reported.
        main.pause().stop();
        write("clients/1", "ClientState", 6);
        main.restart().resume();
        assertEquals(string(R.string.abonent_suspended), dialogMessage());
        // Each of the states 4, 5 and 6 must raise a new, non-cancelable dialog with the suspended
        // message. State 2 shows a toast saying the status is fine.
        for (int state : new int[]{4, 5, 6}) {
            Object before = latestDialog();
            write("clients/1", "ClientState", state);
            assertTrue(latestDialog() != before);
            assertEquals(string(R.string.abonent_suspended), dialogMessage());
            assertFalse(shadowOf(latestDialog()).isCancelable());
        }
        ShadowToast.reset();
        write("clients/1", "ClientState", 2);
        assertEquals(string(R.string.abonent_status_ok), ShadowToast.getTextOfLatestToast());

        // Removing this device under the client reports device_not_found. Removing the whole
        // client node then reports abonent_not_found.
        FirebaseDatabase.getInstance().getReference("clients/1/devices/" + PreferenceRepository.current().getDeviceId()).removeValue();
        idle();
        assertEquals(string(R.string.device_not_found), dialogMessage());
        FirebaseDatabase.getInstance().getReference("clients/1").removeValue();
        idle();
        assertEquals(string(R.string.abonent_not_found), dialogMessage());

        // Signed in with no client id stored.
        ShadowDialog.reset();
        // Because ShadowDialog.reset cleared the list of shown dialogs, the search below sees only
        // the dialogs of the screen built with an empty stored client id.
        PreferenceRepository.current().updateClientId("");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> string(R.string.abonent_not_found)
                .equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
    }

    @Test
    public void camerasScreenSaysWhenThereIsNothingToShowOrTheClientIsSuspended() {
        // Client 2 has no cameras and no parking: its menu hides the parking item, and the empty
        // view shows the no-access text.
        MainActivity maria = openMain("2");
        View header = ((NavigationView) maria.findViewById(R.id.nav_view)).getHeaderView(0);
        waitFor(() -> text(header, R.id.title).equals("Maria Ionescu"));
        assertFalse(((NavigationView) maria.findViewById(R.id.nav_view)).getMenu().findItem(R.id.navigation_parking).isVisible());
        assertEquals(string(R.string.no_access_to_camera), ((TextView) maria.findViewById(R.id.empty_view)).getText().toString());

        // The suspended state is set both in the database and in the stored preferences before
        // client 1 signs in. The cameras screen must then show the suspended text in its empty
        // view.
        write("clients/1", "ClientState", 5);
        PreferenceRepository.current().updateClientStatus(5);
        MainActivity ion = openMain("1");
        TextView empty = ion.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(string(R.string.abonent_suspended), empty.getText().toString());
    }
}
