// Part of the stand-in for the Firebase Realtime Database client (not on Maven Central): the
// process's data tree, stored as Firebase stores values, its orderings, event delivery, and the
// Index and Rating upkeep that the app's server did. One lock guards it all.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the whole database as one tree that is replaced, not edited, under LOCK. write runs each
 * change through convert and put, reruns upkeep when a path falls under Users/Musician, then has
 * every Watch compare its query's current view with what it last saw and post the differences to
 * the main looper. Readers such as Query take the current root under the same lock.
 */
final class Tree {
    static final Object LOCK = new Object();

    /** Firebase key order: keys that parse as 32-bit integers first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final List<String> MUSICIANS = Arrays.asList("Users", "Musician");
    private static final List<Watch> watches = new ArrayList<>();
    // Nodes are leaves (Boolean, Long, Double, String) or non-empty TreeMaps, never changed once
    // built: a write copies the maps along its path, so snapshots can share them.
    private static Object root;
    private static long lastPush;

    private Tree() {}

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static List<String> split(String path) {
        if (path == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static Object get(List<String> path) {
        return get(root, path);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEYS);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Firebase's order of child values: missing, false, true, numbers, strings, maps. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return ra - rb;
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1)
                : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** Stores a value as Firebase does: whole numbers as Long, maps and beans (public getters) as nodes. */
    static Object convert(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        Map<?, ?> map = v instanceof Map ? (Map<?, ?>) v : properties(v);
        TreeMap<String, Object> node = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object child = convert(e.getValue());
            if (child != null) {
                node.put(e.getKey().toString(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> out = new HashMap<>();
        // Only public getters are read here; the Firebase client also serializes public fields and
        // honours annotations such as @Exclude.
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            int skip = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (skip == 0 || name.length() == skip || name.equals("getClass")
                    || m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            try {
                out.put(Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1), m.invoke(bean));
            } catch (Exception e) {
                throw new RuntimeException("Could not serialize " + bean.getClass().getName(), e);
            }
        }
        return out;
    }

    /** What getValue() returns: the leaf, or a fresh HashMap of the node. */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        // A node always comes back as a map here, while the Firebase client returns a List when
        // every key is an integer and more than half of the slots from 0 to the largest key are
        // filled, so Index/1..N would reach it as a list starting with null.
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            out.put(e.getKey(), toJava(e.getValue()));
        }
        return out;
    }

    /** A unique key, sorting after the ones made before it (fixed width, ASCII-ordered digits). */
    static String pushKey() {
        // Firebase push keys are 20 characters, a time part followed by random ones; these are 12
        // characters from the clock alone. Two calls in the same millisecond t get t and t+1, so
        // keys still differ and sort in call order.
        synchronized (LOCK) {
            lastPush = Math.max(System.currentTimeMillis(), lastPush + 1);
            char[] key = new char[12];
            long v = lastPush;
            for (int i = key.length - 1; i >= 0; i--, v >>>= 6) {
                key[i] = PUSH_CHARS.charAt((int) (v & 63));
            }
            return new String(key);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Applies the writes (absolute path -> value, null deletes) at once, then tells the child listeners. */
    static void write(Map<List<String>, Object> changes) {
        synchronized (LOCK) {
            Object r = root;
            boolean musicians = false;
            for (Map.Entry<List<String>, Object> e : changes.entrySet()) {
                r = put(r, e.getKey(), 0, convert(e.getValue()));
                List<String> p = e.getKey();
                musicians |= MUSICIANS.subList(0, Math.min(p.size(), 2)).equals(p.subList(0, Math.min(p.size(), 2)));
            }
            // The Firebase client does no such upkeep, so here Index, Rating and the position
            // fields change in the same write and reach listeners with it.
            root = musicians ? upkeep(r) : r;
            for (Watch w : watches) {
                w.deliver();
            }
        }
    }

    static void watch(Query query, ChildEventListener listener) {
        synchronized (LOCK) {
            Watch w = new Watch(query, listener);
            watches.add(w);
            w.deliver();
        }
    }

    static void unwatch(ChildEventListener listener) {
        synchronized (LOCK) {
            watches.removeIf(w -> w.listener == listener);
        }
    }

    /**
     * The backend's part: Index/1..N copies each musician node (plus userId) by ascending
     * userIndex; Rating/1..N holds the ratings row of each by ascending userRating; each musician
     * gets indexPosition and ratingPosition, its place in these lists. Ties go by key.
     */
    @SuppressWarnings("unchecked")
    private static Object upkeep(Object r) {
        List<String> byIndex = ranked(get(r, MUSICIANS), "userIndex");
        List<String> byRating = ranked(get(r, MUSICIANS), "userRating");
        for (int i = 0; i < byIndex.size(); i++) {
            r = setPosition(r, byIndex.get(i), "indexPosition", i + 1);
            r = setPosition(r, byRating.get(i), "ratingPosition", i + 1);
        }
        Map<String, Object> musicians = (Map<String, Object>) get(r, MUSICIANS);
        TreeMap<String, Object> index = new TreeMap<>(KEYS), rating = new TreeMap<>(KEYS);
        for (int i = 0; i < byIndex.size(); i++) {
            TreeMap<String, Object> copy = new TreeMap<>((TreeMap<String, Object>) musicians.get(byIndex.get(i)));
            copy.put("userId", byIndex.get(i));
            index.put(String.valueOf(i + 1), copy);

            Map<String, Object> m = (Map<String, Object>) musicians.get(byRating.get(i));
            TreeMap<String, Object> row = new TreeMap<>(KEYS);
            row.put("userId", byRating.get(i));
            for (String field : new String[] {"name", "profileImageUrl", "style", "soundcloudId", "webpage", "userRating"}) {
                if (m.get(field) != null) {
                    row.put(field.equals("userRating") ? "rating" : field, m.get(field));
                }
            }
            rating.put(String.valueOf(i + 1), row);
        }
        r = put(r, Collections.singletonList("Index"), 0, index.isEmpty() ? null : index);
        return put(r, Collections.singletonList("Rating"), 0, rating.isEmpty() ? null : rating);
    }

    private static List<String> ranked(final Object musicians, final String field) {
        List<String> uids = new ArrayList<>();
        if (musicians instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) musicians).entrySet()) {
                if (e.getValue() instanceof Map) {
                    uids.add((String) e.getKey());
                }
            }
        }
        // A stable sort of keys in key order, so ties stay in key order.
        Collections.sort(uids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareValues(get(musicians, Arrays.asList(a, field)), get(musicians, Arrays.asList(b, field)));
            }
        });
        return uids;
    }

    private static Object setPosition(Object r, String uid, String field, long position) {
        List<String> path = Arrays.asList("Users", "Musician", uid, field);
        return Long.valueOf(position).equals(get(r, path)) ? r : put(r, path, 0, position);
    }

    /** A child listener and the children it was last told about. */
    private static final class Watch {
        private final Query query;
        private final ChildEventListener listener;
        private Map<String, Object> seen = new LinkedHashMap<>();

        Watch(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliver() {
            Map<String, Object> now = query.view(get(query.path));
            for (Map.Entry<String, Object> e : seen.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    final DataSnapshot gone = new DataSnapshot(e.getKey(), e.getValue(), null);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(gone);
                        }
                    });
                }
            }
            String prev = null;
            // onChildMoved is never called, unlike the Firebase client, so a child that only
            // changes place in the order produces no event.
            for (Map.Entry<String, Object> e : now.entrySet()) {
                final Object before = seen.get(e.getKey());
                if (!e.getValue().equals(before)) {
                    final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue(), null);
                    final String prevKey = prev;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (before == null) {
                                listener.onChildAdded(snapshot, prevKey);
                            } else {
                                listener.onChildChanged(snapshot, prevKey);
                            }
                        }
                    });
                }
                prev = e.getKey();
            }
            seen = now;
        }
    }
}
