// Stand-in for Firebase Realtime Database: an in-memory tree; the real service can't be reached here.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();
	private TreeMap<String, Object> root = new TreeMap<>();
	private final List<Registration> registrations = new ArrayList<>();
	private long lastKey;

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	// Stand-in only: drops all data and listeners (the instance lives across tests).
	public static void reset() {
		synchronized (instance) {
			instance.root = new TreeMap<>();
			for (Registration r : instance.registrations) r.active = false;
			instance.registrations.clear();
		}
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, "");
	}

	public DatabaseReference getReference(String path) {
		return getReference().child(path);
	}

	/**
	 * Any characters are accepted here, while Firebase rejects paths containing '.', '#', '$', '['
	 * or ']' with a DatabaseException.
	 */
	static String join(String path, String child) {
		StringBuilder b = new StringBuilder(path);
		for (String s : child.split("/")) {
			if (s.isEmpty()) continue;
			if (b.length() > 0) b.append('/');
			b.append(s);
		}
		return b.toString();
	}

	synchronized String newKey() {
		// Keys here are 16 hex digits from a clock-based counter, while Firebase push keys are
		// 20-character strings.
		lastKey = Math.max(System.currentTimeMillis() * 4096, lastKey + 1);
		return String.format("%016x", lastKey);
	}

	synchronized Object get(String path) {
		Object node = root;
		for (String s : path.isEmpty() ? new String[0] : path.split("/")) {
			if (!(node instanceof Map)) return null;
			node = ((Map<?, ?>) node).get(s);
		}
		return node;
	}

	// Callers hold the lock and call notifyListeners() after their writes.
	@SuppressWarnings("unchecked")
	void put(String path, Object value) {
		value = copy(value, true);
		if (path.isEmpty()) {
			root = value instanceof TreeMap ? (TreeMap<String, Object>) value : new TreeMap<>();
			return;
		}
		String[] parts = path.split("/");
		List<TreeMap<String, Object>> chain = new ArrayList<>();
		TreeMap<String, Object> node = root;
		for (int i = 0; i < parts.length - 1; i++) {
			chain.add(node);
			Object next = node.get(parts[i]);
			if (!(next instanceof TreeMap)) {
				if (value == null) return;
				next = new TreeMap<String, Object>();
				node.put(parts[i], next);
			}
			node = (TreeMap<String, Object>) next;
		}
		if (value == null) node.remove(parts[parts.length - 1]);
		else node.put(parts[parts.length - 1], value);
		for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
			chain.get(i).remove(parts[i]);
			node = chain.get(i);
		}
	}

	// Deep copy: tree=true gives TreeMaps without null or empty children (stored form), else HashMaps.
	static Object copy(Object value, boolean tree) {
		// Only Maps are copied and converted, and any other object is stored as it is, while
		// Firebase turns bean objects into child nodes through their getters and public fields.
		if (!(value instanceof Map)) return value;
		Map<String, Object> m = tree ? new TreeMap<>() : new HashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			Object v = copy(e.getValue(), tree);
			if (v != null && !(v instanceof Map && ((Map<?, ?>) v).isEmpty())) m.put(String.valueOf(e.getKey()), v);
		}
		return m.isEmpty() ? null : m;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	synchronized void addChildListener(String path, ChildEventListener listener) {
		Registration r = new Registration(path, listener);
		registrations.add(r);
		r.diff(get(path));
	}

	synchronized void removeChildListener(String path, ChildEventListener listener) {
		for (Registration r : new ArrayList<>(registrations)) {
			if (r.listener == listener && r.path.equals(path)) {
				r.active = false;
				registrations.remove(r);
			}
		}
	}

	void notifyListeners() {
		for (Registration r : registrations) r.diff(get(r.path));
	}

	static class Registration {
		final String path;
		final ChildEventListener listener;
		volatile boolean active = true;
		Map<?, ?> last = new TreeMap<>();

		Registration(String path, ChildEventListener listener) {
			this.path = path;
			this.listener = listener;
		}

		void diff(Object value) {
			Map<?, ?> now = value instanceof Map ? (Map<?, ?>) value : new TreeMap<>();
			if (now.equals(last)) return;
			for (Object k : last.keySet()) {
				if (!now.containsKey(k)) {
					DataSnapshot s = new DataSnapshot((String) k, last.get(k));
					post(() -> { if (active) listener.onChildRemoved(s); });
				}
			}
			String prev = null;
			for (Map.Entry<?, ?> e : now.entrySet()) {
				Object old = last.get(e.getKey());
				if (!e.getValue().equals(old)) {
					DataSnapshot s = new DataSnapshot((String) e.getKey(), copy(e.getValue(), true));
					String p = prev;
					if (old == null) post(() -> { if (active) listener.onChildAdded(s, p); });
					else post(() -> { if (active) listener.onChildChanged(s, p); });
				}
				prev = (String) e.getKey();
			}
			last = (Map<?, ?>) copy(now, true);
			if (last == null) last = new TreeMap<>();
		}
	}
}
