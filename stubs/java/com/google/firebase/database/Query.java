// Stand-in for Firebase Realtime Database: a location with an optional orderByChild/equalTo filter.
package com.google.firebase.database;

import java.util.List;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    final String orderKey;
    final boolean filtered;
    final String equalValue;

    Query(FirebaseDatabase db, List<String> path, String orderKey, boolean filtered, String equalValue) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        // Records the key only; children stay in key order, unlike Firebase, where orderByChild
        // makes getChildren iterate by that child's value.
        return new Query(db, path, key, false, null);
    }

    /** Keeps the children whose child orderKey equals value. */
    public Query equalTo(String value) {
        return new Query(db, path, orderKey, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    boolean sameAs(Query q) {
        return path.equals(q.path) && filtered == q.filtered && Objects.equals(orderKey, q.orderKey)
                && Objects.equals(equalValue, q.equalValue);
    }
}
