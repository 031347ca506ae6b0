// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not on Maven
// Central): an unchanging copy of a location's data as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;
    private final List<String> order; // a query's child order; null: key order

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** null, Boolean, Long, Double, String, or a Map of the node. */
    public Object getValue() {
        return Tree.toJava(node);
    }

    public <T> T getValue(Class<T> type) {
        Object v = node;
        if (v instanceof Number) {
            Number n = (Number) v;
            v = type == Integer.class ? Integer.valueOf(n.intValue())
                    : type == Long.class ? Long.valueOf(n.longValue())
                    : type == Double.class ? (Object) Double.valueOf(n.doubleValue()) : v;
        }
        return type.cast(v instanceof Map ? Tree.toJava(v) : v);
    }

    public DataSnapshot child(String path) {
        List<String> p = Tree.split(path);
        return new DataSnapshot(p.isEmpty() ? key : p.get(p.size() - 1), Tree.get(node, p), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (Object k : order != null ? order : map.keySet()) {
                out.add(new DataSnapshot((String) k, map.get(k), null));
            }
        }
        return out;
    }
}
