/*
 * Runs the registration screen for a new subscriber: it collects name, birthday, gender, city and
 * street address and a phone number, checks them in a fixed order, and posts them to the
 * registration API. City and street fields suggest names from CityRepository and StreetRepository.
 * Leaving the city field with a known city name reloads that city's streets, and EventBus events
 * rebuild both suggestion lists. Every failure, whether a local check or a server error, is posted
 * as an ErrorEvent that this activity receives and shows as an alert. After a successful call the
 * client id is saved and the user moves on to ActivationCodeActivity.
 */
package md.msoft.orasulprotejat.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import md.msoft.orasulprotejat.CustomActivity;
import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.event.LangChangedEvent;
import md.msoft.orasulprotejat.data.event.RepositoryCityChangedEvent;
import md.msoft.orasulprotejat.data.event.RepositoryStreetChangedEvent;
import md.msoft.orasulprotejat.data.result.RegisterAbonentResult;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.CityRepository;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.repository.StreetRepository;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends CustomActivity
        implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Spinner shown while the registration request runs; a new one is created on each submit and
     * the request callbacks dismiss it.
     */
    private ProgressDialog pd;
    /**
     * The registration request in flight, or null when none is pending; onResponse, the ErrorEvent
     * handler and onDestroy set it back to null.
     */
    Call<RegisterAbonentResult> callregisterAbonent;

    Button btRegisterOrConfirm;

    private Button btWoman;
    private Button btMan;
    private EditText edBirthday;
    private EditText edFirstName;
    private EditText edLastName;
    private AutoCompleteTextView edCity;
    private EditText edBlock;
    private EditText edApartment;
    private EditText edHouse;
    private AutoCompleteTextView edStreet;
    private EditText edPhone;
    private EditText edCountryCode;
    /**
     * Both stay null until a gender button is tapped; the submit path treats a null isMen as
     * false.
     */
    private Boolean isMen;
    private Boolean isWoman;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_or_view_profile);
        // Needed for the @Subscribe handlers below to receive events; onDestroy removes the
        // registration again.
        EventBus.getDefault().register(this);
        this.btWoman = (Button) findViewById(R.id.btWoman);
        this.btMan = (Button) findViewById(R.id.btMan);
        this.btWoman.setOnClickListener(this);
        this.btMan.setOnClickListener(this);

        // Both gender buttons start in the unselected gray style, so no gender shows as chosen
        // until one is tapped.
        this.btMan.setBackgroundResource(R.drawable.text_edit_gray);
        this.btMan.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
        this.btWoman.setBackgroundResource(R.drawable.text_edit_gray);
        this.btWoman.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));

        this.edBirthday = (EditText) findViewById(R.id.edBirthday);
        this.edFirstName = (EditText) findViewById(R.id.edFirstName);
        this.edLastName = (EditText) findViewById(R.id.edLastName);
        this.edCity = (AutoCompleteTextView) findViewById(R.id.edCity);
        this.edStreet = (AutoCompleteTextView) findViewById(R.id.edStreet);
        this.edHouse = (EditText) findViewById(R.id.edHouse);
        this.edApartment = (EditText) findViewById(R.id.edApartment);
        this.edBlock = (EditText) findViewById(R.id.edBlock);
        this.edCountryCode = (EditText) findViewById(R.id.edCountryCode);
        this.edPhone = (EditText) findViewById(R.id.edPhone);

        this.btRegisterOrConfirm = (Button) findViewById(R.id.btRegisterOrConfirm);
        // When focus leaves the city field, the typed text is matched against the cities' Romanian
        // and Russian names so streets can be loaded for that city.
        this.edCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String cityId = "";
                    // Stops at the first key whose NameRo or NameRu equals the text exactly, so a
                    // text that matches no city leaves cityId empty.
                    for (String Id : CityRepository.current().getFirebaseData().keySet()) {
                        if (edCity.getText().toString().equals(CityRepository.current().getFirebaseData().get(Id).NameRo)
                                || edCity.getText().toString().equals(CityRepository.current().getFirebaseData().get(Id).NameRu)) {
                            cityId = Id;
                            break;
                        }
                    }
                    // With no matching city nothing is reloaded, and the street suggestions keep
                    // their previous contents.
                    if (!cityId.equals("")) {
                        StreetRepository.reload(cityId);
                    }
                }
            }
        });
        this.findViewById(R.id.btRegisterOrConfirm).setOnClickListener(this);

        this.findViewById(R.id.tvLang).setOnClickListener(this);

        // The click listener handles taps while the field already has focus, and the focus
        // listener below handles the tap that first moves focus onto it, so either way the picker
        // opens.
        this.edBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDatePicker();
            }
        });

        this.edBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ShowDatePicker();
                }
            }
        });

        this.btRegisterOrConfirm.setText(getString(R.string.continue_next));

        // Fills the city suggestions from what the repository holds now; the
        // RepositoryCityChangedEvent handler replaces this adapter when the data changes.
        ArrayList<String> arrayList_data = CityRepository.current().getAllData();
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayList_data);
        edCity.setAdapter(adapter);

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {

            }
        });
    }

    @Override
    protected void onResume() {
        // A logged-in user does not need this screen, so it closes itself, but super.onResume
        // still runs afterwards.
        if (MainApplication.currentUser != null)
            finish();
        super.onResume();
        // If the language label shows the same code as the stored preference, the locale is set
        // again from the label and the activity is recreated.
        String currentLocale = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase();
        String newLocale = ((TextView) this.findViewById(R.id.tvLang)).getText().toString();
        if (currentLocale.equals(newLocale)) {
            LocaleHelper.updateCurrentLocale(newLocale.equals("RO") ? LocaleHelper.LocaleCode.RO : LocaleHelper.LocaleCode.RU);
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished request so its callback does not touch this destroyed activity's
        // views and dialog.
        if (this.callregisterAbonent != null && !this.callregisterAbonent.isCanceled()) {
            this.callregisterAbonent.cancel();
            this.callregisterAbonent = null;
        }
        // Pairs with the register call in onCreate so the bus no longer keeps this destroyed
        // activity as a subscriber.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // Filled only on the submit path, from the repositories' name lookups.
        String cityId = "";
        String streetId = "";
        switch (v.getId()) {
            case R.id.btWoman:
                // The two gender buttons act as a pair: the tapped one gets the blue bordered
                // style and the other returns to gray.
                this.isWoman = true;
                this.isMen = false;
                this.btMan.setBackgroundResource(R.drawable.text_edit_gray);
                this.btMan.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
                this.btWoman.setBackgroundResource(R.drawable.botton_bordered_blue);
                this.btWoman.setTextColor(getResources().getColor(R.color.colorReviewButton));
                break;
            case R.id.btMan:
                this.isWoman = false;
                this.isMen = true;
                this.btMan.setBackgroundResource(R.drawable.botton_bordered_blue);
                this.btMan.setTextColor(getResources().getColor(R.color.colorReviewButton));
                this.btWoman.setBackgroundResource(R.drawable.text_edit_gray);
                this.btWoman.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
                break;
            // Checks run in order and stop at the first failure, so only one error alert appears
            // per tap and no request is sent.
            case R.id.btRegisterOrConfirm:
                if (this.edLastName.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_fio)));
                    break;
                }
                if (this.edFirstName.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_fio)));
                    break;
                }

                // The city must both be non-empty and resolve to an id; a name the repository does
                // not know gives an empty id and the city error.
                cityId = CityRepository.current().GetCityIdByName(this.edCity.getText().toString());
                if (this.edCity.getText().toString().isEmpty() || cityId.isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_city)));
                    break;
                }

                // The street is resolved against StreetRepository's current list, which the city
                // focus listener reloads for the chosen city.
                streetId = StreetRepository.current().GetStreetIdByName(this.edStreet.getText().toString());
                if (this.edStreet.getText().toString().isEmpty() || streetId.isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_street)));
                    break;
                }

                if (this.edHouse.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_city)));
                    break;
                }

                if (this.edCountryCode.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_country)));
                    break;
                }
                // The country code must start with "+", for example "+373".
                if (!this.edCountryCode.getText().toString().startsWith("+")) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_contry_code)));
                    break;
                }
                if (this.edPhone.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_phone)));
                    break;
                }
                // The stored phone is the code followed by the number, so "+373" plus "12345678"
                // gives 12 characters and passes, while "+373" plus "1234567" gives 11 and is
                // rejected.
                String phone = this.edCountryCode.getText().toString() + this.edPhone.getText().toString();
                if (phone.length() < 12) {
                    EventBus.getDefault().post(new ErrorEvent(this.getString(R.string.bad_phone_number)));
                    break;
                }
                // The dialog cannot be dismissed by touching outside it, so it stays up until a
                // callback dismisses it.
                this.pd = new ProgressDialog(this);
                this.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.pd.setMessage(getString(R.string.reg_user));
                this.pd.setIndeterminate(true);
                this.pd.setCanceledOnTouchOutside(false);
                // The dialog is shown here and again before the request is enqueued; both dismisses
                // in the callback act on this same instance.
                this.pd.show();

                // Request body; apartment, block and birthday go as typed and may be empty because
                // they are never checked.
                HashMap<String, Object> hashMapForPost = new HashMap<>();
                hashMapForPost.put("firstName", this.edFirstName.getText().toString());
                hashMapForPost.put("lastName", this.edLastName.getText().toString());
                hashMapForPost.put("birthday", this.edBirthday.getText().toString());
                hashMapForPost.put("cityId", cityId);
                hashMapForPost.put("streetId", streetId);
                hashMapForPost.put("house", this.edHouse.getText().toString());
                hashMapForPost.put("apartment", this.edApartment.getText().toString());
                hashMapForPost.put("block", this.edBlock.getText().toString());
                // With no gender chosen isMen becomes false, so sex is sent as 1, the same value
                // as tapping the woman button; choosing man sends 0.
                if (isMen == null) isMen = false;
                hashMapForPost.put("sex", isMen ? 0 : 1);
                hashMapForPost.put("phone", phone);


                pd.show();
                // The request also carries the stored locale code, and the result arrives later in
                // mRegisterAbonentResult.
                this.callregisterAbonent = RestClient.apiInterface.registerAbonent(hashMapForPost, PreferenceRepository.current().getLocaleCode());
                this.callregisterAbonent.enqueue(mRegisterAbonentResult);
                break;
            case R.id.tvLang:
                // The language label names the language to apply; after the preference is updated,
                // the activity finishes and restarts from its own intent with a slide animation so
                // the layout loads again in that language.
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
     * Handles the result of the registration call and turns every non-success outcome into an
     * error alert.
     */
    private retrofit2.Callback<RegisterAbonentResult> mRegisterAbonentResult = new retrofit2.Callback<RegisterAbonentResult>() {
        @Override
        public void onResponse(Call<RegisterAbonentResult> call, Response<RegisterAbonentResult> response) {
            // The dialog is dismissed before the status is checked, so the spinner ends on success
            // and on error alike.
            RegisterActivity.this.pd.dismiss();
            btRegisterOrConfirm.setVisibility(View.VISIBLE);
            if (response.code() == 200) {
                if (!response.body().hasError()) {
                    // The confirmed flag and client id are saved before the next screen opens, so
                    // they are already stored when it starts.
                    PreferenceRepository.current().updateProfileConfirmed(true);
                    PreferenceRepository.current().updateClientId(response.body().clientId);
                    Intent intent = new Intent(RegisterActivity.this, ActivationCodeActivity.class);
                    intent.putExtra("clientId", response.body().clientId);
                    intent.putExtra("guid", response.body().guid);
                    // Registration has no subscriber number, so an empty one is passed along with
                    // isRegistration set to true.
                    intent.putExtra("abonentNumber", "");
                    intent.putExtra("phone", response.body().clientPhone);
                    intent.putExtra("isRegistration", true);
                    RegisterActivity.this.startActivity(intent);
                } else {
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                }
            } else
                EventBus.getDefault().post(new ErrorEvent(RegisterActivity.this.getString(R.string.error_service_error)));
            // Reached for every HTTP response, so a later error event or onDestroy has nothing
            // left to cancel.
            RegisterActivity.this.callregisterAbonent = null;
        }

        @Override
        public void onFailure(Call<RegisterAbonentResult> call, Throwable t) {
            // A transport failure is handed to CallbackErrorHandler; the call reference is not
            // cleared on this path.
            RegisterActivity.this.pd.dismiss();
            btRegisterOrConfirm.setVisibility(View.VISIBLE);
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months start at 0, so year 1980, monthOfYear 4 and dayOfMonth 9 are written
        // as "09.05.1980", the same pattern ShowDatePicker parses.
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        this.edBirthday.setText(new SimpleDateFormat("dd.MM.yyyy").format(myCalendar.getTime()));
        // After a date is picked, a click is sent to the city field, the next field to fill.
        this.findViewById(R.id.edCity).performClick();
    }

    @Subscribe
    public void onEvent(RepositoryCityChangedEvent event) {
        // Builds a new adapter over the city repository's latest names each time the city data
        // changes.
        ArrayList<String> arrayList_data = CityRepository.current().getAllData();
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayList_data);
        edCity.setAdapter(adapter);
    }

    @Subscribe
    public void onEvent(RepositoryStreetChangedEvent event) {
        // Street suggestions follow the street repository, which the city field's focus listener
        // reloads for the matched city.
        ArrayList<String> arrayList_data = StreetRepository.current().getAllData();
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayList_data);
        edStreet.setAdapter(adapter);
    }

    @Subscribe
    public void onEvent(LangChangedEvent event) {
        // A language change reloads the cities, whose names then reach the field through the
        // RepositoryCityChangedEvent handler.
        CityRepository.reload();
    }

    private void ShowDatePicker() {
        // The picker opens on the date already in the field, or on 1 January 1980 when the field
        // is empty.
        String sDate = this.edBirthday.getText().toString();
        int maxYear = 1980;
        int maxMonth = Calendar.JANUARY;
        int maxDay = 1;
        // The text is parsed with the same dd.MM.yyyy pattern onDateSet writes, so "09.05.1980"
        // reopens on year 1980, month 4 and day 9.
        if (!sDate.equals("")) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(sDate));
                maxYear = calendar.get(Calendar.YEAR);
                maxMonth = calendar.get(Calendar.MONTH);
                maxDay = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                // Text that does not parse falls back to the same 1 January 1980 start.
                maxYear = 1980;
                maxMonth = Calendar.JANUARY;
                maxDay = 1;
            }
        }
        // This activity is the date listener, so the chosen date comes back through onDateSet.
        new DatePickerDialog(this, this, maxYear, maxMonth, maxDay).show();
    }


    @Subscribe
    public void onEvent(ErrorEvent event) {
        // Any error, from a local check or from the server, also cancels a pending registration
        // request and drops its reference.
        if (this.callregisterAbonent != null && !this.callregisterAbonent.isCanceled()) {
            this.callregisterAbonent.cancel();
            this.callregisterAbonent = null;
        }
        this.btRegisterOrConfirm.setVisibility(View.VISIBLE);
        // The alert uses the inherited isActivityForeground flag, so when the flag is false only
        // the request and button state are reset.
        if (isActivityForeground) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.error));
            alertDialogBuilder.setMessage(event.errorText);
            alertDialogBuilder.setPositiveButton("OK", null);
            alertDialogBuilder.show();
        }
    }
}
