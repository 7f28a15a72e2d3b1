/*
 * Lazily created singleton that mirrors the "cities" node of the realtime database. Creating the
 * instance subscribes a value listener. Every snapshot rebuilds a flat list of display names and a
 * map from city id to City, then posts RepositoryCityChangedEvent so subscribers can re-read them.
 * reload detaches the old listener and subscribes anew. GetCityIdByName resolves a name written in
 * either language back to an id.
 */
package md.msoft.orasulprotejat.repository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.data.event.RepositoryCityChangedEvent;
import md.msoft.orasulprotejat.data.model.City;

import org.greenrobot.eventbus.EventBus;

public class CityRepository {
    private static CityRepository instance;

    /**
     * Keyed by City.Id. It holds only cities that contributed at least one name to data.
     */
    private HashMap<String, City> firebaseData = new HashMap<>();
    /**
     * Display names in snapshot order. One city may add two entries, so this list can be longer
     * than the map.
     */
    private ArrayList<String> data = new ArrayList<>();

    private final DatabaseReference query;
    private final ValueEventListener listener;

    private CityRepository() {
        query = MainApplication.database.getReference("cities");

        listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both collections are cleared and refilled on every snapshot, so removed cities
                // disappear and callers holding the returned references see the change.
                data.clear();
                firebaseData.clear();

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    City city = child.getValue(City.class);

                    // Both names go into the list, so one city can add two entries. Cities without
                    // a Romanian name add only the Russian name.
                    if(city.NameRo != null && !city.NameRo.isEmpty()){
                        data.add(city.NameRo);
                        if(city.NameRu != null && !city.NameRu.isEmpty()){
                            data.add(city.NameRu);
                        }
                    }
                    else
                    {
                        if(city.NameRu != null && !city.NameRu.isEmpty()){
                            data.add(city.NameRu);
                            firebaseData.put(city.Id, city);
                        }
                        continue;
                    }

                    firebaseData.put(city.Id, city);
                }

                EventBus.getDefault().post(new RepositoryCityChangedEvent());
            }

            // Errors are ignored, so the last loaded data stays in place.
            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    public static CityRepository current() {
        if (instance == null) {
            instance = new CityRepository();
        }

        return instance;
    }

    /**
     * A new instance adds its own listener; the old instance's listener is removed first.
     */
    public static CityRepository reload() {
        if (instance != null) instance.query.removeEventListener(instance.listener);
        instance = new CityRepository();

        return instance;
    }

    public  String GetCityIdByName(String Name)
    {
        if(Name == null || Name.isEmpty())
            return  "";

        // HashMap order is unspecified, so if two cities share a name the returned id is whichever
        // is reached first. An empty string means no match.
        for (City city : firebaseData.values()) {
            // Case-insensitive match on either language; a city may lack one of the names.
            if((city.NameRo != null && city.NameRo.toLowerCase().equals(Name.toLowerCase())) ||
               (city.NameRu != null && city.NameRu.toLowerCase().equals(Name.toLowerCase())))
            {
                return  city.Id;
            }
        }

        return  "";
    }

    /**
     * Returns the live list, not a copy, and it changes on each snapshot.
     */
    public ArrayList<String> getAllData() {
        return this.data;
    }

    public HashMap<String, City> getFirebaseData() {
        return this.firebaseData;
    }
}
