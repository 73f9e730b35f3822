/*
 * Shows one user's name and avatar, read from users/<userid> in the Realtime Database, with the id
 * taken from the starting intent. The listener fires once, so later changes to the record are not
 * shown.
 */
package com.telvora.chat.rexapps;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class ProfileViewActivity extends AppCompatActivity {

	private FirebaseDatabase _firebase = FirebaseDatabase.getInstance();
	private DatabaseReference users = _firebase.getReference("users");

	private CircleImageView avatar;
	private TextView username;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.profile_view);
		avatar = findViewById(R.id.avatar);
		username = findViewById(R.id.username);
		users.child(getIntent().getStringExtra("userid")).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot _dataSnapshot) {
				// The node is read as a map; a missing node gives null and leaves the views as
				// laid out.
				final HashMap<String, Object> _map = _dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>() {
				});
				if (_map == null) {
					return;
				}
				// The presence of "first name" decides whether a name is shown; it is joined to
				// "last name" with one space.
				if (_map.containsKey("first name")) {
					username.setText(_map.get("first name").toString().concat(" ".concat(_map.get("last name").toString())));
				}
				if (_map.containsKey("avatar")) {
					Glide.with(getApplicationContext()).load(Uri.parse(_map.get("avatar").toString())).into(avatar);
				}
			}

			// A cancelled read is ignored, so the views stay as laid out.
			@Override
			public void onCancelled(DatabaseError _databaseError) {
			}
		});
	}
}
