// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not on Maven
// Central): a read of a location's children, ordered by key or by a child, optionally bounded
// (startAt/endAt) and limited (limitToFirst). Listeners get what is there when they are added,
// posted to the main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final List<String> path;
    private final String orderChild; // null: by key
    private final String start;
    private final String end;
    private final int limit; // 0: none

    Query(List<String> path, String orderChild, String start, String end, int limit) {
        this.path = path;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByKey() {
        return new Query(path, null, start, end, limit);
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start, end, limit);
    }

    public Query startAt(String value) {
        return new Query(path, orderChild, value, end, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderChild, start, value, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderChild, start, end, limit);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (Tree.LOCK) {
            snapshot = snapshot(Tree.get(path));
        }
        Tree.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** onChildAdded for each child now, then added, changed and removed children as the tree changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.watch(this, listener);
        return listener;
    }

    /** No more events reach the listener. */
    public void removeEventListener(ChildEventListener listener) {
        Tree.unwatch(listener);
    }

    private DataSnapshot snapshot(Object node) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (orderChild == null && start == null && end == null && limit == 0) {
            return new DataSnapshot(key, node, null);
        }
        Map<String, Object> children = view(node);
        TreeMap<String, Object> selected = new TreeMap<>(Tree.KEYS);
        selected.putAll(children);
        return new DataSnapshot(key, selected.isEmpty() ? null : selected, new ArrayList<>(children.keySet()));
    }

    /** The children this query selects from the node, in its order. */
    @SuppressWarnings("unchecked")
    Map<String, Object> view(Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            children.addAll(((Map<String, Object>) node).entrySet()); // key order
        }
        if (orderChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return Tree.compareValues(orderValue(a), orderValue(b));
                }
            });
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            if (end != null && compareToBound(e, end) > 0 || limit > 0 && out.size() == limit) {
                break;
            }
            if (start == null || compareToBound(e, start) >= 0) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private Object orderValue(Map.Entry<String, Object> e) {
        return Tree.get(e.getValue(), Tree.split(orderChild));
    }

    private int compareToBound(Map.Entry<String, Object> e, String bound) {
        return orderChild == null ? Tree.KEYS.compare(e.getKey(), bound) : Tree.compareValues(orderValue(e), bound);
    }
}
