/*
 * Base activity that keeps isActivityForeground true between resume and pause. It also wraps its
 * base context with the locale code stored in preferences, so resources follow the saved language.
 */
package md.msoft.orasulprotejat;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import md.msoft.orasulprotejat.helper.LocaleHelper;

public class CustomActivity extends AppCompatActivity {

    /**
     * Stays null until onResume first runs.
     */
    public Boolean isActivityForeground;

    @Override
    protected void onResume() {
        isActivityForeground = true;
        super.onResume();
    }
    @Override
    protected void onPause() {
        isActivityForeground = false;
        super.onPause();
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, LocaleHelper.getCurrentPreferenceLocaleCode()));
    }
}
