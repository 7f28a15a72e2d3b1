/*
 * Shows the subscriber's profile read-only. onCreateView disables the input fields, opens a
 * blocking progress dialog and requests abonentInfo for the stored client id and locale. On a 200
 * reply the callback saves the subscriber number, split phone and full name in
 * PreferenceRepository, fills the fields and selects a gender button; a null client id ends in a
 * toast instead. Service errors are posted as an ErrorEvent, which this fragment displays, since
 * it is registered on EventBus from onCreate to onDestroy. The birthday field opens a date picker,
 * leaving the city field reloads its streets, and the payment-history button swaps in
 * PaymentsFragment.
 */
package md.msoft.orasulprotejat.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.model.City;
import md.msoft.orasulprotejat.data.result.AbonentInfoResult;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.CityRepository;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.repository.StreetRepository;
import md.msoft.orasulprotejat.utils.AppUtils;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class ProfileFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private Button btMan;
    private Button btWoman;
    private EditText edFirstName;
    private EditText edLastName;
    private AutoCompleteTextView edCity;
    private AutoCompleteTextView edStreet;
    private EditText edHouse;
    private EditText edApartment;
    private EditText edBlock;
    private EditText edBirthday;
    private EditText edCountryCode;
    private EditText edPhone;
    // Gender chosen by the two gender buttons; it starts as true and the profile reply sets it
    // through callOnClick.
    private Boolean isWoman;
    private ProgressDialog pd;
    // Held so onDestroyView can cancel a running request; onResponse sets it back to null.
    Call<AbonentInfoResult> callUserInfo;


    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so it survives a recreated view and is
        // matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A profile request still running is cancelled with the view, and its progress dialog closed.
        if (callUserInfo != null) callUserInfo.cancel();
        if (pd != null) pd.dismiss();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        View btPaymentHistory = v.findViewById(R.id.btPaymentHistory);
        btPaymentHistory.setOnClickListener(this);

        btWoman = (Button) v.findViewById(R.id.btWoman);
        btWoman.setOnClickListener(this);
        btMan = (Button) v.findViewById(R.id.btMan);
        btMan.setOnClickListener(this);

        edBirthday = (EditText) v.findViewById(R.id.edBirthday);
        edFirstName = (EditText) v.findViewById(R.id.edFirstName);
        edLastName = (EditText) v.findViewById(R.id.edLastName);
        edCity = (AutoCompleteTextView) v.findViewById(R.id.edCity);
        edStreet = (AutoCompleteTextView) v.findViewById(R.id.edStreet);
        edHouse = (EditText) v.findViewById(R.id.edHouse);
        edApartment = (EditText) v.findViewById(R.id.edApartment);
        edBlock = (EditText) v.findViewById(R.id.edBlock);
        edCountryCode = (EditText) v.findViewById(R.id.edCountryCode);
        edPhone = (EditText) v.findViewById(R.id.edPhone);

        // Every field below is disabled, which makes the form display-only. A disabled view gets
        // no clicks, so the birthday click listener acts only if that field is enabled again.
        edCountryCode.setEnabled(false);
        edPhone.setEnabled(false);

        edBirthday.setEnabled(false);
        edFirstName.setEnabled(false);
        edLastName.setEnabled(false);
        edCity.setEnabled(false);
        edStreet.setEnabled(false);
        edHouse.setEnabled(false);
        edApartment.setEnabled(false);
        edBlock.setEnabled(false);

        // When focus leaves the city field, the typed text is matched against each city's NameRo
        // if the preference locale is "ro" in any case, or NameRu otherwise. Streets are reloaded
        // for the first matching key; when nothing matches, the key stays empty and no reload
        // happens.
        edCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    String key = "";
                    for (String cityKey : CityRepository.current().getFirebaseData().keySet()) {
                        String cityName = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO") ?
                                CityRepository.current().getFirebaseData().get(cityKey).NameRo :
                                CityRepository.current().getFirebaseData().get(cityKey).NameRu;
                        if (edCity.getText().toString().equals(cityName)) {
                            key = cityKey;
                            break;
                        }
                    }

                    if (!key.equals(""))
                        StreetRepository.reload(key);
                }
            }
        });

        edBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDatePicker();
            }
        });

        // A click and a gain of focus both open the picker. The first tap on the field can do
        // both, while a tap on an already focused field only clicks.
        edBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    ShowDatePicker();
            }
        });

        isWoman = true;

        // The dialog cannot be closed by touching outside it; it is dismissed in either callback
        // or in onDestroyView.
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getString(R.string.get_user_data));
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        callUserInfo = RestClient.apiInterface.abonentInfo(
                PreferenceRepository.current().getClientId(),
                PreferenceRepository.current().getLocaleCode());
        callUserInfo.enqueue(mUserInfoResult);

        // City suggestions are taken from CityRepository once, when the view is built.
        ArrayList<String> cityList = CityRepository.current().getAllData();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1
                , cityList);
        edCity.setAdapter(adapter);

        return v;
    }


    @Subscribe
    public void onEvent(ErrorEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(event.errorText);
        builder.setPositiveButton("OK", null);
        builder.show();
        return;
    }

    private Callback<AbonentInfoResult> mUserInfoResult = new Callback<AbonentInfoResult>() {
        @Override
        public void onResponse(Call<AbonentInfoResult> call, Response<AbonentInfoResult> response) {
            // The dialog is closed before any check, so it goes away on every reply code.
            if (pd != null)
                pd.dismiss();
            if (response.code() == 200) {
                // The number is stored before the null check, so a reply without a client id
                // stores null too.
                PreferenceRepository.current().updateAbonentNumber(response.body().clientId);
                if (response.body().clientId == null) {
                    Toast.makeText(ProfileFragment.this.getActivity(), getString(R.string.user_not_found), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The local part is the rest after "+" and the country code. Example:
                    // "+37312345678" with code "373" gives "12345678".
                    String cntCd = AppUtils.getCountryCodeByPhoneNumber(response.body().phone);
                    // local part of the phone number, without the "+" and country code
                    PreferenceRepository.current().updatePhone(response.body().phone.
                            substring(cntCd.length() + 1));
                    // Stored with the "+" so it can be shown as is, while the phone above is
                    // stored without the prefix.
                    PreferenceRepository.current().updatePhoneCountry("+" + cntCd);
                    // Joined with one space. Example: a first name "A" and a last name "B" are
                    // stored as "A B".
                    PreferenceRepository.current().updateUserName(String.format("%s %s"
                            , response.body().firstName, response.body().lastName));


                    edFirstName.setText(response.body().firstName);
                    edLastName.setText(response.body().lastName);
                    edCity.setText(response.body().lastName);
                    edBirthday.setText(response.body().birthday);
                    edCity.setText(response.body().city);
                    edStreet.setText(response.body().street);
                    edApartment.setText(response.body().apartment);
                    edHouse.setText(response.body().house);
                    edBlock.setText(response.body().block);
                    edCountryCode.setText("+" + cntCd);
                    edPhone.setText(response.body().phone.
                            substring(cntCd.length() + 1));

                    // A value of 1 selects the woman button and any other value selects the man
                    // button. callOnClick runs onClick, so isWoman and the button styles change
                    // together.
                    if (response.body().sex == 1)
                        btWoman.callOnClick();
                    else
                        btMan.callOnClick();
                }
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            // Cleared only after onResponse; onFailure leaves the finished call set, so
            // onDestroyView may still call cancel on it.
            callUserInfo = null;
        }

        @Override
        public void onFailure(Call<AbonentInfoResult> call, Throwable t) {
            if (pd != null)
                pd.dismiss();
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    @Override
    public void onClick(View v) {
        FragmentManager fManager;
        switch (v.getId()) {
            // Replaces this fragment in fragmentContainer with the payment list without adding to
            // the back stack, sets the title and turns off the up arrow.
            case R.id.btPaymentHistory:
                fManager = getActivity().getSupportFragmentManager();
                getActivity().setTitle(getString(R.string.fragment_payments_title));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                fManager.beginTransaction().replace(R.id.fragmentContainer, PaymentsFragment.newInstance()).commit();
                break;

            case R.id.btMan:
                isWoman = false;
                // The selected gender button gets the blue bordered background and review colour;
                // the other one is reset to gray with the default font colour.
                btMan.setBackgroundResource(R.drawable.botton_bordered_blue);
                btMan.setTextColor(this.getResources().getColor(R.color.colorReviewButton));
                btWoman.setBackgroundResource(R.drawable.botton_gray);
                btWoman.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorFontDefault));
                break;
            case R.id.btWoman:
                isWoman = true;
                btMan.setBackgroundResource(R.drawable.botton_gray);
                btMan.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorFontDefault));
                btWoman.setBackgroundResource(R.drawable.botton_bordered_blue);
                btWoman.setTextColor(this.getResources().getColor(R.color.colorReviewButton));
                break;

        }
    }

    private void ShowDatePicker() {
        int year;
        int month;
        int day;
        // Expected in dd.MM.yyyy, the same pattern onDateSet writes.
        String strDate = edBirthday.getText().toString();
        if (strDate.equals("")) {
            // With no date entered the picker opens at 1 January 1980.
            year = 1980;
            month = Calendar.JANUARY;
            day = 1;
        } else {
            try {
                Calendar cl = Calendar.getInstance();
                // SimpleDateFormat is lenient by default, so an impossible date rolls over instead
                // of failing. Example: "31.02.1990" parses as 3 March 1990, because February 1990
                // had 28 days.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                cl.setTime(dateFormat.parse(strDate));
                year = cl.get(Calendar.YEAR);
                month = cl.get(Calendar.MONTH);
                day = cl.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                // An unparseable date opens the picker at 1 January 1980, as for an empty field.
                year = 1980;
                month = Calendar.JANUARY;
                day = 1;
            }
        }
        // The month is zero-based here, as both Calendar and DatePickerDialog use it.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current time, but only the date is formatted. The set calls only store
        // fields, which are combined at getTime, so setting the day before the month still gives
        // 31 March when that date is picked.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.MONTH, monthOfYear);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        edBirthday.setText(sdf.format(c.getTime()));
        // Focus moves on to the city field, looked up again through the activity, once a date is
        // picked.
        EditText edCity = (EditText) (getActivity().findViewById(R.id.edCity));
        edCity.requestFocus();
    }
}
