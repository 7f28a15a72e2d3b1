/*
 * Holds the streets of one city, loaded from the "streets" node filtered on CityId. Unlike
 * CityRepository it is not created lazily: current() returns null until reload(cityId) has run.
 * Each reload detaches the previous listener before subscribing for the new city. Each snapshot
 * rebuilds a list of names, in the language stored in preferences at that moment, and a map from
 * id to Street, then posts RepositoryStreetChangedEvent.
 */
package md.msoft.orasulprotejat.repository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.data.event.RepositoryStreetChangedEvent;
import md.msoft.orasulprotejat.data.model.Street;
import md.msoft.orasulprotejat.helper.LocaleHelper;

import org.greenrobot.eventbus.EventBus;

public class StreetRepository {
    private static StreetRepository instance;

    private HashMap<String, Street> firebaseData = new HashMap<>();
    private ArrayList<String> data = new ArrayList<>();

    /**
     * Set by reload right after construction, to the same id the query filters on.
     */
    public String dataForCityId;

    private final Query query;
    private final ValueEventListener listener;

    private StreetRepository(String cityId) {
        // orderByChild plus equalTo makes the server send only streets whose CityId equals the
        // argument.
        query = MainApplication.database.getReference("streets").orderByChild("CityId").equalTo(cityId);

        listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                data.clear();
                firebaseData.clear();

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Street street = child.getValue(Street.class);

                    String name;

                    // The language is read on every snapshot; any code other than ro picks the
                    // Russian name.
                    if(LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO"))
                        name = street.NameRo;
                    else
                        name = street.NameRu;

                    if(name != null && !name.isEmpty())
                    {
                        data.add(name);
                    }
                    else
                    {
                        // Streets with no name in the current language are left out of both the
                        // list and the map, so one street adds at most one entry.
                        continue;
                    }

                    firebaseData.put(street.Id, street);
                }

                EventBus.getDefault().post(new RepositoryStreetChangedEvent());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    public static StreetRepository current() {
        return instance;
    }

    public  String GetStreetIdByName(String Name)
    {
        if(Name == null || Name.isEmpty())
            return  "";

        for (Street street : firebaseData.values()) {
            // Compares both languages case-insensitively; a street may lack the other language's name.
            if((street.NameRo != null && street.NameRo.toLowerCase().equals(Name.toLowerCase())) ||
                    (street.NameRu != null && street.NameRu.toLowerCase().equals(Name.toLowerCase())))
            {
                return  street.Id;
            }
        }

        return  "";
    }

    public static StreetRepository reload(String cityId) {
        // Each reload adds a new listener; the earlier one is removed first.
        if (instance != null) instance.query.removeEventListener(instance.listener);
        instance = new StreetRepository(cityId);

        instance.dataForCityId = cityId;

        return instance;
    }

    /**
     * Live list, rebuilt in place on each snapshot.
     */
    public ArrayList<String> getAllData() {
        return this.data;
    }

    public HashMap<String, Street> getFirebaseData() {
        return this.firebaseData;
    }
}
