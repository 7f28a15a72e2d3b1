/*
 * Walks the sign-in and registration screens through the local backend server. It covers asking
 * for an SMS code by subscriber number, the checks on the startup and registration forms, the
 * call-back order, the code-entry countdown and the final sign-in. Each screen is built with
 * Robolectric from the intent the previous screen started, which the test reads with
 * nextStartedActivity. HTTP answers come from other threads, so the tests wait with waitFor. The
 * code a user would type is read back from backend.lastSmsCode.
 */
package md.msoft.orasulprotejat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.util.Map;

import md.msoft.orasulprotejat.activity.ActivationCodeActivity;
import md.msoft.orasulprotejat.activity.ActivationFailedActivity;
import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.activity.RegisterActivity;
import md.msoft.orasulprotejat.activity.StartupActivity;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

public class LoginTest extends AppTest {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Asks for a code with the given subscriber number and waits for the screen it opens. */
    private static Intent askForCode(String abonent) {
        // Each call builds a fresh startup screen.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        type(startup, R.id.edAbonent, abonent);
        startup.findViewById(R.id.btActivation).performClick();
        // The one-slot array lets the lambda keep the intent it polled, because
        // nextStartedActivity removes each intent as it returns it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void knownSubscriberGetsTheCodeScreenAndUnknownTheFailureScreen() {
        // Subscriber 100001 opens the code screen with a non-empty guid and makes the backend
        // record an SMS for its phone. Subscriber 999999 opens the failure screen, which carries
        // an error text.
        Intent code = askForCode("100001");
        assertEquals(ActivationCodeActivity.class.getName(), startedClass(code));
        assertFalse(code.getStringExtra("guid").isEmpty());
        assertNotNull(backend.lastSmsCode("+37369000001"));

        Intent failed = askForCode("999999");
        assertEquals(ActivationFailedActivity.class.getName(), startedClass(failed));
        assertFalse(failed.getStringExtra("error").isEmpty());
    }

    @Test
    public void startupChecksFieldsAndShowsConnectionErrors() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // With every field empty, the screen asks for a subscriber number or a phone. A 4-digit
        // phone after +373 is rejected as too short, even once the subscriber number is filled in,
        // and no screen is started.
        startup.findViewById(R.id.btActivation).performClick();
        assertEquals(string(R.string.abonent_and_phone_is_empty), ShadowToast.getTextOfLatestToast());
        type(startup, R.id.edCountryCode, "+373");
        type(startup, R.id.edPhone, "6900");
        startup.findViewById(R.id.btActivation).performClick();
        assertEquals(string(R.string.bad_phone_number), ShadowToast.getTextOfLatestToast());
        type(startup, R.id.edAbonent, "100001");
        startup.findViewById(R.id.btActivation).performClick();
        assertEquals(string(R.string.bad_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());

        // A ConnectException passed to the shared error handler must show the no-connection
        // dialog, while the activation button stays visible for another try.
        CallbackErrorHandler.ErrorHandler(new ConnectException());
        assertEquals(string(R.string.error_no_connection_to_server), dialogMessage());
        assertEquals(View.VISIBLE, startup.findViewById(R.id.btActivation).getVisibility());
    }

    @Test
    public void callBackOrderIsStoredAndConfirmed() {
        // The failure screen gets the phone, the subscriber number and the error text as extras.
        // Tapping the call-back button writes a single taskRecall entry with those values,
        // completed false and a date; confirming the dialog then finishes the screen.
        Intent intent = new Intent().putExtra("phone", "+37369111111").putExtra("abonentNumber", "555").putExtra("error", "not found");
        ActivationFailedActivity failed = Robolectric.buildActivity(ActivationFailedActivity.class, intent).setup().get();
        assertEquals("not found", ((TextView) failed.findViewById(R.id.tvError)).getText().toString());
        failed.findViewById(R.id.btSendOrderForRecall).performClick();
        idle();
        Map<?, ?> tasks = (Map<?, ?>) value("taskRecall");
        assertEquals(1, tasks.size());
        Map<?, ?> task = (Map<?, ?>) tasks.values().iterator().next();
        assertEquals("+37369111111", task.get("phone"));
        assertEquals("555", task.get("abonentNumber"));
        assertEquals(false, task.get("completed"));
        assertNotNull(task.get("date"));
        assertEquals(string(R.string.order_for_recall_accepted), dialogMessage());
        pressPositive();
        assertTrue(failed.isFinishing());
    }

    /**
     * The registration screen is built from the intent that the startup screen's button started.
     * idle lets the screen fill its city suggestions.
     */
    private static RegisterActivity openRegistration() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        startup.findViewById(R.id.btRegistration).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, nextStartedActivity()).setup().get();
        idle();
        return register;
    }

    /**
     * Calls the field's focus listener as a loss of focus; after that step the screen loads the
     * streets of the city typed in.
     */
    private static void chooseCity(RegisterActivity register, String city) {
        AutoCompleteTextView edCity = register.findViewById(R.id.edCity);
        edCity.setText(city);
        edCity.getOnFocusChangeListener().onFocusChange(edCity, false);
        idle();
    }

    @Test
    public void registrationSuggestsPlacesAndGoesOnToCodeEntry() {
        RegisterActivity register = openRegistration();
        AutoCompleteTextView edCity = register.findViewById(R.id.edCity);
        // At least 3 cities are suggested, and 2 streets for the chosen city; the first street is
        // kept for the form.
        assertTrue(edCity.getAdapter().getCount() >= 3);
        chooseCity(register, "Bălți");
        AutoCompleteTextView edStreet = register.findViewById(R.id.edStreet);
        assertEquals(2, edStreet.getAdapter().getCount());
        String street = (String) edStreet.getAdapter().getItem(0);

        register.findViewById(R.id.edBirthday).performClick();
        assertTrue(latestDialog() instanceof android.app.DatePickerDialog);
        // DatePicker months count from 0, so month 4 with day 15 is shown as 15.05.1990.
        register.onDateSet(null, 1990, 4, 15);
        assertEquals("15.05.1990", ((TextView) register.findViewById(R.id.edBirthday)).getText().toString());
        register.findViewById(R.id.btWoman).performClick();

        type(register, R.id.edLastName, "Rusu");
        type(register, R.id.edFirstName, "Ana");
        edStreet.setText(street);
        type(register, R.id.edHouse, "3");
        type(register, R.id.edCountryCode, "+373");
        type(register, R.id.edPhone, "69555555");
        // A valid form opens the code screen with a guid, isRegistration true and the new client
        // id. The same id is also stored in the preferences.
        register.findViewById(R.id.btRegisterOrConfirm).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        assertEquals(ActivationCodeActivity.class.getName(), startedClass(next[0]));
        assertFalse(next[0].getStringExtra("guid").isEmpty());
        assertTrue(next[0].getBooleanExtra("isRegistration", false));
        String clientId = next[0].getStringExtra("clientId");
        assertEquals(clientId, PreferenceRepository.current().getClientId());

        ActivationCodeActivity code = Robolectric.buildActivity(ActivationCodeActivity.class, next[0]).setup().get();
        // Running the looper for 20 s lets the countdown finish; until then the code field is
        // disabled, as the code-entry test shows. The code sent by SMS then signs the new client
        // in and opens the main screen.
        idleFor(20000);
        type(code, R.id.edActivationCode, backend.lastSmsCode("+37369555555"));
        code.findViewById(R.id.btActivation).performClick();
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = nextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), startedClass(main[0]));
        assertEquals(clientId, MainApplication.currentUser.getUid());
    }

    @Test
    public void registrationShowsOneErrorPerTapInFormOrder() {
        RegisterActivity register = openRegistration();
        // Each row pairs the message expected on a tap with the field then filled from values[i].
        // Fields are checked in form order, and only the first failing field is reported. The
        // country code "373" gives bad_contry_code before "+373" is typed, and the phone "6955"
        // gives bad_phone_number before "69555555" is typed.
        int[][] steps = {
                {R.string.bad_fio, R.id.edLastName}, {R.string.bad_fio, R.id.edFirstName},
                {R.string.bad_city, R.id.edCity}, {R.string.bad_street, R.id.edStreet},
                {R.string.bad_city, R.id.edHouse}, {R.string.bad_country, R.id.edCountryCode},
                {R.string.bad_contry_code, R.id.edCountryCode}, {R.string.bad_phone, R.id.edPhone},
                {R.string.bad_phone_number, R.id.edPhone}};
        String[] values = {"Rusu", "Ana", "Chișinău", "str. Ismail", "3", "373", "+373", "6955", "69555555"};
        for (int i = 0; i < steps.length; i++) {
            Dialog before = latestDialog();
            register.findViewById(R.id.btRegisterOrConfirm).performClick();
            idle();
            // A new dialog must appear on every tap, so a repeated message is not mistaken for the
            // previous dialog.
            assertTrue(latestDialog() != before);
            assertEquals(string(steps[i][0]), dialogMessage());
            type(register, steps[i][1], values[i]);
            // The city also goes through chooseCity, so the street field gets its suggestions.
            if (steps[i][1] == R.id.edCity) chooseCity(register, values[i]);
        }
    }

    @Test
    public void codeEntryCountsDownChecksTheCodeAndSignsIn() {
        Intent intent = askForCode("100001");
        ActivationCodeActivity code = Robolectric.buildActivity(ActivationCodeActivity.class, intent).setup().get();
        EditText edCode = code.findViewById(R.id.edActivationCode);
        // The code field stays disabled for 20 s after the screen opens. Asking again through
        // "code not received" and confirming starts a new 20 s wait.
        assertFalse(edCode.isEnabled());
        idleFor(20000);
        assertTrue(edCode.isEnabled());
        code.findViewById(R.id.btCodeNotRecieved).performClick();
        pressPositive();
        assertFalse(edCode.isEnabled());
        idleFor(20000);
        assertTrue(edCode.isEnabled());

        // A five-digit code is refused on the device with bad_activation_code and no server
        // answer, so idle is enough here.
        edCode.setText("12345");
        code.findViewById(R.id.btActivation).performClick();
        idle();
        assertEquals(string(R.string.bad_activation_code), dialogMessage());

        String right = backend.lastSmsCode("+37369000001");
        // Any six-digit code other than the one sent is chosen: 000000, or 111111 when 000000 was
        // sent. The server's refusal shows a new, non-empty dialog and starts no screen.
        edCode.setText(right.equals("000000") ? "111111" : "000000");
        code.findViewById(R.id.btActivation).performClick();
        Dialog before = latestDialog();
        waitFor(() -> latestDialog() != before);
        assertFalse(dialogMessage().isEmpty());
        assertNull(nextStartedActivity());

        // The right code opens the main screen and ties client 1 to this device, both in the
        // preferences and under both device nodes.
        edCode.setText(right);
        code.findViewById(R.id.btActivation).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), startedClass(next[0]));
        String deviceId = PreferenceRepository.current().getDeviceId();
        assertEquals("1", PreferenceRepository.current().getClientId());
        assertEquals("1", ((Map<?, ?>) value("clients/1/devices/" + deviceId)).get("clientId"));
        assertEquals("1", ((Map<?, ?>) value("devices/" + deviceId)).get("clientId"));
    }
}
