// Stand-in for Firebase Realtime Database: a plain location reference that can be written.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(db, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores value (a model object is stored as Gson serialises it); null removes the node. */
    public void setValue(Object value) {
        db.write(path, null, value);
    }

    /** Merges the keys into this node, creating it; a null value removes that key. */
    public void updateChildren(Map<String, Object> values) {
        db.write(path, values, null);
    }

    public void removeValue() {
        db.write(path, null, null);
    }
}
