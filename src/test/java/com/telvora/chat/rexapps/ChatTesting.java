/*
 * Every helper leans on idle(), because database listeners and work posted to the main thread run
 * only when the main looper is drained. value() registers a one-shot listener and idles before it
 * returns, so reads look synchronous to the tests. map() and last() cast that value to a message
 * map, and decode() rebuilds the per-sender AES key to read encrypted fields.
 */
package com.telvora.chat.rexapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// What the tests share: reading the database stand-in, decoding a message as the screen does, running the main looper, sending from the input bar.
class ChatTesting {

	static void idle() {
		// Runs every task queued on the main looper, including database callbacks and posted UI
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void send(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.edittext1)).setText(text);
		activity.findViewById(R.id.button_send_icon).performClick();
		idle();
	}

	static Object value(String path) {
		// The one-element array lets the anonymous listener hand its value back; idle() makes it
		// fire before the return, and an absent path gives null.
		final Object[] value = new Object[1];
		FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue(new GenericTypeIndicator<Object>() {
				});
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		idle();
		return value[0];
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, Object> map(String path) {
		// A path that holds a plain value rather than a map throws ClassCastException here.
		return (HashMap<String, Object>) value(path);
	}

	// The newest message of a chat (push keys sort by time).
	@SuppressWarnings("unchecked")
	static HashMap<String, Object> last(String chat) {
		// Sorting the keys in a TreeMap puts the newest message last; an empty or missing chat
		// makes this fail.
		return (HashMap<String, Object>) new TreeMap<>(map(chat)).lastEntry().getValue();
	}

	static String decode(String uid, Object msg) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		// The key is the SHA-256 digest of the sender's uid in UTF-8, which is 32 bytes and so
		// AES-256, used with the provider's default mode; the stored text is Base64.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(uid.getBytes("UTF-8")), "AES"));
		return new String(cipher.doFinal(Base64.decode(msg.toString(), Base64.DEFAULT)));
	}
}
