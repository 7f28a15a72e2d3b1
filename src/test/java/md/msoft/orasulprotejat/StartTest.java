/*
 * These tests check what application start has already set up: the device id, the RO default
 * locale, the notification channel, the REST client, the image loader and the city list. They then
 * follow the route from Splash through Startup to Main, and check the language toggle on the
 * startup screen. Further tests cover the Russian device default and the logging of a
 * package-removed broadcast.
 */
package md.msoft.orasulprotejat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.activity.SplashActivity;
import md.msoft.orasulprotejat.activity.StartupActivity;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.CityRepository;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

public class StartTest extends AppTest {

    @Test
    public void startSetsUpTheAppAndSplashOpensStartup() {
        // No activity has been built yet, so these values come from application start alone.
        assertTrue(PreferenceRepository.current().isDeviceIdSet());
        assertEquals("RO", PreferenceRepository.current().getLocaleCode());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(string(R.string.default_notification_channel_id)));
        assertNotNull(RestClient.apiInterface);
        assertTrue(ImageLoader.getInstance().isInited());
        // The city list arrives asynchronously, so the test idles before it checks for "Chișinău".
        idle();
        assertTrue(CityRepository.current().getAllData().contains("Chișinău"));

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(StartupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The splash controller's resume sets the visibility flag and pause clears it.
        assertTrue(MainApplication.isActivityVisible());
        splash.pause();
        assertFalse(MainApplication.isActivityVisible());
    }

    @Test
    @Config(qualifiers = "ru")
    public void firstStartOnARussianDeviceKeepsRussian() {
        assertEquals("RU", PreferenceRepository.current().getLocaleCode());
    }

    @Test
    public void signedInUserGoesOnToTheMainScreen() {
        signIn("1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent startup = nextStartedActivity();
        // For a signed-in user, StartupActivity starts MainActivity and finishes itself.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageToggleReopensTheScreenInTheOtherLanguage() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TextView toggle = activity.findViewById(R.id.tvLang);
        assertEquals("RU", toggle.getText().toString());
        toggle.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("RU", PreferenceRepository.current().getLocaleCode());

        StartupActivity russian = Robolectric.buildActivity(StartupActivity.class, nextStartedActivity()).setup().get();
        assertEquals("RO", ((TextView) russian.findViewById(R.id.tvLang)).getText().toString());
        // The regular expression requires at least one Cyrillic letter without fixing the exact
        // wording of the button.
        assertTrue(((TextView) russian.findViewById(R.id.btActivation)).getText().toString().matches(".*[А-Яа-я].*"));

        ((TextView) russian.findViewById(R.id.tvLang)).performClick();
        // A second click switches the stored preference back to RO.
        assertEquals(LocaleHelper.LocaleCode.RO, LocaleHelper.getCurrentPreferenceLocaleCodeEnum());
    }

    @Test
    public void packageRemovalIsLogged() {
        ShadowLog.clear();
        // A package-removed broadcast with a package URI should make a registered receiver log an
        // INFO line containing "UNINSTALL" under the tag "OrasulProtejat".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:some.app")));
        idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OrasulProtejat"))
            logged |= item.type == Log.INFO && item.msg.contains("UNINSTALL");
        assertTrue(logged);
        // The receiver stays registered after it handles the broadcast.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
