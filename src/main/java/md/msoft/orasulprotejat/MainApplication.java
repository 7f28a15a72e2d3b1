/*
 * Sets up the application once when the process starts. It captures the application context and
 * stores a device id and locale in preferences. It then opens the Firebase database with disk
 * persistence, touches CityRepository and creates the notification channel. Next it initialises
 * the REST client, registers a package-removal receiver and configures the global image loader, in
 * that order. Static fields expose the signed-in user, the database and the context to the rest of
 * the app. The lifecycle callbacks keep one flag that is true between an activity's resume and
 * pause, readable through isActivityVisible.
 */
package md.msoft.orasulprotejat;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.receivers.SmsReceiver;
import md.msoft.orasulprotejat.repository.CityRepository;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.AppUtils;

/**
 * Only onActivityResumed and onActivityPaused do any work; initApplication registers the callbacks.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set at startup from FirebaseAuth and replaced by ActivationCodeActivity after a custom-token
     * sign-in.
     */
    public static FirebaseUser currentUser;
    public static int navigationCurrentItem;
    public static FirebaseDatabase database;
    /**
     * Written by every activity, not only the main one.
     */
    private static boolean applicationActivityIsVisible; // видимость главной активити для приложения
    public static final String TAG = "OrasulProtejat";
    /**
     * Application context, so it outlives any single activity.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        initApplication();
    }

    private void initApplication() {
        // Assigned before every other init step.
        context = getApplicationContext();

        initAppPreferences();
        initFirebase();
        // Called only for its side effect; the returned instance is discarded.
        CityRepository.current();
        initFirebaseMessaging();

        RestClient.init();
        registerSmsReceiver();
        initImageLoader();
        // Registered last, so the visibility flag is tracked only after every other step has
        // finished.
        registerActivityLifecycleCallbacks(this);
    }

    // registers SmsReceiver for package removal broadcasts
    private void registerSmsReceiver() {
        SmsReceiver broadCastSMS = new SmsReceiver();
        IntentFilter intentFilterSMS = new IntentFilter();

        // Only package-removal actions are matched. The "package" data scheme is required because
        // these broadcasts carry a package: URI as their data.
        intentFilterSMS.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilterSMS.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
        intentFilterSMS.addDataScheme("package");
        registerReceiver(broadCastSMS, intentFilterSMS);
    }

    private void initFirebase() {
        // Null when no user is signed in yet.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        // setPersistenceEnabled must run before any other use of this FirebaseDatabase instance,
        // so it follows getInstance directly. Data is then cached on disk and writes are queued
        // while offline.
        database.setPersistenceEnabled(true);
    }

    private void initFirebaseMessaging() {
        // Notification channels exist only from API 26 (O); older versions need no channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Creating a channel with an id that already exists does not duplicate it, so running
            // this on every start is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }


    private void initAppPreferences(){
//        Android ID mast is not rely for device identification.
//        A 64-bit number (as a hex string) that is randomly generated
//        on the device's first boot and should remain constant for the lifetime of the device,
//        (The value may change if a factory reset is performed on the device.)
        String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // When the system reports the literal "unknown", a fixed hard-coded id is used instead.
        // equals is called on the literal, so a null id cannot throw here.
        if ("unknown".equals(androidId)){
            androidId = "52000d62f4ad74bf";
        }

        // A null id falls back to a random UUID from AppUtils.
        if (androidId == null) androidId = AppUtils.createRandomUUID();
        // The id is written only once; later launches keep the stored value even if ANDROID_ID
        // changes.
        if (!PreferenceRepository.current().isDeviceIdSet())
            PreferenceRepository.current().updateDeviceId(androidId);

        // if application is started primary we will set preference locale to default
        if (!PreferenceRepository.current().isLocaleCodeSet())
            LocaleHelper.saveDefaultLocalePreference();
        // if preference locale changed we mast update app locale
        LocaleHelper.applyPreferenceLocale();

    }

    /*------------------------------------------------------------------------------------------*/
    // Реализация interface ActivityLifecycleCallbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
    @Override
    public void onActivityStarted(Activity activity) {
    }
    @Override
    public void onActivityResumed(Activity activity) {
        applicationActivityIsVisible = true;
    }
    @Override
    public void onActivityPaused(Activity activity) {
        // Android pauses the old activity before resuming the new one, so after a switch between
        // activities the flag ends true.
        applicationActivityIsVisible = false;
    }
    @Override
    public void onActivityStopped(Activity activity) {
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * False until some activity has resumed, because a static boolean starts false.
     */
    public static boolean isActivityVisible() {
        return applicationActivityIsVisible;
    }

    private void initImageLoader(){

        // ImageLoaderConfiguration for caching

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.camera_broken)
                .showImageForEmptyUri(R.drawable.camera_broken)
                .showImageOnFail(R.drawable.camera_broken).build();

        // These options become the defaults for any display call that passes none. ImageLoader
        // must be initialised like this before it is used anywhere.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
