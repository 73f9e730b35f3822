// Stand-in for Firebase Realtime Database: callbacks for the value of a reference.
package com.google.firebase.database;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
