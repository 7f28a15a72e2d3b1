/*
 * Keeps the app's language in step with the stored preference. It chooses between Romanian and
 * Russian and falls back to Romanian. The code is stored in PreferenceRepository, and the readers
 * return the default when it is missing or unreadable. applyPreferenceLocale pushes the stored
 * language into the JVM default and the app resources only when it differs from the current
 * configuration. updateCurrentLocale saves, then applies, then posts a LangChangedEvent, so
 * subscribers already see the new resources. saveDefaultLocalePreference seeds the preference from
 * the device's language.
 */
package md.msoft.orasulprotejat.helper;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.data.event.LangChangedEvent;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

import org.greenrobot.eventbus.EventBus;

public class LocaleHelper {
    public static final LocaleCode DEFAULT_CODE = LocaleCode.RO;

    public enum LocaleCode {
        RU, RO
    }

    /**
     * Returns the stored code lower-cased, e.g. "RU" gives "ru". A null stored code throws inside
     * the try and yields "ro".
     */
    public static String getCurrentPreferenceLocaleCode() {
        try {
            return PreferenceRepository.current().getLocaleCode().toLowerCase();
        } catch (Exception e) {
            CrashLogHelper.logException(e);
            return DEFAULT_CODE.toString().toLowerCase();
        }
    }

    /**
     * valueOf is case-sensitive and rejects "" or unknown text, so any such stored value yields
     * RO.
     */
    public static LocaleCode getCurrentPreferenceLocaleCodeEnum() {
        try {
            return LocaleCode.valueOf(PreferenceRepository.current().getLocaleCode());
        } catch (Exception e) {
            CrashLogHelper.logException(e);
            return DEFAULT_CODE;
        }
    }

    public static void updateCurrentLocale(LocaleCode code) {
        PreferenceRepository.current().updateLocaleCode(code.toString());
        applyPreferenceLocale();
        EventBus.getDefault().post(new LangChangedEvent(code.toString()));
    }

    public static void applyPreferenceLocale() {
        Locale prefLocale = getCurrentPreferenceLocale();

        // Locale.equals compares country too: a configuration locale ro_RO differs from new
        // Locale("ro"), so the update still runs.
        if (!getCurrentApplicationLocale().equals(prefLocale)) {
            updateApplicationLocale(prefLocale);
        }
    }

    public static void saveDefaultLocalePreference() {
        LocaleCode localeCode = DEFAULT_CODE;

        try {
            Locale currentLocale = getCurrentApplicationLocale();

            // Locale.getLanguage() is lowercase ("ro", "ru"), while valueOf needs "RO" or "RU", so
            // it is upper-cased; any other language leaves the default in place.
            if (currentLocale != null && stringToLocaleCode(currentLocale.getLanguage().toUpperCase()) != null) {
                localeCode = stringToLocaleCode(currentLocale.getLanguage().toUpperCase());
            }
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }

        PreferenceRepository.current().updateLocaleCode(localeCode == null ? "RO" : localeCode.toString());
    }

    /**
     * Returns null for null, empty or unknown input. Matching is case-sensitive, so "ro" gives
     * null while "RO" gives RO.
     */
    public static LocaleCode stringToLocaleCode(String localeString) {
        try {
            if (TextUtils.isEmpty(localeString)) {
                return null;
            }
            return LocaleCode.valueOf(localeString);
        } catch (Exception e) {
            return null;
        }
    }

    private static void updateApplicationLocale(Locale loc) {
        Resources res = MainApplication.context.getResources();

        Configuration config = res.getConfiguration();

        // Sets the JVM default as well, so locale-dependent formatting follows the resources' new
        // language.
        Locale.setDefault(loc);

        config.locale = loc;

        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static Locale getCurrentPreferenceLocale() {
        String languageCode = getCurrentPreferenceLocaleCode();

        return TextUtils.isEmpty(languageCode) ? null : new Locale(languageCode);
    }

    private static Locale getCurrentApplicationLocale() {
        return MainApplication.context.getResources().getConfiguration().locale;
    }
}
