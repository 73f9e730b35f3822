// Stand-in for Firebase Realtime Database: a path into FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference {
	private final FirebaseDatabase db;
	private final String path;

	DatabaseReference(FirebaseDatabase db, String path) {
		this.db = db;
		this.path = path;
	}

	public DatabaseReference child(String path) {
		return new DatabaseReference(db, FirebaseDatabase.join(this.path, path));
	}

	public DatabaseReference push() {
		return child(db.newKey());
	}

	public String getKey() {
		return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public void updateChildren(Map<String, Object> update) {
		synchronized (db) {
			for (Map.Entry<String, Object> e : update.entrySet()) db.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
			db.notifyListeners();
		}
	}

	/**
	 * This stub returns nothing, while Firebase's setValue returns a Task<Void> that completes
	 * when the server confirms the write.
	 */
	public void setValue(Object value) {
		synchronized (db) {
			db.put(path, value);
			db.notifyListeners();
		}
	}

	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		db.addChildListener(path, listener);
		return listener;
	}

	public void removeEventListener(ChildEventListener listener) {
		db.removeChildListener(path, listener);
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		DataSnapshot s;
		synchronized (db) {
			s = new DataSnapshot(getKey(), FirebaseDatabase.copy(db.get(path), true));
		}
		FirebaseDatabase.post(() -> listener.onDataChange(s));
	}
}
