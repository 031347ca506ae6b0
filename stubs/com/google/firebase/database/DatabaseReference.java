// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not on
// Maven Central): a location in the in-memory tree, with the writes the app makes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, null, null, 0);
    }

    /** One name or a '/'-separated path; null throws. */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Tree.split(pathString));
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(Tree.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** null deletes; on the root this empties the whole database. */
    public void setValue(Object value) {
        Tree.write(Collections.singletonMap(path, value));
    }

    /** Each key (a name or path) replaces that child. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            changes.put(child(e.getKey()).path, e.getValue());
        }
        Tree.write(changes);
    }

    public void removeValue() {
        setValue(null);
    }
}
