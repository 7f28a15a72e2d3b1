/*
 * These tests cover rules spread across the app: finding cities and streets by name, with any
 * letter case and in either language; the main-screen language toggle; turning network failures
 * into error texts; and reading the country code from a phone number. The class subscribes itself
 * to EventBus only in the tests that need events. Its two handlers collect ErrorEvent texts and
 * count street-change events in instance fields, which the assertions then read.
 */
package md.msoft.orasulprotejat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.event.RepositoryStreetChangedEvent;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.CityRepository;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.repository.StreetRepository;
import md.msoft.orasulprotejat.utils.AppUtils;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

public class RulesTest extends AppTest {

    /**
     * This list is filled in delivery order, and the failure test compares that order.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Only events delivered after the register call counts them.
     */
    private int streetEvents;

    @Subscribe
    public void onEvent(ErrorEvent event) {
        errors.add(event.errorText);
    }

    @Subscribe
    public void onEvent(RepositoryStreetChangedEvent event) {
        streetEvents++;
    }

    @Test
    public void citiesAndStreetsAreFoundByNameInBothLanguages() {
        // updateChildren merges fields, so existing data stays. The new city 9 has only a Romanian
        // name, and street 39 of city 3 has no Russian name.
        FirebaseDatabase.getInstance().getReference("cities/9").updateChildren(Map.of("Id", "9", "NameRo", "Ungheni"));
        FirebaseDatabase.getInstance().getReference("streets/39").updateChildren(Map.of("Id", "39", "CityId", "3", "NameRo", "str. Vasile Lupu"));
        idle();
        CityRepository cities = CityRepository.current();
        // A lookup accepts either language and ignores case: "Кишинёв" gives "1" and "ORHEI" gives
        // "3". An unknown name or null gives "" rather than null.
        assertEquals("2", cities.GetCityIdByName("Bălți"));
        assertEquals("1", cities.GetCityIdByName("Кишинёв"));
        assertEquals("3", cities.GetCityIdByName("ORHEI"));
        assertEquals("", cities.GetCityIdByName("Paris"));
        assertEquals("", cities.GetCityIdByName(null));

        // reload loads the streets of city "2". Under RO, getAllData returns the Romanian names,
        // and the test compares them as sets because their order is not fixed.
        StreetRepository streets = StreetRepository.reload("2");
        idle();
        assertEquals(new HashSet<>(Arrays.asList("str. Independenței", "str. Decebal")), new HashSet<>(streets.getAllData()));
        // A Russian name resolves to the same id as its Romanian form.
        assertEquals("22", streets.GetStreetIdByName("ул. Дечебал"));
        assertEquals("21", streets.GetStreetIdByName("STR. INDEPENDENȚEI"));
        assertEquals("", streets.GetStreetIdByName("str. Ismail"));

        // Another city's streets: the lookup passes a street with no Russian name, and a street
        // of the city left behind no longer reports changes.
        streets = StreetRepository.reload("3");
        idle();
        assertEquals("", streets.GetStreetIdByName("str. Ismail"));
        // Registering only now keeps the reloads above from adding to streetEvents. The edit below
        // targets street 21 of city 2 while city 3 is loaded.
        EventBus.getDefault().register(this);
        FirebaseDatabase.getInstance().getReference("streets/21").updateChildren(Map.of("NameRo", "str. Unirii"));
        idle();
        assertEquals(0, streetEvents);

        // The locale is switched before the reload, so getAllData returns Russian names, while a
        // lookup still accepts the Romanian "str. Decebal".
        PreferenceRepository.current().updateLocaleCode("RU");
        streets = StreetRepository.reload("2");
        idle();
        assertEquals(new HashSet<>(Arrays.asList("ул. Индепенденцей", "ул. Дечебал")), new HashSet<>(streets.getAllData()));
        assertEquals("22", streets.GetStreetIdByName("str. Decebal"));
    }

    @Test
    public void mainScreenToggleSwitchesToRussianAndAsksInRussian() {
        MainActivity main = openMain("1");
        TextView toggle = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvLang);
        // The toggle shows the language it switches to, so it reads "RU" while the app is in
        // Romanian.
        assertEquals("RU", toggle.getText().toString());
        toggle.performClick();
        // The click saves RU, finishes this activity and starts a new MainActivity, which is then
        // built from the captured intent.
        assertTrue(main.isFinishing());
        assertEquals("RU", PreferenceRepository.current().getLocaleCode());
        assertEquals(LocaleHelper.LocaleCode.RU, LocaleHelper.getCurrentPreferenceLocaleCodeEnum());
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity russian = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleFor(400);
        NavigationView nav = russian.findViewById(R.id.nav_view);
        assertEquals("RO", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvLang)).getText().toString());
        openItem(russian, R.id.navigation_profile);
        TextView city = russian.findViewById(R.id.edCity);
        // The profile's city field is filled later, so the test waits until it has text and then
        // expects the Russian name of user 1's city.
        waitFor(() -> city.getText().length() > 0);
        assertEquals("Кишинёв", city.getText().toString());
    }

    @Test
    public void failuresAreMappedToTheirMessages() {
        EventBus.getDefault().register(this);
        // Six failures yield only four expected texts. The first three map one to one, and the
        // last three together add just error_service_error.
        Throwable[] failures = {new SocketTimeoutException(), new UnknownHostException(), new ConnectException(),
                new IllegalStateException(), new IOException(), new SocketException()};
        for (Throwable t : failures) CallbackErrorHandler.ErrorHandler(t);
        assertEquals(Arrays.asList(string(R.string.error_no_response), string(R.string.error_no_internet_connection),
                string(R.string.error_no_connection_to_server), string(R.string.error_service_error)), errors);
    }

    @Test
    public void countryCodeIsTheFirstListedPrefix() {
        // A number with a leading plus gives "373", while a local number without a plus and null
        // both give "".
        assertEquals("373", AppUtils.getCountryCodeByPhoneNumber("+37369000001"));
        assertEquals("", AppUtils.getCountryCodeByPhoneNumber("069000001"));
        assertEquals("", AppUtils.getCountryCodeByPhoneNumber(null));
    }
}
