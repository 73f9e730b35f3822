package com.telvora.chat.rexapps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// The start: runs ChatViewActivity in its host here, Robolectric, as a signed-in user opens it, with the users and
// messages of stubs/users.json, and prints what the screen shows. The tests open the screen the same way.
@RunWith(RobolectricTestRunner.class)
public class StartChat {

	@Test
	public void start() throws Exception {
		ChatViewActivity activity = open(load().getString("partner")).get();
		for (String line : screen(activity)) {
			System.out.println(line);
		}
	}

	// Empties the database stand-in, signs the user in and loads the users and the conversation (into both chats).
	public static JSONObject load() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/users.json")), StandardCharsets.UTF_8));
		FirebaseDatabase.reset();
		FirebaseAuth.getInstance().signInWithCustomToken(data.getString("signedIn"));
		DatabaseReference root = FirebaseDatabase.getInstance().getReference();
		JSONObject users = data.getJSONObject("users");
		for (Iterator<String> uids = users.keys(); uids.hasNext(); ) {
			String uid = uids.next();
			root.child("users/" + uid).setValue(map(users.getJSONObject(uid)));
		}
		String me = data.getString("signedIn");
		String partner = data.getString("partner");
		JSONArray messages = data.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			post(me, partner, map(messages.getJSONObject(i)));
		}
		return data;
	}

	// A message into both chats of the two users, under a new push key.
	public static void post(String me, String partner, HashMap<String, Object> message) {
		DatabaseReference chats = FirebaseDatabase.getInstance().getReference("chat");
		message.put("msgKey", chats.push().getKey());
		chats.child(me + "/" + partner + "/" + message.get("msgKey")).setValue(message);
		chats.child(partner + "/" + me + "/" + message.get("msgKey")).setValue(message);
	}

	// Grants the permissions the screen asks for, starts it with the partner's uid and lets it settle.
	public static ActivityController<ChatViewActivity> open(String partner) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("userid", partner);
		ActivityController<ChatViewActivity> controller = Robolectric.buildActivity(ChatViewActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	// The header's name and status, then each visible bubble's text, marked by its side.
	public static List<String> screen(ChatViewActivity activity) {
		List<String> lines = new ArrayList<>();
		lines.add(((TextView) activity.findViewById(R.id.username)).getText().toString());
		lines.add(((TextView) activity.findViewById(R.id.status)).getText().toString());
		RecyclerView list = activity.findViewById(R.id.chat_view_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			String side = (row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? "right" : "left";
			for (String text : texts(row)) {
				lines.add("  [" + side + "] " + text);
			}
		}
		return lines;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static HashMap<String, Object> map(JSONObject object) throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, object.get(key));
		}
		return map;
	}
}
