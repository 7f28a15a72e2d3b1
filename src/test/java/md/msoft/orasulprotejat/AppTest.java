package md.msoft.orasulprotejat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.repository.CityRepository;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.repository.StreetRepository;
import stubs.backend.BackendServer;

/**
 * Runs each test as a fresh app process would: the stand-ins of stubs/ on 127.0.0.1 with the
 * sample data, the app's settings pointed at them, and the static state the app keeps dropped
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The static field is shared by every subclass in the JVM, so the backend starts once and
        // keeps its port across test classes.
        if (backend == null) {
            // Retrofit answers on the main thread only where it sees Android's VM, as on a device.
            String vm = System.getProperty("java.vm.name");
            // With initialize set to true, Platform is loaded while the name reads Dalvik. The
            // real name is restored at once.
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
            System.setProperty("java.vm.name", vm);

            // Set before the database is first used, so it loads this data.
            System.setProperty("database.data", "stubs/data/database.json");
            // Port 0 lets the system pick a free port. The URLs below use the port actually bound.
            backend = BackendServer.start(0, "stubs/data/backend.json");
            System.setProperty("api.base.url", "http://127.0.0.1:" + backend.port() + "/api/mobile/");
            System.setProperty("camera.host", "http://127.0.0.1:" + backend.port());
        }
    }

    /** The host step a device does through the manifest's FirebaseInitProvider. */
    @Before
    public void initFirebaseApp() {
        // Drops the previous test's FirebaseApp so the provider can create the default app again.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "md.msoft.orasulprotejat.firebaseinitprovider");
    }

    @After
    public void resetProcessState() throws Exception {
        FirebaseAuth.getInstance().signOut();
        MainApplication.currentUser = null;
        FirebaseDatabase.reset();
        // Nulling each instance makes the next test build its own. A kept one would carry the
        // former test's data into it.
        for (Class<?> c : new Class<?>[]{CityRepository.class, StreetRepository.class, PreferenceRepository.class}) {
            setStatic(c, "instance", null);
        }
        // The default EventBus is process-wide. Dropping it also discards subscribers registered
        // by the finished test's screens.
        setStatic(EventBus.class, "defaultInstance", null);
        // destroy() lets the next test's application initialise the loader again.
        ImageLoader.getInstance().destroy();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on c itself. A missing name throws
        // NoSuchFieldException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; answers over HTTP come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because HTTP answers come from real threads that the
        // paused looper does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                // The short sleep gives those threads time to post their results before the looper
                // is idled again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown since the last reset. A dialog without a message view
        // fails here.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the positive button of the latest dialog. */
    protected static void pressPositive() {
        // button1 is the platform id of a dialog's positive button.
        latestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The main screen of a signed-in client, once the drawer has opened its first item. */
    protected static MainActivity openMain(String clientId) {
        return startMain(clientId).get();
    }

    /** As openMain, with the controller that takes the screen through its lifecycle. */
    protected static ActivityController<MainActivity> startMain(String clientId) {
        signIn(clientId);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 400 ms covers the drawer's 300 ms delay before the first item opens.
        idleFor(400);
        return main;
    }

    /** Chooses a drawer item; the screen switches after the drawer's 300 ms delay. */
    protected static void openItem(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idleFor(400);
    }

    protected static Object value(String path) {
        return FirebaseDatabase.getInstance().read(path).getValue();
    }

    /** What a sign-in leaves behind: the client id stored, this device under the client, the user signed in. */
    protected static void signIn(String clientId) {
        PreferenceRepository.current().updateClientId(clientId);
        String deviceId = PreferenceRepository.current().getDeviceId();
        Map<String, Object> device = new HashMap<>();
        device.put("clientId", clientId);
        device.put("deviceId", deviceId);
        // The device is written under the client and under devices, since tests read both paths.
        FirebaseDatabase.getInstance().getReference("clients").child(clientId).child("devices").child(deviceId).updateChildren(device);
        FirebaseDatabase.getInstance().getReference("devices").child(deviceId).updateChildren(device);
        FirebaseAuth.getInstance().signInWithCustomToken("uid:" + clientId);
        // Lets the sign-in complete before the current user is read.
        idle();
        MainApplication.currentUser = FirebaseAuth.getInstance().getCurrentUser();
    }
}
