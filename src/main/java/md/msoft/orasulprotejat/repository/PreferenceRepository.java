/*
 * Singleton over the app's default SharedPreferences that stores client, profile, phone and locale
 * settings. Only the locale code and device id are cached in fields: they are read once when the
 * instance is built and kept in step by their update methods. Every other getter reads storage on
 * each call. When MainApplication.context is null, getPreferences returns null, so getters fall
 * back to "", 0 or false and storage writes are skipped. Write failures are caught and passed to
 * CrashLogHelper rather than thrown.
 */
package md.msoft.orasulprotejat.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.helper.CrashLogHelper;

public class PreferenceRepository {
    /**
     * Key strings under which values are stored; renaming one makes previously saved values
     * unreachable.
     */
    private final static String KEY_LOCALE_CODE = "LOCALE_CODE";
    private final static String KEY_DEVICE_ID = "DEVICE_ID";
    private final static String KEY_CLIENT_ID = "CLIENT_ID";

    private final static String KEY_CLIENT_STATUS = "CLIENT_STATUS";

    private final static String KEY_CLIENT_DATE_REGISTRATION = "CLIENT_DATE_REGISTRATION";
    private final static String KEY_ABONENT_NUMBER = "ABONENT_NUMBER";
    private final static String KEY_ACCESS_TO_COUNT_CAR = "ACCESS_TO_COUNT_CAR";
    private final static String KEY_PHONE = "PHONE";
    private final static String KEY_PHONE_COUNTRY = "PHONE_COUNTRY";
    private final static String KEY_USER_NAME = "USER_NAME";
    private final static String KEY_PROFILE_CONFIRMED = "PROFILE_CONFIRMED";

    private static PreferenceRepository instance;

    /**
     * Cached copies of the stored locale code and device id, holding "" when nothing is stored.
     */
    private String localeCode;
    private String deviceId;

    /**
     * The first call builds the instance and loads the cached fields. If MainApplication.context
     * is still null then, both fields stay null until updateLocaleCode or updateDeviceId sets
     * them.
     */
    public static PreferenceRepository current() {
        if (instance == null) {
            instance = new PreferenceRepository();
        }

        return instance;
    }

    public static SharedPreferences getPreferences() {
        Context context = MainApplication.context;

        if (context == null) {
            return null;
        }

        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private PreferenceRepository() {
        loadDataFromPreferences();
    }

    private void loadDataFromPreferences() {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return;
        }

        this.deviceId = prefs.getString(KEY_DEVICE_ID, "");
        this.localeCode = prefs.getString(KEY_LOCALE_CODE, "");
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public void updateClientId( String value) {
        try {
            if (getPreferences() != null) {
                // apply() updates the in-memory values at once and writes to disk in the
                // background, so a following getter already sees the new value.
                getPreferences().edit().putString(KEY_CLIENT_ID, value).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    public void updateClientDateRegistration( String value) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_CLIENT_DATE_REGISTRATION, value).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    /**
     * Stored as an int; getClientStatus returns 0 when unset.
     */
    public void updateClientStatus(int value) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putInt(KEY_CLIENT_STATUS, value).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }


    /**
     * A null Boolean fails on unboxing inside the try, so the error is logged and nothing is
     * stored.
     */
    public void updateAccessToCountCar(Boolean s) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putBoolean(KEY_ACCESS_TO_COUNT_CAR,s).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }
    public void updateAbonentNumber( String value) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_ABONENT_NUMBER, value).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }
    public void updateUserName( String userName) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_USER_NAME,userName).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    public void updatePhone( String phone) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_PHONE,phone).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }
    public void updatePhoneCountry( String phone) {
        try {
            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_PHONE_COUNTRY,phone).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    /**
     * The field is set before storage is touched, so getLocaleCode reflects the value even when no
     * preferences are available.
     */
    public void updateLocaleCode(String value) {
        this.localeCode = value;

        try {
            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_LOCALE_CODE, value).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    /**
     * False for both null and "", e.g. when the instance was built without a context or nothing
     * was stored.
     */
    public boolean isLocaleCodeSet() {
        return !TextUtils.isEmpty(localeCode);
    }

    public boolean isDeviceIdSet() {
        return !TextUtils.isEmpty(deviceId);
    }

    /**
     * Reads storage directly each time. Returns "" when no context is available or no id is
     * stored.
     */
    public String getClientId() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return "";
        }

        return prefs.getString(KEY_CLIENT_ID, "");
    }
    /**
     * Returns 0 when no status was ever saved or no context exists.
     */
    public int getClientStatus() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return 0;
        }

        return prefs.getInt(KEY_CLIENT_STATUS, 0);
    }

    public String getClientDateRegistration() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return "";
        }

        return prefs.getString(KEY_CLIENT_DATE_REGISTRATION, "");
    }

    public String getAbonentNumber() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return "";
        }

        return prefs.getString(KEY_ABONENT_NUMBER, "");
    }

    public String getUserName() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return "";
        }

        return prefs.getString(KEY_USER_NAME, "");
    }

    public String getPhone() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return "";
        }

        return prefs.getString(KEY_PHONE, "");
    }


    /**
     * The result is boxed from a primitive, so it is never null here.
     */
    public Boolean getAccessToCountCar() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return false;
        }

        return prefs.getBoolean(KEY_ACCESS_TO_COUNT_CAR, false);
    }

    public String getPhoneCountry() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return "";
        }

        return prefs.getString(KEY_PHONE_COUNTRY, "");
    }

    /**
     * Returns the cached value, not a fresh read, so it can be null as described for the cached
     * fields.
     */
    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * An empty id is still cached and saved; it is only reported to CrashLogHelper first.
     */
    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;

        try {
            if (TextUtils.isEmpty(deviceId)) {
                CrashLogHelper.logException(new Exception("Empty Device ID"));
            }

            if (getPreferences() != null) {
                getPreferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    /**
     * A null value fails on unboxing, so the error is logged and nothing is stored.
     */
    public void updateProfileConfirmed(Boolean deviceId) {

        try {

            if (getPreferences() != null) {
                getPreferences().edit().putBoolean(KEY_PROFILE_CONFIRMED, deviceId).apply();
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }


    public Boolean getProfileConfirmed() {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            return false;
        }

        return prefs.getBoolean(KEY_PROFILE_CONFIRMED, false);
    }

}
