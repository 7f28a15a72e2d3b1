/*
 * Screen where the user enters a six-digit one-time code. It first runs a 20-second countdown with
 * entry locked, then unlocks the code field and offers a resend option. On submit it sends the
 * guid and code to the REST API and signs in to Firebase with the returned custom token. It then
 * stores the client id, writes a DeviceInfo record under clients/<clientId>/devices and under
 * devices/<deviceId>, and opens MainActivity. Validation, server and Firebase errors are posted as
 * ErrorEvent on EventBus; onEvent stops the countdown and shows them in a dialog.
 */
package md.msoft.orasulprotejat.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import md.msoft.orasulprotejat.CustomActivity;
import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.model.DeviceInfo;
import md.msoft.orasulprotejat.data.result.GetFbTokenResult;
import md.msoft.orasulprotejat.helper.CrashLogHelper;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.AppUtils;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

public class ActivationCodeActivity extends CustomActivity implements View.OnClickListener{

    private TextView tvSeconds;
    private ProgressBar progressBar;
    private TextView tvAutoActivationHeader;
    private EditText edActivationCode;
    private TextView tvNotAutoActivationText;
    private Button btCodeNotRecieved, btActivation;
    private String verificationId;
    private String phone, guid, clientId;
    /**
     * Current countdown; replaced by each startTimer call and set to null once onEvent cancels it.
     */
    private CountDownTimer timer;
    private Boolean isRegistration;
    private String abonentNumber;
    /**
     * Pending token request, kept so onDestroy can cancel it; cleared when a response arrives.
     */
    Call<GetFbTokenResult> getFbTokenCall;

    @Override
    protected void onCreate(Bundle saveInstance){
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_activation_code);
        // getStringExtra returns null for a missing extra, so the caller must supply phone, guid
        // and abonentNumber or trim() throws NullPointerException.
        phone = getIntent().getStringExtra("phone").trim();
        guid = getIntent().getStringExtra("guid").trim();
        abonentNumber = getIntent().getStringExtra("abonentNumber").trim();
        isRegistration = getIntent().getBooleanExtra("isRegistration",false);

        // Registered here and unregistered in onDestroy, so ErrorEvents arrive for the whole life
        // of the activity, including while it is paused.
        EventBus.getDefault().register(this);

        findViewById(R.id.tvLang).setOnClickListener(this);

        tvAutoActivationHeader = (TextView)findViewById(R.id.tvHeaderText);
        edActivationCode = (EditText)findViewById(R.id.edActivationCode);
        tvSeconds = (TextView)findViewById(R.id.tvSeconds);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        tvNotAutoActivationText = (TextView)findViewById(R.id.tvNotAutoActivationText);
        btCodeNotRecieved = (Button) findViewById(R.id.btCodeNotRecieved);
        btCodeNotRecieved.setOnClickListener(this);
        btActivation = (Button)findViewById(R.id.btActivation);
        btActivation.setOnClickListener(this);

        // The initial state matches the countdown phase: code entry and submit stay disabled until
        // the timer's onFinish.
        tvNotAutoActivationText.setVisibility(View.GONE);
        btCodeNotRecieved.setVisibility(View.GONE);
        edActivationCode.setEnabled(false);
        btActivation.setEnabled(false);
        // Firebase Auth will localise its own messages in Romanian whatever the app locale is.
        FirebaseAuth.getInstance().setLanguageCode("ro");

        startTimer();
    }
    @Override
    protected void onDestroy() {
        // An in-flight request and the countdown are cancelled so their callbacks do not touch
        // views after the activity is destroyed.
        if (getFbTokenCall != null) if (!getFbTokenCall.isCanceled()) {
                getFbTokenCall.cancel();
                getFbTokenCall = null;
        }
        if (timer != null) timer.cancel();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        String langText;
        switch (view.getId()) {
            case R.id.tvLang:
                // The label's text names the locale to switch to. Matching ignores case through
                // toUpperCase, and any other text leaves the locale unchanged but still restarts
                // the screen.
                langText = ((TextView)findViewById(R.id.tvLang)).getText().toString();
                if(langText.toUpperCase().equals("RU")) LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                if(langText.toUpperCase().equals("RO")) LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
                // Finishing and then starting the same intent recreates the screen, so
                // CustomActivity's attachBaseContext wraps it with the new locale. The extras
                // carry over, but the countdown restarts from 20 seconds.
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                startActivity(getIntent());
                break;

            case R.id.btCodeNotRecieved:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.info));
                builder.setMessage(getString(R.string.sms_resend));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming only restarts the countdown and returns the controls
                                // to their waiting state; no request is sent from here.
                                startTimer();
                                progressBar.setVisibility(View.VISIBLE);
                                edActivationCode.setEnabled(false);
                                tvSeconds.setVisibility(View.VISIBLE);
                                tvNotAutoActivationText.setVisibility(View.GONE);
                                btCodeNotRecieved.setVisibility(View.GONE);
                                tvAutoActivationHeader.setText(getString(R.string.auto_activation_header_1));
                                btActivation.setEnabled(false);

                            }
                        });
                builder.show();
                break;

            case R.id.btActivation:
                String sOtp = edActivationCode.getText().toString();
                // Only the length is checked. For example, "12345" posts an error and "123456"
                // goes to the server; digits are not validated.
                if (sOtp.length() != 6)
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_activation_code)));
                else{
                    HashMap<String, Object> dataMap = new HashMap<>();
                    dataMap.put("guid", guid);
                    dataMap.put("otp", sOtp);
                    // registrationData is sent as an explicit null entry.
                    dataMap.put("registrationData", null);

                    progressBar.setVisibility(View.VISIBLE);
                    // Stays disabled until the response or failure callback enables it again, so
                    // the same code cannot be submitted twice at once.
                    btActivation.setEnabled(false);
                    // The locale code currently stored in preferences is sent with the request.
                    getFbTokenCall = RestClient.apiInterface.getFbToken(dataMap,PreferenceRepository.current().getLocaleCode());
                    getFbTokenCall.enqueue(mGetFbTokenResult);
                }
                break;
        }
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, so they can update views
     * directly.
     */
    private retrofit2.Callback<GetFbTokenResult> mGetFbTokenResult = new retrofit2.Callback<GetFbTokenResult>() {
        @Override
        public void onResponse(Call<GetFbTokenResult> call, Response<GetFbTokenResult> response) {
            // Only HTTP 200 counts as a reply. Any other code becomes an error made of the
            // error_service_error text, " - " and the code, e.g. " - 500".
            if(response.code() == 200){
                // An HTTP 200 can still carry a non-empty error string, which is shown instead of
                // signing in.
                if(response.body().error != null && !response.body().error.isEmpty()){
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                }
                else {
                    // if success body has been received
                    FirebaseAuth.getInstance().signInWithCustomToken(response.body().fb_token)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // Sign in success, update UI with the signed-in user's information
                                    Log.d(MainApplication.TAG, "signInWithCredential:success");
                                    // Replaces the user captured at startup, so later reads of
                                    // MainApplication.currentUser see the new account.
                                    MainApplication.currentUser = task.getResult().getUser();
                                    // The clientId from the token response is stored first,
                                    // because the database paths below read it back from
                                    // preferences.
                                    PreferenceRepository.current().updateClientId(response.body().clientId);

                                    if (MainApplication.currentUser != null) {
                                        // save client device info  to firebase
                                        // find model name
                                        String model = android.os.Build.MODEL;
                                        // Avoids doubling the maker name: MODEL "Pixel 7" with
                                        // MANUFACTURER "Google" becomes "Google Pixel 7", while a
                                        // model already starting with the maker is kept unchanged.
                                        // The comparison is case-sensitive.
                                        if (!model.startsWith(Build.MANUFACTURER))
                                            model = Build.MANUFACTURER + " " + model;
                                        //
                                        DeviceInfo newDevice = new DeviceInfo();
                                        newDevice.androidVersion = String.valueOf(Build.VERSION.SDK_INT);
                                        newDevice.deviceModel = model;
                                        newDevice.clientId = PreferenceRepository.current().getClientId();
                                        newDevice.dateSignIn = AppUtils.getJsonNowDate();
                                        newDevice.deviceId = PreferenceRepository.current().getDeviceId();
                                        newDevice.userId = MainApplication.currentUser.getUid();
                                        // getToken may return null if no registration token exists
                                        // yet.
                                        newDevice.fmcToken = FirebaseInstanceId.getInstance().getToken();
                                        // save to firebase Database
                                        MainApplication.database
                                                .getReference("clients")
                                                .child(PreferenceRepository.current().getClientId())
                                                .child("devices").child(newDevice.deviceId).setValue(newDevice);
                                        // The same record is written twice: under the client's
                                        // devices keyed by device id, and at top-level devices
                                        // keyed by device id. Neither write waits for completion;
                                        // with persistence on, both are queued while offline.
                                        MainApplication.database
                                                .getReference("devices")
                                                .child(PreferenceRepository.current().getDeviceId())
                                                .setValue(newDevice);

                                        // go to main activity
                                        Intent intent = new Intent(ActivationCodeActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        // Finishing removes this screen from the back stack, so
                                        // Back from MainActivity does not return to code entry.
                                        ActivationCodeActivity.this.finish();
                                    }
                                } else {
                                    // Sign in failed, display a message and update the UI
                                    Exception exception = task.getException();
                                    // All three branches show the exception's localized message
                                    // and record it with CrashLogHelper; only the first two also
                                    // log a warning.
                                    if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                        EventBus.getDefault().post(new ErrorEvent(exception.getLocalizedMessage()));
                                        CrashLogHelper.logException(exception);
                                        Log.w(MainApplication.TAG, "signInWithCredential:failure", exception);
                                    } else if (exception instanceof FirebaseTooManyRequestsException) {
                                        EventBus.getDefault().post(new ErrorEvent(exception.getLocalizedMessage()));
                                        Log.w(MainApplication.TAG, "signInWithCredential:failure", exception);
                                        CrashLogHelper.logException(exception);
                                    } else {
                                        EventBus.getDefault().post(new ErrorEvent(exception.getLocalizedMessage()));
                                        CrashLogHelper.logException(exception);
                                    }
                                }
                            }
                        });
                }
            }
            else EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error) + " - " + String.valueOf(response.code())));
            // Runs as soon as the response is handled, while the Firebase sign-in started above
            // may still be pending, so the button can be used again before sign-in completes.
            progressBar.setVisibility(View.INVISIBLE);
            btActivation.setEnabled(true);
            // Clearing the reference keeps onDestroy from cancelling a call that has already
            // finished.
            getFbTokenCall = null;
        }
        @Override
        public void onFailure(Call<GetFbTokenResult> call, Throwable t) {
            // Transport failures, including a cancelled call, arrive here; reporting is left to
            // CallbackErrorHandler.
            progressBar.setVisibility(View.INVISIBLE);
            btActivation.setEnabled(true);
            CallbackErrorHandler.ErrorHandler(t);

        }
    };

    @Subscribe
    public void onEvent(ErrorEvent event) {
        // Any error ends the countdown early. Cancelling and nulling the timer keeps its onFinish
        // from changing the controls later.
        progressBar.setVisibility(View.GONE);
        tvSeconds.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The dialog appears only while the activity is resumed; events that arrive while it is
        // paused are dropped, not queued.
        if (isActivityForeground) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error));
            builder.setMessage(event.errorText);
            builder.setPositiveButton("OK", null);
            builder.show();

        }
    }

    private void startTimer() {
        // The countdown runs 20000 ms with a tick every 1000 ms. onTick truncates to whole
        // seconds, e.g. 19874 ms remaining shows 19.
        timer = new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvSeconds.setText(String.valueOf(millisUntilFinished / 1000));
            }
            // Switches the screen to manual entry: the code field, submit button, resend button
            // and explanatory text become usable, and the header changes to the second text.
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
                edActivationCode.setEnabled(true);
                tvSeconds.setVisibility(View.GONE);
                tvNotAutoActivationText.setVisibility(View.VISIBLE);
                btCodeNotRecieved.setVisibility(View.VISIBLE);
                tvAutoActivationHeader.setText(getString(R.string.auto_activation_header_2));
                btActivation.setEnabled(true);
            }
        }.start();
    }
}
