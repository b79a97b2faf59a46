/*
 * Stand-in for Firebase Realtime Database (a server that is not here): one tree of values on this
 * device, kept while the app runs. Writes reach the listeners of the written path, of its ancestors and
 * of its descendants on the main thread, as the real client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private static final Map<String, Object> root = new LinkedHashMap<>();
    private static final List<Object[]> listeners = new ArrayList<>();
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path.isEmpty() ? name : path + "/" + name);
    }

    public void keepSynced(boolean keepSynced) {
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        // Gson does the mapping, so @PropertyName is ignored, fields are read instead of getters,
        // and whole numbers inside objects become Double rather than Firebase's Long.
        Object plain = value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                ? value : new Gson().fromJson(new Gson().toJson(value), Object.class);
        synchronized (root) {
            List<Runnable> events = new ArrayList<>();
            for (Object[] registration : listeners) {
                String at = (String) registration[0];
                if (registration[1] instanceof ValueEventListener && (at.isEmpty() || path.equals(at) || path.startsWith(at + "/") || at.startsWith(path + "/"))) {
                    events.add(() -> ((ValueEventListener) registration[1]).onDataChange(new DatabaseReference(at).snapshot()));
                } else if (registration[1] instanceof ChildEventListener && path.startsWith(at + "/")) {
                    // Child events come only from writes strictly below the listened path, so
                    // writes to that path or above it, and every write under a root listener,
                    // raise none, unlike Firebase.
                    DatabaseReference child = new DatabaseReference(at + "/" + path.substring(at.length() + 1).split("/")[0]);
                    boolean existed = child.read() != null;
                    events.add(() -> {
                        ChildEventListener listener = (ChildEventListener) registration[1];
                        DataSnapshot snapshot = child.snapshot();
                        // The removed child's snapshot holds the value passed to setValue, not the
                        // child's old data that Firebase gives.
                        if (snapshot.getValue() == null)
                            listener.onChildRemoved(new DataSnapshot(snapshot.getKey(), value));
                        else if (existed)
                            listener.onChildChanged(snapshot, null);
                        else
                            listener.onChildAdded(snapshot, null);
                    });
                }
            }
            String[] keys = path.split("/");
            Map<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++)
                node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
            if (plain == null)
                node.remove(keys[keys.length - 1]);
            else
                node.put(keys[keys.length - 1], plain);
            for (Runnable event : events)
                post(event);
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (root) {
            listeners.add(new Object[]{path, listener});
        }
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        post(() -> listener.onDataChange(snapshot()));
    }

    @SuppressWarnings("unchecked")
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (root) {
            listeners.add(new Object[]{path, listener});
        }
        post(() -> {
            Object value = read();
            // Children arrive in insertion order, while Firebase orders them by key.
            if (value instanceof Map)
                for (String key : ((Map<String, Object>) value).keySet())
                    listener.onChildAdded(child(key).snapshot(), null);
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    private void remove(Object listener) {
        synchronized (root) {
            listeners.removeIf(registration -> registration[0].equals(path) && registration[1] == listener);
        }
    }

    private DataSnapshot snapshot() {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), read());
    }

    @SuppressWarnings("unchecked")
    private Object read() {
        synchronized (root) {
            Object node = root;
            for (String key : path.split("/"))
                if (!key.isEmpty())
                    node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
            return node;
        }
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
