/*
 * Hosts the main screen: a toolbar with a navigation drawer whose items swap fragments into one
 * container, open external links, show an info dialog or sign out. onCreate wires the drawer and
 * records and shows a push message passed in the launch intent. It also subscribes two Firebase
 * Realtime Database listeners, one on the client entry and one on this device's entry under it,
 * and starts a Retrofit call for the subscriber info; onDestroy removes both listeners. onResume
 * writes the device's last-activity data. Both listeners and the empty-id check share one outcome:
 * a dialog whose OK signs out, clears MainApplication.currentUser and returns to StartupActivity.
 * Client id, device id, client status and profile data are read from and written to
 * PreferenceRepository.current() throughout.
 */
package md.msoft.orasulprotejat.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import md.msoft.orasulprotejat.CustomActivity;
import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.model.Client;
import md.msoft.orasulprotejat.data.result.AbonentInfoResult;
import md.msoft.orasulprotejat.fragment.AddRequestForVideoArchiveFragment;
import md.msoft.orasulprotejat.fragment.CamerasFragment;
import md.msoft.orasulprotejat.fragment.ContactFragment;
import md.msoft.orasulprotejat.fragment.ParkingFragment;
import md.msoft.orasulprotejat.fragment.PaymentsFragment;
import md.msoft.orasulprotejat.fragment.ProfileFragment;
import md.msoft.orasulprotejat.fragment.PushHistoryFragment;
import md.msoft.orasulprotejat.fragment.RequestVideoArchiveFragment;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.AppUtils;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the drawer item listener itself, so onCreate can pass this to the NavigationView and
 * also call onNavigationItemSelected directly to open the first item.
 */
public class MainActivity extends CustomActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Public so onBackPressed can turn the drawer indicator back on after leaving the video
     * archive request form.
     */
    public ActionBarDrawerToggle toggle;
    /**
     * Null until onCreateOptionsMenu runs; the navigation branches and onBackPressed read it to
     * show or hide the refresh and delete actions.
     */
    public Menu mainMenu;
    NavigationView navigationView;
    TextView pushId;
    TextView pushDataTitle;
    TextView pushDataText;
    TextView pushDataTime;

    /**
     * Pending subscriber-info request; set in onCreate and cleared by the response callback after
     * a non-null client id or a non-200 status has been handled.
     */
    Call<AbonentInfoResult> callUserInfo;
    /**
     * Held so onDestroy can remove mDevicesValueEventListener from the same query it was added to.
     */
    private Query queryDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FirebaseInstanceId.getInstance().getToken();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle draws the drawer icon in the toolbar and follows the drawer's open state;
        // syncState makes the icon match the drawer's current state.
        toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Opens the first menu item as the start screen; the fragment swap itself is posted 300 ms
        // later, and its branches read mainMenu, which onCreateOptionsMenu assigns.
        onNavigationItemSelected(navigationView.getMenu().getItem(0));
        navigationView.getMenu().getItem(0).setChecked(true);
        // Parking starts hidden; the subscriber-info response later shows it only when
        // accessToCountCar is true.
        navigationView.getMenu().findItem(R.id.navigation_parking).setVisible(false);

        // A launch from a push notification carries the message in the extras pushMessageBody,
        // pushMessageDialogTitle and messageGuid.
        if (getIntent() != null) {
            String pushMessageBody = getIntent().getStringExtra("pushMessageBody");
            String pushMessageDialogTitle = getIntent().getStringExtra("pushMessageDialogTitle");
            String pushMessageGuid = getIntent().getStringExtra("messageGuid");
            // With a non-empty guid, the opening is recorded under clients/{clientId}/push/{guid}
            // as dateOpened plus the body text; updateChildren leaves the entry's other fields as
            // they are.
            if (pushMessageGuid != null && !pushMessageGuid.isEmpty()) {
                Map<String, Object> values = new HashMap<>();
                values.put("dateOpened", AppUtils.getJsonNowDate());
                values.put("text", pushMessageBody);
                MainApplication.database.getReference("clients")
                        .child(PreferenceRepository.current().getClientId().trim())
                        .child("push")
                        .child(pushMessageGuid)
                        .updateChildren(values);
            }

            if (pushMessageBody != null) {
                // A body without a title still gets a dialog, titled with the generic info string;
                // without a body no dialog appears even if a guid was recorded.
                if (pushMessageDialogTitle == null)
                    pushMessageDialogTitle = getString(R.string.info);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(pushMessageDialogTitle);
                alert.setMessage(pushMessageBody);
                alert.setPositiveButton("OK", null);
                alert.show();
            }
        }

        // Removes the action bar shadow.
        getSupportActionBar().setElevation(0);

        // Points at this device's entry under the client's devices node;
        // mDevicesValueEventListener receives its current value once and then every change,
        // including removal.
        queryDevices = MainApplication.database.getReference("clients")
                .child(PreferenceRepository.current().getClientId().trim())
                .child("devices")
                .child(PreferenceRepository.current().getDeviceId());

        queryDevices.addValueEventListener(mDevicesValueEventListener);

        // No stored client id (an empty value) shows the not-found dialog instead of listening to
        // the client entry.
        if (PreferenceRepository.current().getClientId().trim().isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.error));
            alert.setMessage(getString(R.string.abonent_not_found));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FirebaseAuth.getInstance().signOut();
                    MainApplication.currentUser = null;
                    MainActivity.this.startActivity(new Intent(MainActivity.this, StartupActivity.class));
                    finish();
                }
            });
            alert.show();
        } else {
            MainApplication.database.getReference("clients")
                    .child(PreferenceRepository.current().getClientId().trim())
                    .addValueEventListener(mClientValueEventListener);
        }

        // Requested over REST with the untrimmed client id and the stored locale code;
        // mUserInfoResult handles the answer.
        callUserInfo = RestClient.apiInterface.abonentInfo(
                PreferenceRepository.current().getClientId(),
                PreferenceRepository.current().getLocaleCode()
        );
        callUserInfo.enqueue(mUserInfoResult);

        // Replaces the toggle's default icon click: on the video archive request form the icon
        // acts as back, elsewhere it opens or closes the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.fragmentContainer);
                if (currentFragment instanceof AddRequestForVideoArchiveFragment)
                    onBackPressed();
                else if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        // When the notification permission is not granted, the system prompt is requested with
        // request code 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflation so later code can show or hide R.id.mi_refresh and
        // R.id.mi_delete.
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions act on whatever fragment fills the container; with a non-matching fragment they
        // do nothing, and the true return still reports the item as handled.
        final Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);

        switch (item.getItemId()) {
            case R.id.mi_refresh:
                // Refresh is only wired to the parking screen, the one navigation branch that
                // shows this action.
                if (currentFragment instanceof ParkingFragment)
                    ((ParkingFragment) currentFragment).refreshAllParkingData();
                break;

            case R.id.mi_delete:
                // Delete needs confirmation; on yes the request is removed and the form is left
                // through onBackPressed, which also restores the title and hides this action.
                if (currentFragment instanceof AddRequestForVideoArchiveFragment) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(getString(R.string.attention))
                            .setMessage(getString(R.string.delete_request_confirm))
                            .setNegativeButton(getString(R.string.no), null)
                            .setPositiveButton(
                                    getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // getRef() returns the reference the query was built
                                            // on, the clientRequestsVideoArchive node, so the
                                            // value removed is
                                            // clientRequestsVideoArchive/{requestId}; the ordering
                                            // and filter do not change which child is deleted.
                                            MainApplication.database
                                                    .getReference("clientRequestsVideoArchive")
                                                    .orderByChild("requestId")
                                                    .equalTo(((AddRequestForVideoArchiveFragment) currentFragment).requestId)
                                                    .getRef()
                                                    .child(((AddRequestForVideoArchiveFragment) currentFragment).requestId)
                                                    .removeValue();

                                            MainActivity.this.onBackPressed();
                                        }
                                    }
                            )
                            .show();

                }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version name comes from the package manager; when the lookup throws, appVersion is
        // written as the text (null).
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The same three values go to the client's device entry and to the top-level devices
        // entry; a changed value under clients is then reported to mDevicesValueEventListener.
        Map<String, Object> values = new HashMap<>();
        values.put("clientId", PreferenceRepository.current().getClientId());
        values.put("dateLastActiving", AppUtils.getJsonNowDate());
        values.put("appVersion", packageInfo == null ? "(null)" : packageInfo.versionName);
        MainApplication.database.getReference("clients")
                .child(PreferenceRepository.current().getClientId().trim())
                .child("devices")
                .child(PreferenceRepository.current().getDeviceId())
                .updateChildren(values);
        MainApplication.database.getReference("devices")
                .child(PreferenceRepository.current().getDeviceId())
                .updateChildren(values);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listeners that onCreate registered are released when the activity is destroyed;
        // removal must pass the same listener instances, or the listeners stay attached.
        MainApplication.database.getReference("clients")
                .child(PreferenceRepository.current().getClientId().trim())
                .removeEventListener(mClientValueEventListener);
        queryDevices.removeEventListener(mDevicesValueEventListener);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in three layers: an open drawer is only closed; the video archive
        // request form is left after the screen state is put back; otherwise the default back
        // runs, in some cases twice.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // Restores the request list's title and drawer icon, which the form had replaced with an
        // up arrow, before popping the form.
        if (fragment instanceof AddRequestForVideoArchiveFragment) {
            setTitle(getString(R.string.fragment_request_video_archive_title));
            mainMenu.findItem(R.id.mi_delete).setVisible(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(true);
            toggle.syncState();
            super.onBackPressed();
            return;
        }
        // A second default back step follows when the client status is 1, when no fragment was
        // shown, or when it was a CamerasFragment, so in these cases one press performs two back
        // steps.
        super.onBackPressed();
        if (PreferenceRepository.current().getClientStatus() == 1)
            super.onBackPressed();
        else if (fragment == null)
            super.onBackPressed();
        else if (fragment instanceof CamerasFragment)
            super.onBackPressed();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // The try covers closing the drawer and posting; the Runnable runs later on this thread's
        // looper, outside this catch.
        try {
            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

            // switch content after the drawer has had time to close
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction;

                    // Recorded in a static field of MainApplication before the switch, so it is
                    // set even for items that open a link, show a dialog or sign out.
                    MainApplication.navigationCurrentItem = item.getItemId();

                    // Each fragment branch follows the same steps: set the two actions'
                    // visibility, set the title, turn off the up arrow and replace the container's
                    // fragment.
                    switch (item.getItemId()) {
                        case R.id.navigation_profile:
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_my_profile_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, ProfileFragment.newInstance())
                                    .commit();
                            break;

                        case R.id.navigation_cameras:
                            // The only branch that checks mainMenu for null; the others assume
                            // onCreateOptionsMenu has already run.
                            if (MainActivity.this.mainMenu != null) {
                                MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                                MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            }
                            setTitle(getString(R.string.fragment_cameras_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, CamerasFragment.newInstance(false))
                                    .commit();
                            break;

                        case R.id.navigation_request_video_archive:
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_request_video_archive_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, RequestVideoArchiveFragment.newInstance())
                                    .commit();
                            break;

                        case R.id.navigation_push_notifications:
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_notification_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, PushHistoryFragment.newInstance(MainActivity.this))
                                    .commit();
                            break;

                        case R.id.navigation_favorite_cameras:
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_favorite_cameras_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, CamerasFragment.newInstance(true))
                                    .commit();
                            break;

                        case R.id.navigation_parking:
                            // Parking is the one screen that shows the refresh action, which
                            // onOptionsItemSelected routes to
                            // ParkingFragment.refreshAllParkingData.
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(true);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_parking_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, ParkingFragment.newInstance())
                                    .commit();
                            break;

                        case R.id.navigation_payments:
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_payments_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, PaymentsFragment.newInstance())
                                    .commit();
                            break;

                        case R.id.navigation_contacts:
                            MainActivity.this.mainMenu.findItem(R.id.mi_refresh).setVisible(false);
                            MainActivity.this.mainMenu.findItem(R.id.mi_delete).setVisible(false);
                            setTitle(getString(R.string.fragment_contact_title));
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.fragmentContainer, ContactFragment.newInstance())
                                    .commit();
                            break;

                        // Opens a fixed external channel link through ACTION_VIEW; the current
                        // fragment stays as it is.
                        case R.id.navigation_telegram:
                            Uri telegramUri = Uri.parse("https://t.me/astazi_cu_orasulmeuprotejat");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, telegramUri);
                            startActivity(browserIntent);
                            break;

                        // Opens a shared map link the same way, in whatever app handles the URL.
                        case R.id.navigation_google_maps:
                            Uri googleMapFullNavigation = Uri.parse("https://www.google.com/maps/d/edit?mid=1oEus9ScwfQD7MykkpCv0hiRyOLPkrfU&usp=sharing");
                            browserIntent = new Intent(Intent.ACTION_VIEW, googleMapFullNavigation);
                            startActivity(browserIntent);
                            break;

                        // Shows a fixed version string in a dialog, not the versionName that
                        // onResume writes.
                        case R.id.navigation_about:
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle(getString(R.string.info));
                            alert.setMessage("Orasul meu Protejat ver. 5.1");
                            alert.setPositiveButton("OK", null);
                            alert.show();
                            break;

                        // The device entries are removed from both the client's devices node and
                        // the top-level devices node before sign-out, so no stale device remains
                        // linked.
                        case R.id.navigation_logout:
                            MainApplication.database.getReference("clients")
                                    .child(PreferenceRepository.current().getClientId().trim())
                                    .child("devices")
                                    .child(PreferenceRepository.current().getDeviceId())
                                    .removeValue();
                            MainApplication.database.getReference("devices")
                                    .child(PreferenceRepository.current().getDeviceId())
                                    .removeValue();

                            // Signing out, clearing the cached user, starting StartupActivity and
                            // finishing is the same sequence the not-found dialogs run on OK.
                            FirebaseAuth.getInstance().signOut();
                            MainApplication.currentUser = null;
                            MainActivity.this.startActivity(new Intent(MainActivity.this, StartupActivity.class));
                            finish();
                            break;
                    }
                }
            }, 300);
        } catch (Exception ex) {
            // Errors are logged to the database under errors, keyed by a timestamp without time
            // zone, with the message, the place and both ids; if that write throws, it is ignored
            // and the method still returns true.
            Map<String, Object> crash = new HashMap<>();
            crash.put("exception", ex.getMessage());
            crash.put("place", "MainActivity.java onNavigationItemSelected");
            crash.put("clientId", PreferenceRepository.current().getClientId());
            crash.put("deviceId", PreferenceRepository.current().getDeviceId());
            try {
                MainApplication.database.getReference("errors").child(AppUtils.getJsonNowDateWithoutTimeZone())
                        .updateChildren(crash);
            } catch (Exception ex1) {
            }
        }
        return true;
    }

    /**
     * Watches clients/{clientId}; registered in onCreate only when the client id is not empty, and
     * removed in onDestroy.
     */
    private ValueEventListener mClientValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                // A missing client entry stores status -1 and shows the not-found dialog; any
                // exception from show() is swallowed.
                if (dataSnapshot.getValue() == null) {
                    PreferenceRepository.current().updateClientStatus(-1);
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle(getString(R.string.error));
                    alert.setMessage(getString(R.string.abonent_not_found));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FirebaseAuth.getInstance().signOut();
                            MainApplication.currentUser = null;
                            MainActivity.this.startActivity(new Intent(MainActivity.this, StartupActivity.class));
                            finish();
                        }
                    });
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }

                } else {
                    Client client = dataSnapshot.getValue(Client.class);
                    // Events with an unchanged ClientState return early, so the dialog or toast
                    // appears only on a change: stored 2 and incoming 5 stores 5 and shows the
                    // suspended dialog, and a later event still carrying 5 shows nothing.
                    if (PreferenceRepository.current().getClientStatus() == client.ClientState)
                        return;

                    PreferenceRepository.current().updateClientStatus(client.ClientState);
                    // States 4, 5 and 6 count as suspended: the dialog cannot be cancelled, and
                    // its OK only closes it without signing out. Any other state shows a status-ok
                    // toast.
                    if
                    (
                            PreferenceRepository.current().getClientStatus() == 4
                                    || PreferenceRepository.current().getClientStatus() == 5
                                    || PreferenceRepository.current().getClientStatus() == 6
                    ) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(getString(R.string.error));
                        alert.setCancelable(false);
                        alert.setMessage(getString(R.string.abonent_suspended));
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        try {
                            alert.show();
                        } catch (Exception e) {
                        }
                    } else {
                        Toast.makeText(
                                MainActivity.this,
                                getString(R.string.abonent_status_ok),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } catch (Exception ex) {
                // Exceptions, for example from converting the snapshot into Client, are printed
                // and otherwise ignored.
                ex.printStackTrace();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Watches this device's entry under the client; an entry that is missing, or whose key differs
     * from the stored device id ignoring case, ends the session through a dialog whose OK signs
     * out.
     */
    private ValueEventListener mDevicesValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // With a matching key nothing happens, so ordinary updates such as onResume's writes
            // stay silent.
            if (dataSnapshot.exists()) {
                if (!dataSnapshot.getKey().toLowerCase()
                        .equals(PreferenceRepository.current().getDeviceId().toLowerCase())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle(getString(R.string.error));
                    alert.setMessage(getString(R.string.device_not_found));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FirebaseAuth.getInstance().signOut();
                            MainApplication.currentUser = null;
                            MainActivity.this.startActivity(new Intent(MainActivity.this, StartupActivity.class));
                            finish();
                        }
                    });
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                }
            } else {
                // Reached when the entry is absent, for example after logout removed
                // clients/{clientId}/devices/{deviceId}.
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(getString(R.string.error));
                alert.setMessage(getString(R.string.device_not_found));
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseAuth.getInstance().signOut();
                        MainApplication.currentUser = null;
                        MainActivity.this.startActivity(new Intent(MainActivity.this, StartupActivity.class));
                        finish();
                    }
                });
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Handles the subscriber-info answer by updating PreferenceRepository, the drawer header and
     * the parking item.
     */
    private Callback<AbonentInfoResult> mUserInfoResult = new Callback<AbonentInfoResult>() {
        @Override
        public void onResponse(Call<AbonentInfoResult> call, Response<AbonentInfoResult> response) {
            if (response.code() == 200) {
                // The abonent number is stored before the null check, so a null clientId is stored
                // too before the toast and return.
                PreferenceRepository.current().updateAbonentNumber(response.body().clientId);
                if (response.body().clientId == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.user_not_found), Toast.LENGTH_LONG).show();
                    return;
                }
                // The country code is derived from the full phone number and then cut off it
                // below; the stored country value keeps the plus sign in front of the code.
                String code = AppUtils.getCountryCodeByPhoneNumber(response.body().phone);
                try {
                    // The local number is the rest after "+" and the code: "+37368123456" with
                    // "373" gives "68123456". Any exception here is written under "errors", keyed
                    // by the current time, and then the country code below is still saved.
                    PreferenceRepository.current().updatePhone(response.body().phone.substring(code.length() + 1));
                } catch (Exception ex) {
                    Map<String, Object> crash = new HashMap<>();
                    crash.put("exception", ex.getMessage());
                    crash.put("place", "MainActivity.java mUserInfoResult.onResponse");
                    crash.put("clientId", PreferenceRepository.current().getClientId());
                    crash.put("deviceId", PreferenceRepository.current().getDeviceId());
                    try {
                        MainApplication.database.getReference("errors").child(AppUtils.getJsonNowDateWithoutTimeZone())
                                .updateChildren(crash);
                    } catch (Exception ex1) {
                    }
                }
                PreferenceRepository.current().updatePhoneCountry("+" + code);
                PreferenceRepository.current().updateAccessToCountCar(response.body().accessToCountCar);
                // The name is stored and shown in the drawer header as first and last name
                // separated by a space; a null part appears as the text null.
                PreferenceRepository.current().updateUserName(String.format("%s %s", response.body().firstName, response.body().lastName));
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.title)).setText(response.body().firstName + " " + response.body().lastName);
                // Without an abonent value the subtitle line is hidden; otherwise it reads
                // "abonent: " followed by the value.
                if (response.body().abonent == null) {
                    navigationView.getHeaderView(0).findViewById(R.id.subTitle).setVisibility(View.GONE);
                } else {
                    ((TextView) navigationView.getHeaderView(0).findViewById(R.id.subTitle)).setText("abonent: " + response.body().abonent);
                }
                // Shows the parking item that onCreate hid when accessToCountCar is true, and
                // keeps it hidden otherwise.
                navigationView.getMenu().findItem(R.id.navigation_parking)
                        .setVisible(response.body().accessToCountCar);
            } else {
                // Only a 200 code is parsed. Any other status goes out as an ErrorEvent on the
                // default EventBus, and a network failure goes to CallbackErrorHandler.
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            // Cleared once the answer has been handled, except after the null-clientId return
            // above.
            callUserInfo = null;
        }

        @Override
        public void onFailure(Call<AbonentInfoResult> call, Throwable t) {
            // A failed call goes to the shared error handler; nothing here changes the screen or
            // callUserInfo.
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    /**
     * Called from a language label in the layout; the label text picks the locale: "RU" selects
     * LocaleCode.RU, and any other text selects LocaleCode.RO.
     */
    public void ChangeLangClick(View view) {
        String lang=((TextView)view).getText().toString();

        if(lang.equals("RU")){
            LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
        }else{
            LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
        }
        // The activity is finished and restarted with its own intent behind a slide animation, so
        // onCreate runs again after the locale update.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        startActivity(getIntent());
    }
    @Override
    public void onClick(View view) {
    }

}
