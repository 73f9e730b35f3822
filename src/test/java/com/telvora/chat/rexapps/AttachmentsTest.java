/*
 * Each test opens the conversation with the partner from the signed-in user's side, acts on the
 * screen through Robolectric shadows, then reads the database and the storage folder back. The
 * conversation starts with two messages: an own text at position 0 and the partner's reply at
 * position 1. Every message added by put() or by a pick therefore lands at position 2 or later.
 * Each test gets a fresh storage folder, named in a system property, and tearDown removes the
 * property.
 */
package com.telvora.chat.rexapps;

import static com.telvora.chat.rexapps.ChatTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Attachments, message options, file and image bubbles and their rules, driven through the chat screen.
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

	/**
	 * The summary text both users see after a message is deleted for me.
	 */
	private static final String DELETED = "🚫. This message was deleted.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File store;
	private ChatViewActivity chat;

	@Before
	public void setUp() throws Exception {
		store = tmp.newFolder("storage");
		// stored() later requires every upload URL to point under this folder.
		System.setProperty("firebase.storage.dir", store.getPath());
		StartChat.load();
	}

	@After
	public void tearDown() {
		// Clearing the property keeps it from leaking into other test classes run in the same JVM.
		System.clearProperty("firebase.storage.dir");
	}

	@Test
	public void imagesSendsPickedPhotoToBothChatsWithSummariesAndNotificationAndLocationCloses() throws Exception {
		chat = StartChat.open("ben").get();
		File png = file("photo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_perm_media_white.png")));
		Dialog sheet = click(attach());
		sheet.findViewById(R.id.images).performClick();
		assertFalse(sheet.isShowing());
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// 102 is the chat screen's own image request code, separate from the file picker's 103.
		assertEquals(102, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle();
		Map<String, Object> sent = last("chat/aiko/ben");
		// The partner's copy must equal the sender's copy field for field, including msgKey.
		assertEquals(sent, map("chat/ben/aiko/" + sent.get("msgKey")));
		assertEquals("aiko", sent.get("uid"));
		assertArrayEquals(bytes(png), bytes(stored(sent.get("image"))));
		assertEquals("📷. Photo.", map("message/aiko/ben").get("msg"));
		assertEquals("📷. Photo.", map("message/ben/aiko").get("msg"));
		// Exactly one push log line is expected, addressed to the partner's device id and carrying
		// the photo summary.
		List<ShadowLog.LogItem> pushes = ShadowLog.getLogsForTag("OneSignal");
		assertEquals(1, pushes.size());
		assertTrue(pushes.get(0).msg, pushes.get(0).msg.contains("[\"device-ben\"]") && pushes.get(0).msg.contains("📷. Photo."));
		// A text sent while a photo still uploads: the photo arrives after it.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// No idle() runs between the second result and the send, so the upload is still pending
		// when the text goes out; the image is therefore still the newest entry afterwards.
		Thread.sleep(1100);
		send(chat, "Here it comes");
		assertTrue(last("chat/aiko/ben").containsKey("image"));
		// Drops earlier started intents so the check below sees only what the locations row
		// starts.
		shadowOf(chat).clearNextStartedActivities();
		sheet = click(attach());
		sheet.findViewById(R.id.locations).performClick();
		assertFalse(sheet.isShowing());
		// The locations row closes the sheet and starts nothing.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void filesSendsPickedFileToBothChatsShownAsFileBubble() throws Exception {
		chat = StartChat.open("ben").get();
		Intent files = filesIntent();
		// The files row starts FilePickerActivity directly with the partner's id and an extension
		// list that includes ".txt".
		assertEquals(FilePickerActivity.class.getName(), files.getComponent().getClassName());
		assertEquals("ben", files.getStringExtra("userid"));
		assertTrue(files.getStringExtra("extension").contains(".txt"));
		// 1536 zero bytes: 1536 / 1024 = 1.5, so the record should read "1.5 KB".
		File notes = file("notes.txt", new byte[1536]);
		// The picker finishes once the upload and the two writes are done.
		assertTrue(pick(files, notes).isFinishing());
		Map<String, Object> sent = last("chat/aiko/ben");
		assertEquals(sent, map("chat/ben/aiko/" + sent.get("msgKey")));
		assertEquals("aiko", sent.get("uid"));
		assertEquals("notes.txt", sent.get("fileName"));
		assertEquals("1.5 KB", sent.get("fileSize"));
		// The timestamp is stored as a string of epoch milliseconds and must lie within a minute
		// of now.
		assertTrue(Math.abs(Long.parseLong((String) sent.get("timestamp")) - System.currentTimeMillis()) < 60000);
		assertArrayEquals(bytes(notes), bytes(stored(sent.get("file"))));
		List<String> screen = StartChat.screen(chat);
		// screen() renders each bubble as a two-space indent, a side tag and the text; own
		// messages sit on the right.
		assertTrue(screen.toString(), screen.contains("  [right] notes.txt") && screen.contains("  [right] 1.5 KB"));
	}

	@Test
	public void deleteForMeEmptiesOwnTextInBothChatsAndCopyTakesPartnerText() throws Exception {
		chat = StartChat.open("ben").get();
		// Push keys sort by time, so the first key is the oldest message, the own text at position
		// 0.
		String key = new TreeMap<>(map("chat/aiko/ben")).firstKey();
		// Long-press opens the options sheet; row l1 (Delete) opens a second dialog that offers
		// delete_for_me.
		hold(bubble(0, R.id.mymessage)).findViewById(R.id.l1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_for_me).performClick();
		// A progress dialog shows while the delete runs and is gone after about 1.7 s of sleep
		// plus an idle.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Thread.sleep(1700);
		idle();
		assertFalse(progress.isShowing());
		// Deleting for me empties msg in both copies and puts the deleted notice in both
		// summaries.
		assertEquals("", value("chat/aiko/ben/" + key + "/msg"));
		assertEquals("", value("chat/ben/aiko/" + key + "/msg"));
		assertEquals(DELETED, value("message/ben/aiko/msg"));
		assertEquals(DELETED, value("message/aiko/ben/msg"));
		// Copy (l2) on the partner's text puts the decoded plain text on the clipboard and shows a
		// CustomToast.
		hold(bubble(1, R.id.message_text)).findViewById(R.id.l2).performClick();
		assertEquals("Yes! See you at seven.", chat.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Text copied.", toast());
	}

	@Test
	public void fileBubbleSavesSharesAndReports() throws Exception {
		chat = StartChat.open("ben").get();
		File notes = file("notes.txt", "Friday, seven o'clock, at the station.".getBytes("UTF-8"));
		pick(filesIntent(), notes);
		String url = (String) last("chat/aiko/ben").get("file");
		// Position 2 is the file just sent; a click on an own file bubble opens the sheet with
		// save, share and report.
		click(bubble(2, R.id.myFileLayout)).findViewById(R.id.save).performClick();
		idle();
		// Saving writes the bytes to Files/<fileName> under the app's external files folder.
		assertArrayEquals(bytes(notes), bytes(new File(chat.getExternalFilesDir(null), "Files/notes.txt")));
		// This toast is a plain text one; toast() is for the CustomToast ones, whose text sits in
		// their custom view.
		assertEquals("Saved to Device.", ShadowToast.getTextOfLatestToast());
		// Adds the partner's copy of the same file at position 3, drawn with the left-side layout.
		put("ben", "file", url, "fileName", "notes.txt", "fileSize", "0.0 KB");
		click(bubble(3, R.id.fileLayout)).findViewById(R.id.share).performClick();
		Intent share = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing sends the download URL as plain text.
		assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
		click(bubble(3, R.id.fileLayout)).findViewById(R.id.report).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reported to "));
	}

	@Test
	public void imageBubbleOpensViewerWithTheImage() throws Exception {
		String url = Uri.fromFile(file("photo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_perm_media_white.png")))).toString();
		// Posted before opening, so the image is part of the first list at position 2.
		put("aiko", "image", url);
		chat = StartChat.open("ben").get();
		bubble(2, R.id.image_me).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(url, open.getStringExtra("img"));
		ImageView image = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get().findViewById(R.id.image);
		// Glide decodes off the main thread, so five short sleeps, each followed by an idle, give
		// its result time to be posted.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("img", image.getTransitionName());
		assertNotNull(image.getDrawable());
	}

	// Rows l1..l4 (Delete, Copy, Cancel, Close) of the long-press sheet, as 1 (shown) / 0 (hidden).
	@Test
	public void messageOptionsDependOnSenderAndKind() throws Exception {
		// Messages go in this order: own file at 2, partner's file at 3, own image at 4, partner's
		// image at 5.
		for (String uid : new String[]{"aiko", "ben"}) {
			put(uid, "file", "file:/none.txt", "fileName", "none.txt", "fileSize", "0.0 KB");
		}
		put("aiko", "image", "file:/none.png");
		put("ben", "image", "file:/none.png");
		chat = StartChat.open("ben").get();
		// Own text offers Delete, Copy and Cancel; the partner's text offers no Delete; files and
		// images of either side offer only Delete and Close.
		assertEquals("1110", options(0, R.id.mymessage));
		assertEquals("0111", options(1, R.id.message_text));
		assertEquals("1001", options(2, R.id.myFileLayout));
		assertEquals("1001", options(3, R.id.fileLayout));
		assertEquals("1001", options(4, R.id.image_me));
		assertEquals("1001", options(5, R.id.image_crop));
	}

	@Test
	public void copyOfUndecodableMessageFails() throws Exception {
		// This text is not Base64 AES output, so decoding fails and the clipboard must stay empty.
		put("ben", "msg", "not an encoded message");
		chat = StartChat.open("ben").get();
		hold(bubble(2, R.id.message_text)).findViewById(R.id.l2).performClick();
		assertEquals("Failed to copy.", toast());
		assertFalse(chat.getSystemService(ClipboardManager.class).hasPrimaryClip());
	}

	@Test
	public void filePickerRefusesEndingNotInList() throws Exception {
		chat = StartChat.open("ben").get();
		// ".exe" is not in the allowed list, so the picker closes with the refusal toast.
		assertTrue(pick(filesIntent(), file("setup.exe", new byte[64])).isFinishing());
		assertEquals("This file type is not allowed.", toast());
		// Both chats still hold only the two starting messages, and the storage folder stays
		// empty.
		assertEquals(2, map("chat/aiko/ben").size());
		assertEquals(2, map("chat/ben/aiko").size());
		assertEquals(0, store.list().length);
	}

	// The attach icon of the input bar (the rows of the list hold views with the same id).
	private View attach() {
		// The emoji icon exists only in the input bar, so its parent scopes the lookup to the bar.
		return ((View) chat.findViewById(R.id.emoji).getParent()).findViewById(R.id.imageview1);
	}

	private Intent filesIntent() {
		// The files row starts the picker as a plain activity, and that intent is returned for
		// pick().
		click(attach()).findViewById(R.id.files).performClick();
		return shadowOf(chat).getNextStartedActivity();
	}

	private static FilePickerActivity pick(Intent files, File file) {
		// setup() runs onCreate, which starts the content picker for a result; the file is then
		// fed back as that result, and idle() lets the upload callbacks finish.
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, files).setup().get();
		IntentForResult get = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
		shadowOf(picker).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		return picker;
	}

	private View bubble(int position, int id) {
		// Layout must have run, through idle() and screen(), because
		// findViewHolderForAdapterPosition returns null for rows that are not bound.
		idle();
		StartChat.screen(chat);
		return ((RecyclerView) chat.findViewById(R.id.chat_view_list)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	private static Dialog click(View view) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// here.
		assertTrue(view.performClick());
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog hold(View view) {
		// performLongClick returns true only when a long-click handler consumed the press.
		assertTrue(view.performLongClick());
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private String options(int position, int id) {
		Dialog sheet = hold(bubble(position, id));
		StringBuilder rows = new StringBuilder();
		for (int row : new int[]{R.id.l1, R.id.l2, R.id.l3, R.id.l4}) {
			// Builds one digit per row in the order l1 to l4, for example "1110".
			rows.append(sheet.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
		}
		// Dismissing the sheet keeps the next getLatestDialog from returning a stale sheet.
		sheet.dismiss();
		return rows.toString();
	}

	// A message from uid, with the given fields, in both chats.
	private static void put(String uid, String... fields) {
		HashMap<String, Object> message = new HashMap<>();
		message.put("uid", uid);
		// Fields come in key, value pairs, such as "file", url, "fileName", "notes.txt".
		for (int i = 0; i < fields.length; i += 2) {
			message.put(fields[i], fields[i + 1]);
		}
		StartChat.post("aiko", "ben", message);
	}

	private File file(String name, byte[] data) throws Exception {
		// Files go in the rule's temporary root, which the rule removes after the test.
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private File stored(Object url) {
		File file = new File(Uri.parse((String) url).getPath());
		// The URL's path must lie under this test's storage folder; the URL is the failure
		// message.
		assertTrue(url.toString(), file.getPath().startsWith(store.getPath()));
		return file;
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static String toast() {
		// Only CustomToast toasts have a TextView as their view; reading any other kind here would
		// fail the cast.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
