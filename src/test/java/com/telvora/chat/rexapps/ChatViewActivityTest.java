/*
 * Drives the chat screen, opened with the partner, through Robolectric and checks what it shows
 * and what it writes to the Realtime Database. The checks cover the header, the bubbles and their
 * corners, row reuse, encrypted sending with summaries, sound and a push log line, reply mode,
 * typing, presence and status text, the profile link, the emoji keyboard, and leaving. Each action
 * is followed by idle() or an actual sleep, because listeners and delayed work run only when the
 * main looper drains.
 */
package com.telvora.chat.rexapps;

import static com.telvora.chat.rexapps.ChatTesting.decode;
import static com.telvora.chat.rexapps.ChatTesting.idle;
import static com.telvora.chat.rexapps.ChatTesting.last;
import static com.telvora.chat.rexapps.ChatTesting.map;
import static com.telvora.chat.rexapps.ChatTesting.send;
import static com.telvora.chat.rexapps.ChatTesting.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatViewActivityTest {

	@Before
	public void setUp() throws Exception {
		StartChat.load();
	}

	@Test
	public void opensTheConversationWithThePartnersNameStatusAndMessages() {
		// screen() puts the partner's name first, the status line second and the bubbles after
		// them.
		List<String> screen = StartChat.screen(StartChat.open("ben").get());
		assertEquals("Ben Okafor", screen.get(0));
		assertTrue(screen.get(1), screen.get(1).startsWith("last seen on "));
		assertEquals(Arrays.asList("  [right] Hi Ben, are we still on for Friday?", "  [left] Yes! See you at seven."), screen.subList(2, 4));
		// Opening the screen marks the signed-in user active, stored as the string "true".
		assertEquals("true", value("users/aiko/active"));
	}

	@Test
	public void ownBubbleCornersFollowTheirNeighbours() {
		ChatViewActivity activity = StartChat.open("ben").get();
		// After two sends, rows 0, 2 and 3 are own texts, and row 1 is the partner's reply, which
		// is not checked.
		for (String text : new String[]{"One", "Two"}) {
			send(activity, text);
		}
		StartChat.screen(activity);
		RecyclerView list = activity.findViewById(R.id.chat_view_list);
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left. A lone
		// own bubble keeps 35 everywhere. The corner that faces a following own bubble
		// (bottom-right, row 2) drops to 3, and the corner that faces a preceding one (top-right,
		// row 3) drops to 3.
		float[][] corners = {{35, 35, 35, 35, 35, 35, 35, 35}, null, {35, 35, 35, 35, 3, 3, 35, 35}, {35, 35, 3, 3, 35, 35, 35, 35}};
		for (int row : new int[]{0, 2, 3}) {
			GradientDrawable bubble = (GradientDrawable) list.getChildAt(row).findViewById(R.id.mymessage_linear).getBackground();
			assertArrayEquals(corners[row], bubble.getCornerRadii(), 0);
		}
	}

	@Test
	public void ownTextsStayShownWhenScrolledRowsAreReused() {
		ChatViewActivity activity = StartChat.open("ben").get();
		for (int i = 0; i < 40; i++) {
			HashMap<String, Object> message = new HashMap<>();
			// Every third message (0, 3, 6 and so on) is from the signed-in user; the rest are
			// from the partner.
			message.put("uid", i % 3 == 0 ? "aiko" : "ben");
			message.put("msg", "Message " + i);
			FirebaseDatabase.getInstance().getReference("chat/aiko/ben").push().setValue(message);
		}
		idle();
		List<String> screen = null;
		// Scrolling from the bottom to the top in steps of five forces rows to be recycled, and
		// screen() is re-read after each step.
		for (int position = 40; position >= 0; position -= 5) {
			((RecyclerView) activity.findViewById(R.id.chat_view_list)).scrollToPosition(position);
			screen = StartChat.screen(activity);
		}
		// Own messages 0 to 21 must still render on the right after their rows were reused.
		for (int i = 0; i < 24; i += 3) {
			assertTrue(screen.toString(), screen.contains("  [right] Message " + i));
		}
	}

	@Test
	public void sendsATextEncodedIntoBothChatsWithSummariesSoundAndNotification() throws Exception {
		ChatViewActivity activity = StartChat.open("ben").get();
		EditText input = activity.findViewById(R.id.edittext1);
		send(activity, "Lunch at noon?");
		HashMap<String, Object> sent = last("chat/aiko/ben");
		// The text is encrypted with the sender's own uid as key, so decoding with the signed-in
		// user's uid gives it back.
		assertEquals("Lunch at noon?", decode("aiko", sent.get("msg")));
		assertEquals(sent, map("chat/ben/aiko/" + sent.get("msgKey")));
		// Both summary nodes hold the same encrypted text.
		assertEquals("Lunch at noon?", decode("aiko", value("message/aiko/ben/msg")));
		assertEquals("Lunch at noon?", decode("aiko", value("message/ben/aiko/msg")));
		assertEquals("", input.getText().toString());
		// The SoundPool is read from the private field "sfx"; the send sound must have played.
		assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(activity, "sfx")).wasResourcePlayed(R.raw.b5w));
		String notification = ShadowLog.getLogsForTag("OneSignal").get(0).msg;
		// The push log line names the partner's device id and the notification text.
		assertTrue(notification, notification.contains("device-ben") && notification.contains("You have new message from Aiko"));
		assertTrue(StartChat.screen(activity).contains("  [right] Lunch at noon?"));
	}

	@Test
	public void refusesABlankMessage() {
		ChatViewActivity activity = StartChat.open("ben").get();
		// Empty and whitespace-only input are both refused: the chat keeps its two messages and no
		// summary node appears.
		for (String blank : new String[]{"", "   "}) {
			send(activity, blank);
		}
		assertEquals(2, map("chat/aiko/ben").size());
		assertEquals(null, value("message/aiko/ben"));
	}

	@Test
	public void replyModeShowsTheBarAndSendsTheReplyRecord() throws Exception {
		ChatViewActivity activity = StartChat.open("ben").get();
		activity._reply(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.replyLayoutView).getVisibility());
		send(activity, "Friday works");
		// The reply is read from the partner's copy; its text sits under user_msg_reply_right,
		// encrypted with the sender's key, next to the quoted-message fields.
		HashMap<String, Object> reply = last("chat/ben/aiko");
		assertEquals("Friday works", decode("aiko", reply.get("user_msg_reply_right")));
		assertTrue(reply.containsKey("reply_useravatar1") && reply.containsKey("user_msg_left"));
	}

	@Test
	public void typingIsWrittenAndThePartnersTypingShows() {
		ChatViewActivity activity = StartChat.open("ben").get();
		((EditText) activity.findViewById(R.id.edittext1)).setText("Hel");
		idle();
		// Typing in the input writes the string "true" to the user's own typing node.
		assertEquals("true", value("users/aiko/typing"));
		// Setting the partner's typing node to this value switches the status line to "is typing".
		FirebaseDatabase.getInstance().getReference("users/ben/typing").setValue("See");
		idle();
		assertEquals("is typing", ((TextView) activity.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void presenceIsWrittenOnStartAndStopAndWhenOffline() {
		ActivityController<ChatViewActivity> controller = StartChat.open("ben");
		assertEquals("true", value("users/aiko/active"));
		long before = System.currentTimeMillis();
		// Pausing and stopping writes active "false" and a loginTimestamp no earlier than the
		// stop.
		controller.pause().stop();
		idle();
		assertEquals("false", value("users/aiko/active"));
		assertTrue(Long.parseLong(value("users/aiko/loginTimestamp").toString()) >= before);
		TextView status = controller.get().findViewById(R.id.status);
		controller.destroy();
		// After destroy, a typing change from the partner no longer reaches the old status view,
		// which keeps its "last seen on" text.
		FirebaseDatabase.getInstance().getReference("users/ben/typing").setValue("See");
		idle();
		assertTrue(status.getText().toString(), status.getText().toString().startsWith("last seen on "));
		// With no active network, creating a fresh screen writes active "false", even though the
		// node was just set to "true".
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FirebaseDatabase.getInstance().getReference("users/aiko/active").setValue("true");
		Robolectric.buildActivity(ChatViewActivity.class, new Intent().putExtra("userid", "ben")).create();
		idle();
		assertEquals("false", value("users/aiko/active"));
	}

	@Test
	public void thePartnersStatusFollowsActiveAndTheTimeSinceLastSeen() {
		TextView status = StartChat.open("ben").get().findViewById(R.id.status);
		// Each case gives active, seconds since the last login and the expected prefix. For
		// example, 300 s gives "5 minutes ago", 108000 s (30 h) gives "a day ago", and 259200 s (3
		// days) falls back to an absolute "last seen on".
		String[][] cases = {{"true", "0", "online"}, {"false", "10", "last seen recently"}, {"false", "300", "last seen 5 minutes ago"},
				{"false", "10800", "last seen 3 hours ago"}, {"false", "108000", "last seen a day ago"}, {"false", "259200", "last seen on "}};
		for (String[] c : cases) {
			HashMap<String, Object> update = new HashMap<>();
			update.put("active", c[0]);
			// loginTimestamp is a string of epoch milliseconds, set this many seconds before now.
			update.put("loginTimestamp", String.valueOf(System.currentTimeMillis() - Long.parseLong(c[1]) * 1000));
			FirebaseDatabase.getInstance().getReference("users/ben").updateChildren(update);
			idle();
			assertTrue(status.getText().toString(), status.getText().toString().startsWith(c[2]));
		}
	}

	@Test
	public void theHeaderAndAboutIconOpenTheProfileAndLongPressShowsAbout() throws Exception {
		ChatViewActivity activity = StartChat.open("ben").get();
		activity.findViewById(R.id.linear7).performClick();
		idle();
		// A header click opens the profile only after a delay: nothing has started yet, but after
		// 1.3 s and an idle the profile intent is there.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		Thread.sleep(1300);
		idle();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileViewActivity.class.getName(), profile.getComponent().getClassName());
		ProfileViewActivity profileView = Robolectric.buildActivity(ProfileViewActivity.class, profile).setup().get();
		idle();
		// The profile screen shows the same name that the chat header showed.
		assertEquals("Ben Okafor", ((TextView) profileView.findViewById(R.id.username)).getText().toString());
		activity.findViewById(R.id.about_icon).performClick();
		// The about icon starts its screen at once, with the partner's id as "userid".
		assertEquals("ben", shadowOf(activity).getNextStartedActivity().getStringExtra("userid"));
		activity.findViewById(R.id.about_icon).performLongClick();
		// A long press adds a view with the text "About" somewhere in the window.
		assertTrue(StartChat.texts(activity.getWindow().getDecorView()).contains("About"));
	}

	@Test
	public void theEmojiKeyboardOpensTypesAnEmojiAndBackClosesIt() {
		ChatViewActivity activity = StartChat.open("ben").get();
		ImageView emoji = activity.findViewById(R.id.emoji);
		emoji.performClick();
		// The input method answers that the keyboard is up (Robolectric's keyboard never answers by itself)
		((EmojiPopup) ReflectionHelpers.getField(activity, "emojiPopup")).onReceiveResult(InputMethodManager.RESULT_UNCHANGED_SHOWN, null);
		idle();
		// While the emoji popup is open, the icon shows the keyboard drawable.
		assertEquals(R.drawable.ic_keyboard_white, shadowOf(emoji.getDrawable()).getCreatedFromResId());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Tapping the first emoji in the popup inserts it into the input.
		first(popup.getContentView(), EmojiImageView.class).performClick();
		assertTrue(((EditText) activity.findViewById(R.id.edittext1)).getText().length() > 0);
		// Back closes the popup first, restores the mood icon and leaves the activity running.
		activity.onBackPressed();
		assertFalse(popup.isShowing());
		assertEquals(R.drawable.ic_mood_white, shadowOf(emoji.getDrawable()).getCreatedFromResId());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theBackIconAndASwipeFromTheLeftEdgeLeave() {
		ChatViewActivity activity = StartChat.open("ben").get();
		activity.findViewById(R.id.back_icon).performClick();
		// The back icon finishes the screen.
		assertTrue(activity.isFinishing());
		activity = StartChat.open("ben").get();
		View decor = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// A drag from x=10 to x=260 at y=200, in 50 px steps over 800 ms, counts as a swipe from
		// the left edge and finishes the screen.
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 200, 0));
		for (int x = 60; x <= 260; x += 50) {
			decor.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, 260, 200, 0));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Depth-first search: the view itself if it matches, else its children in order; null when
	 * nothing matches.
	 */
	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
