/*
 * Runs the login screen, where the user asks for an activation code by subscriber number, phone,
 * or both. The input is checked locally, then a sendActivationCode request is sent while a
 * progress bar replaces the button. Success opens ActivationCodeActivity, and a server-reported
 * error opens ActivationFailedActivity. Other failures arrive as ErrorEvents on EventBus and show
 * as an alert. The screen also opens registration and switches the language by restarting itself.
 */
package md.msoft.orasulprotejat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

import md.msoft.orasulprotejat.CustomActivity;
import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.result.SendActivationCodeResult;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

public class StartupActivity extends CustomActivity implements android.view.View.OnClickListener {
    /**
     * The activation request in flight, or null when none is pending; onResponse, the ErrorEvent
     * handler and onDestroy set it back to null.
     */
    Call<SendActivationCodeResult> sendActivationCode;
    EditText edCountryCode;
    EditText edPhone;
    EditText edAbonent;
    Button btGetActivationCode;
    Button btRegustration;
    ProgressBar progressBar;
    /**
     * Captured when the request is sent and later passed to ActivationCodeActivity; phone is the
     * country code followed by the number.
     */
    String abonentNumber;
    String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        // Needed for the ErrorEvent handler below; onDestroy removes the registration.
        EventBus.getDefault().register(this);

        this.edCountryCode = (EditText) this.findViewById(R.id.edCountryCode);
        this.edPhone = (EditText) this.findViewById(R.id.edPhone);
        this.edAbonent = (EditText) this.findViewById(R.id.edAbonent);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        this.btGetActivationCode = (Button) this.findViewById(R.id.btActivation);
        this.btRegustration = (Button) this.findViewById(R.id.btRegistration);
        this.findViewById(R.id.tvLang).setOnClickListener(this);
        this.btGetActivationCode.setOnClickListener(this);
        this.btRegustration.setOnClickListener(this);
        this.edAbonent.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished request so its callback does not touch this destroyed activity's
        // views.
        if (this.sendActivationCode != null && !this.sendActivationCode.isCanceled()) {
            this.sendActivationCode.cancel();
            this.sendActivationCode = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // A logged-in user goes straight to MainActivity and this screen finishes.
        if (MainApplication.currentUser != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        super.onResume();
        String currentLocale = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase();
        String newLocale = ((TextView) this.findViewById(R.id.tvLang)).getText().toString();
        if (currentLocale.equals(newLocale)) {
            LocaleHelper.updateCurrentLocale(newLocale.equals("RO") ? LocaleHelper.LocaleCode.RO : LocaleHelper.LocaleCode.RU);
            recreate();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btActivation:
                this.abonentNumber = this.edAbonent.getText().toString();
                this.phone = this.edCountryCode.getText().toString() + this.edPhone.getText().toString();
                // At least one of subscriber number and phone is required, and phone counts as
                // filled even when only the country code is typed.
                if (this.abonentNumber.isEmpty() && this.phone.isEmpty()) {
                    Toast.makeText(this, this.getString(R.string.abonent_and_phone_is_empty), Toast.LENGTH_LONG).show();
                    break;
                } else if (this.abonentNumber.isEmpty()) {
                    // Without a subscriber number the phone must start with "+" and be at least 12
                    // characters; a lone "+373" has 4 characters and is rejected.
                    if (this.phone.isEmpty() || !this.phone.startsWith("+") || this.phone.length() < 12) {
                        Toast.makeText(this, this.getString(R.string.bad_phone_number), Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    // With a subscriber number the phone is checked only if its number part is
                    // filled, so a typed country code alone is still sent unchecked.
                    if (!this.edPhone.getText().toString().isEmpty()) {
                        if (!this.phone.startsWith("+") || (this.phone.length() < 12)) {
                            Toast.makeText(this, this.getString(R.string.bad_phone_number), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

                // isRegister is false because this path requests a login code, not a new
                // registration.
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("abonentNumber", this.abonentNumber);
                hashMap.put("phone", this.phone);
                hashMap.put("isRegister", false);
                // The progress bar replaces the button until a callback or the error handler
                // restores it.
                this.progressBar.setVisibility(View.VISIBLE);
                this.btGetActivationCode.setVisibility(View.INVISIBLE);
                this.sendActivationCode = RestClient.apiInterface.sendActivationCode(hashMap, PreferenceRepository.current().getLocaleCode());
                this.sendActivationCode.enqueue(mSendActrivationCodeResult);
                break;
            case R.id.btRegistration:
                // Opens registration without finishing this screen, so this screen is still there
                // when the user goes back.
                intent = new Intent(this, RegisterActivity.class);
                this.startActivity(intent);
                break;
            case R.id.tvLang:
                // The label names the language to apply; after the preference is updated, the
                // screen finishes and restarts from its own intent so it loads again in that
                // language.
                String currentLocale = ((TextView) this.findViewById(R.id.tvLang)).getText().toString();
                if (currentLocale.toUpperCase().equals("RU")) {
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                }
                if (currentLocale.toUpperCase().equals("RO")) {
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
                }
                this.finish();
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                startActivity(getIntent());
                break;
        }
    }

    /**
     * Routes the activation result to the code entry screen, the failure screen, or an error
     * alert.
     */
    private retrofit2.Callback<SendActivationCodeResult> mSendActrivationCodeResult = new retrofit2.Callback<SendActivationCodeResult>() {
        @Override
        public void onResponse(Call<SendActivationCodeResult> call, Response<SendActivationCodeResult> response) {
            if (response.code() == 200) {
                // A null or empty error field counts as success.
                if (response.body().error == null || response.body().error.isEmpty()) {
                    Intent intent = new Intent(StartupActivity.this, ActivationCodeActivity.class);
                    intent.putExtra("guid", response.body().guid);
                    // The subscriber number and phone come from the values captured at submit, not
                    // from the current field contents.
                    intent.putExtra("abonentNumber", StartupActivity.this.abonentNumber == null ? "" : StartupActivity.this.abonentNumber);
                    intent.putExtra("phone", StartupActivity.this.phone);
                    intent.putExtra("isRegistration", false);
                    startActivity(intent);
                } else {
                    // On this path the phone and number are read again from the fields and passed
                    // with the server's error text.
                    String phone = StartupActivity.this.edCountryCode.getText().toString() + StartupActivity.this.edPhone.getText().toString();
                    String abonentNumber = StartupActivity.this.edAbonent.getText().toString();
                    Intent intent = new Intent(StartupActivity.this, ActivationFailedActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("error", response.body().error);
                    intent.putExtra("abonentNumber", abonentNumber);
                    StartupActivity.this.startActivity(intent);
                    StartupActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    StartupActivity.this.btGetActivationCode.setVisibility(View.VISIBLE);
                }
            } else
                EventBus.getDefault().post(new ErrorEvent(StartupActivity.this.getString(R.string.error_service_error) + " - " + String.valueOf(response.code())));
            // Runs for every HTTP response, so the button always comes back and the request
            // reference is cleared.
            StartupActivity.this.progressBar.setVisibility(View.INVISIBLE);
            StartupActivity.this.btGetActivationCode.setVisibility(View.VISIBLE);
            StartupActivity.this.sendActivationCode = null;
        }


        @Override
        public void onFailure(Call<SendActivationCodeResult> call, Throwable t) {
            // The request reference is not cleared on this path; the exception is handed to
            // CallbackErrorHandler.
            StartupActivity.this.progressBar.setVisibility(View.INVISIBLE);
            StartupActivity.this.btGetActivationCode.setVisibility(View.VISIBLE);
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    @Subscribe
    public void onEvent(ErrorEvent event) {
        // The default EventBus sends each ErrorEvent to every registered subscriber, so errors
        // posted by RegisterActivity also reach this screen while it is in the back stack; the
        // inherited isActivityForeground flag then decides whether an alert is shown.
        if (this.sendActivationCode != null && !this.sendActivationCode.isCanceled()) {
            this.sendActivationCode.cancel();
            this.sendActivationCode = null;
        }
        this.progressBar.setVisibility(View.INVISIBLE);
        this.btGetActivationCode.setVisibility(View.VISIBLE);
        if (isActivityForeground) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.error));
            alertDialogBuilder.setMessage(event.errorText);
            alertDialogBuilder.setPositiveButton("OK", null);
            alertDialogBuilder.show();
        }
    }
}
