// Stand-in for Firebase Auth: no real sign-in; a custom token is taken as the user's uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();
	private volatile FirebaseUser user;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return user;
	}

	public Task<AuthResult> signInWithCustomToken(String token) {
		FirebaseUser u = new FirebaseUser(token);
		user = u;
		return Tasks.forResult(() -> u);
	}
}
