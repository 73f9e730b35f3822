/*
 * Runs a one-to-one chat screen between the signed-in Firebase user and the user whose id arrives
 * in the "userid" intent extra. Each message record is written twice, under chat/<own uid>/<peer
 * uid> and chat/<peer uid>/<own uid>, and a one-line summary goes to message/<own>/<peer> and
 * message/<peer>/<own>; text is AES-encrypted with a key hashed from the sender's uid and stored
 * as Base64. Child listeners on the two chat paths and on users rebuild the message list, the
 * peer's name, avatar, typing and last-seen status, and both sides' push ids, while
 * initializeLogic points the chat references at this conversation and prepares the sound and emoji
 * popup that sending uses. A RecyclerView adapter draws each record as a bubble whose corners
 * depend on whether neighbouring records share its sender, and bottom sheets offer copy, delete,
 * attachment saving and sharing. Lifecycle callbacks write the user's own active flag and
 * loginTimestamp, and onDestroy detaches every database listener.
 */
package com.telvora.chat.rexapps;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.comix.rounded.RoundedCornerImageView;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {

	private RequestNetwork.RequestListener _checkNetwork_request_listener;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the attach
	 * sheet launches only REQ_CD_IMGFILE.
	 */
	public final int REQ_CD_PICKIMAGE = 101;
	public final int REQ_CD_IMGFILE = 102;

	/**
	 * One Timer shared by the delayed profile-open and delete tasks. Its tasks run on the timer's
	 * own thread, so each posts its UI work through runOnUiThread, and onDestroy cancels it, which
	 * drops any task still waiting.
	 */
	private Timer _timer = new Timer();
	private OnCompleteListener cloudMessage_onCompleteListener;

	private FirebaseDatabase _firebase = FirebaseDatabase.getInstance();
	private FirebaseStorage _firebase_storage = FirebaseStorage.getInstance();
	private OnProgressListener _userdata_upload_progress_listener;
	private OnProgressListener _userdata_download_progress_listener;
	private OnCompleteListener<Uri> _userdata_upload_success_listener;
	private OnSuccessListener<FileDownloadTask.TaskSnapshot> _userdata_download_success_listener;
	private OnSuccessListener _userdata_delete_success_listener;
	private OnFailureListener _userdata_failure_listener;
	private OnProgressListener _userdataChats_upload_progress_listener;
	private OnProgressListener _userdataChats_download_progress_listener;
	private OnCompleteListener<Uri> _userdataChats_upload_success_listener;
	private OnSuccessListener<FileDownloadTask.TaskSnapshot> _userdataChats_download_success_listener;
	private OnSuccessListener _userdataChats_delete_success_listener;
	private OnFailureListener _userdataChats_failure_listener;

	/**
	 * Conversation paths built in initializeLogic: dB1 is chat/<own uid>/<peer uid> and dB2 the
	 * mirror chat/<peer uid>/<own uid>.
	 */
	private String dB1 = "";
	private String dB2 = "";
	/**
	 * Scratch maps reused for each write: sendMap holds a message record, getChat a summary record
	 * and sendData an update to a users node. Each is replaced by a fresh map before it is filled,
	 * so a write never carries keys left over from an earlier one.
	 */
	private HashMap<String, Object> sendMap = new HashMap<>();
	/**
	 * userAvatar and userName describe the peer, read from the users node matching the userid
	 * extra; userAvatar2 and userName2 describe the signed-in user. Both pairs stay empty until
	 * the users listener delivers those nodes, so a message sent before that carries empty names
	 * and avatars.
	 */
	private String userAvatar = "";
	private String userName = "";
	private String userAvatar2 = "";
	private String userName2 = "";
	private HashMap<String, Object> getChat = new HashMap<>();
	/**
	 * Scratch results of _Time and _Times: milliseconds elapsed between a stored timestamp and
	 * now.
	 */
	private double time = 0;
	private HashMap<String, Object> sendData = new HashMap<>();
	private double postTime = 0;
	private String active = "";
	private String loginTime = "";
	private String strType = "";
	private OSPermissionSubscriptionState oneSignal;
	/**
	 * This device's push user id and token, filled by _NotificationServiceTask and written to the
	 * own users node as recieverID and recieverToken, where the peer's screen reads them.
	 */
	private String osUSERID = "";
	private String osPUSHTOKEN = "";
	private String firstName = "";
	/**
	 * Copies of the last notification's title, message, target id and picture, set at the start of
	 * _NotificationSenderServiceTask.
	 */
	private String notifTitle = "";
	private String notifMessage = "";
	private String notifUserId = "";
	private String notifBigPicture = "";
	/**
	 * The peer's push id, taken from recieverID on the peer's users node; every notification this
	 * screen sends goes to it.
	 */
	private String userOSID = "";
	private String imgPath = "";
	private String imgFileName = "";
	private String mime_type = "";
	/**
	 * Set by _download: error records whether building the download threw, so its finally block
	 * attaches listeners only to a download task created in that call.
	 */
	private boolean error = false;
	private String downloadFilePath = "";
	private boolean openKeyBoard = false;
	/**
	 * Emoji popup state: rootView and editText are looked up in initializeLogic just before
	 * _setUpEmojiPopup builds emojiPopup from them, and emojiButton is the icon the popup
	 * listeners swap between keyboard and mood images.
	 */
	private EmojiPopup emojiPopup;
	private ViewGroup rootView;
	private EmojiEditText editText;
	private ImageView emojiButton;
	/**
	 * Holds the sample id returned by SoundPool.load, then the stream id returned by each play
	 * call.
	 */
	private double buttonClick = 0;
	private SoundPool sfx;
	/**
	 * Toggled by _reply; when true the send button writes a reply record instead of a plain one,
	 * storing userMessageReply under user_msg_left.
	 */
	private boolean isReplyOn = false;
	private String userMessageReply = "";

	private LinearLayout root_view;
	private LinearLayout linear2;
	private LinearLayout linear5;
	private RecyclerView chat_view_list;
	private LinearLayout replyLayoutView;
	private LinearLayout linear4;
	private LinearLayout linear3;
	private ImageView back_icon;
	private LinearLayout linear7;
	private ImageView about_icon;
	private CircleImageView avatar;
	private LinearLayout linear6;
	private TextView username;
	private TextView status;
	private ImageView emoji;
	private EmojiEditText edittext1;
	private ImageView imageview1;
	private ImageView button_send_icon;

	private TimerTask timerTask1;
	private Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
	private FirebaseAuth mAuth;
	private OnCompleteListener<AuthResult> _mAuth_create_user_listener;
	private OnCompleteListener<AuthResult> _mAuth_sign_in_listener;
	private OnCompleteListener<Void> _mAuth_reset_password_listener;
	private OnCompleteListener<Void> mAuth_emailVerificationSentListener;
	private OnCompleteListener<Void> mAuth_deleteUserListener;
	private SlidrConfig mConfig;
	private OnCompleteListener<AuthResult> mAuth_phoneAuthListener;
	private OnCompleteListener<AuthResult> mAuth_googleSignInListener;
	private OnCompleteListener<Void> mAuth_updateEmailListener;
	private OnCompleteListener<Void> mAuth_updatePasswordListener;
	private OnCompleteListener<Void> mAuth_updateProfileListener;
	private ProgressDialog prog;
	private AlertDialog.Builder dele;
	private RequestNetwork checkNetwork;
	private ChildEventListener _chatImageDatabase_child_listener;
	private LocationManager locationManager;
	private LocationListener _locationManager_location_listener;
	private SpeechRecognizer stt;
	private Vibrator vibrator;
	private AlertDialog alertDialog;
	private TimerTask deleteTask;

	/**
	 * Messages of this conversation in the order chatdB returns its children. Each refresh
	 * replaces the list object rather than clearing it, and the adapter, _deleteMessage,
	 * _deleteDialog and the bubble-shape methods all index into whatever list this field holds at
	 * that moment.
	 */
	private ArrayList<HashMap<String, Object>> chatUserMap = new ArrayList<>();
	/**
	 * Keys seen by onChildAdded on chatdB and chatdB2 respectively; entries are only ever
	 * appended.
	 */
	ArrayList<String> chatKey = new ArrayList<>();
	ArrayList<String> chatKey2 = new ArrayList<>();
	/**
	 * These start at root nodes; initializeLogic repoints chatdB and chatdB2 at this
	 * conversation's two copies and moves their listeners along.
	 */
	DatabaseReference chatdB = _firebase.getReference("chatdB");
	private ChildEventListener _chatdB_child_listener;
	private DatabaseReference users = _firebase.getReference("users");
	private ChildEventListener _users_child_listener;
	DatabaseReference chatdB2 = _firebase.getReference("chatdB2");
	private ChildEventListener _chatdB2_child_listener;
	private Calendar now = Calendar.getInstance();
	private DatabaseReference message = _firebase.getReference("message");
	private ChildEventListener _message_child_listener;
	private Calendar cal = Calendar.getInstance();
	private Intent openIntent = new Intent();
	/**
	 * Both storage references point at the same userdata/chats folder; uploaded chat images go
	 * through userdataChats.
	 */
	private StorageReference userdata = _firebase_storage.getReference("userdata/chats");
	private DatabaseReference chatImageDatabase = _firebase.getReference("Image Database");
	private Intent imgFile = new Intent(Intent.ACTION_GET_CONTENT);
	private StorageReference userdataChats = _firebase_storage.getReference("userdata/chats");
	private Intent shareLink = new Intent();
	private FileDownloadTask downloadTask1;
	private StorageReference storageReference1;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// The emoji provider is installed before setContentView, because the layout holds
		// EmojiEditText views that draw emoji through the installed provider.
		EmojiManager.install(new GoogleEmojiProvider());
		setContentView(R.layout.chat_view);
		// initialize binds views and creates listeners; the conversation-specific setup waits for
		// initializeLogic, which runs below or after the permission prompt.
		initialize(_savedInstanceState);
		// Initialize Firebase
		FirebaseApp.initializeApp(this);

		// Request all needed permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
						// Setup runs at once only when all four permissions are already held. Any
						// denied permission, at whichever level of the nesting, leads to a request
						// for all four under code 1000, and setup then continues in
						// onRequestPermissionsResult.
						initializeLogic();
					} else {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
					}
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
				}
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
			}
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1000:
				// Code 1000 runs initializeLogic whatever the grant results are, so the screen is
				// set up even if the user refuses some of the permissions.
				initializeLogic();
				break;
			default:
				break;
		}
	}

	private void initialize(Bundle _savedInstanceState) {

		// Binds layout views, builds the picker intents and system services, and creates every
		// listener. The database listeners are attached here to the root chatdB and chatdB2 nodes
		// and stay there until initializeLogic moves them to this conversation.
		root_view = findViewById(R.id.root_view);
		linear2 = findViewById(R.id.linear2);
		linear5 = findViewById(R.id.linear5);
		chat_view_list = findViewById(R.id.chat_view_list);
		replyLayoutView = findViewById(R.id.replyLayoutView);
		linear4 = findViewById(R.id.linear4);
		linear3 = findViewById(R.id.linear3);
		back_icon = findViewById(R.id.back_icon);
		linear7 = findViewById(R.id.linear7);
		about_icon = findViewById(R.id.about_icon);
		avatar = findViewById(R.id.avatar);
		linear6 = findViewById(R.id.linear6);
		username = findViewById(R.id.username);
		status = findViewById(R.id.status);
		emoji = findViewById(R.id.emoji);
		edittext1 = findViewById(R.id.edittext1);
		imageview1 = findViewById(R.id.imageview1);
		button_send_icon = findViewById(R.id.button_send_icon);
		mAuth = FirebaseAuth.getInstance();
		// Both picker intents ask for images and allow several to be chosen; onActivityResult
		// still uploads only the first chosen path.
		pickImage.setType("image/*");
		pickImage.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		dele = new AlertDialog.Builder(this);
		checkNetwork = new RequestNetwork(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		stt = SpeechRecognizer.createSpeechRecognizer(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		imgFile.setType("image/*");
		imgFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		linear7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Opening the profile from the header is delayed one second through the shared
				// timer. The TimerTask runs off the main thread, hence the runOnUiThread around
				// startActivity; NO_ANIMATION suppresses the window transition.
				timerTask1 = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								openIntent.setClass(getApplicationContext(), ProfileViewActivity.class);
								openIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								openIntent.putExtra("userid", getIntent().getStringExtra("userid"));
								startActivity(openIntent);
							}
						});
					}
				};
				_timer.schedule(timerTask1, 1000);
			}
		});

		about_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Unlike the header tap this opens the profile at once; CLEAR_TOP brings an
				// existing ProfileViewActivity in the task to the front instead of stacking a
				// second one.
				openIntent.setClass(getApplicationContext(), ProfileViewActivity.class);
				openIntent.putExtra("userid", getIntent().getStringExtra("userid"));
				openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(openIntent);
			}
		});

		emoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// emojiPopup is built in initializeLogic, so this tap depends on that setup having
				// run.
				emojiPopup.show();
			}
		});

		edittext1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				// Publishes a typing flag on the own users node on every edit: "true" while the
				// field holds any text and "" once it is empty. The peer's users listener shows
				// "is typing" for any non-empty value, so clearing the field is what ends the
				// indicator.
				final String typing = _param1.toString();
				sendData = new HashMap<>();
				sendData.put("typing", typing.isEmpty() ? "" : "true");
				users.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(sendData);
				sendData.clear();
			}

			@Override
			public void beforeTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
			}

			@Override
			public void afterTextChanged(Editable _param1) {
			}
		});

		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Attach sheet: a white card with rounded corners inside the sheet, whose own
				// container is made transparent below so the card's corners show.
				final BottomSheetDialog dialog = new BottomSheetDialog(ChatViewActivity.this);
				dialog.setCancelable(true);
				View bottomsheetViewDialog = getLayoutInflater().inflate(R.layout.pick_files, null);
				dialog.setContentView(bottomsheetViewDialog);
				LinearLayout linear1 = bottomsheetViewDialog.findViewById(R.id.linear1);
				LinearLayout files = bottomsheetViewDialog.findViewById(R.id.files);
				LinearLayout images = bottomsheetViewDialog.findViewById(R.id.images);
				LinearLayout locations = bottomsheetViewDialog.findViewById(R.id.locations);
				View view2 = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
				view2.setBackgroundResource(android.R.color.transparent);
				int[] colors = {Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
				GradientDrawable sd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				// Corner radii come in x/y pairs clockwise from top-left: 21 px on the two top
				// corners and 11 px on the two bottom ones.
				sd.setCornerRadii(new float[]{21, 21, 21, 21, 11, 11, 11, 11});
				sd.setStroke(0, Color.parseColor("#ffffff"));
				linear1.setElevation(3);
				linear1.setBackground(sd);
				files.setOnClickListener(v -> {
					// Files are handled by FilePickerActivity, which receives the peer id and a
					// comma-separated list of allowed extensions.
					openIntent.setClass(getApplicationContext(), FilePickerActivity.class);
					openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					openIntent.putExtra("userid", getIntent().getStringExtra("userid"));
					openIntent.putExtra("extension", ".pdf, .xlsx, .docx, .zip, .txt, .apk, .json, .rar, .zip, .7z, .MTsk, .mp3, .mp4, .3gp, .avi, .mov");
					startActivity(openIntent);
					dialog.dismiss();
				});
				images.setOnClickListener(v -> {
					// The chosen image comes back in onActivityResult under REQ_CD_IMGFILE, which
					// uploads it and posts the image message.
					startActivityForResult(imgFile, REQ_CD_IMGFILE);
					dialog.dismiss();
				});
				locations.setOnClickListener(v -> {
					dialog.dismiss();
				});
				_click_effect(files, "#E0E0E0");
				_click_effect(images, "#E0E0E0");
				_click_effect(locations, "#E0E0E0");
				dialog.show();
			}
		});

		button_send_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Whitespace-only input sends nothing; text that passes this check is encrypted
				// untrimmed.
				strType = edittext1.getText().toString();
				if (strType.trim().isEmpty()) {
					return;
				}
				if (isReplyOn) {
					try {
						// Encrypts with a key derived from the sender's own uid. Readers rebuild
						// the same key from the record's uid field, so that field must hold the
						// sender's uid for the text to decrypt.
						SecretKey key = generateKey(FirebaseAuth.getInstance().getCurrentUser().getUid());
						Cipher cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.ENCRYPT_MODE, key);
						byte[] encodeToByte = cipher.doFinal(edittext1.getText().toString().getBytes());
						// Reply record: the encrypted new text goes under user_msg_reply_right and
						// the quoted text under user_msg_left, with no msg key. The record and its
						// mirror copy share one push key, which is also stored inside as msgKey so
						// later updates can address both copies.
						sendMap = new HashMap<>();
						sendMap.put("reply_useravatar1", userAvatar2);
						sendMap.put("user_msg_reply_right", Base64.encodeToString(encodeToByte, Base64.DEFAULT));
						sendMap.put("user_msg_left", userMessageReply);
						now = Calendar.getInstance();
						sendMap.put("timestamp", String.valueOf(now.getTimeInMillis()));
						sendMap.put("msgKey", chatdB.push().getKey());
						sendMap.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
						// The same record is written to both users' chat paths so the listeners on
						// either side see it.
						chatdB.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
						chatdB2.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
						// Summary for the sender's own conversation list at message/<own>/<peer>:
						// it shows the peer's avatar and name and sets uid to the peer. timestamp
						// is the 12-hour hh:mm display time without AM/PM, while timeSort keeps
						// milliseconds for ordering.
						getChat = new HashMap<>();
						getChat.put("useravatar", userAvatar);
						getChat.put("msg", Base64.encodeToString(encodeToByte, Base64.DEFAULT));
						getChat.put("sender", userName);
						// The fresh push key only fills the msgKey field; the summary itself is
						// written with updateChildren on a fixed path, so each conversation keeps
						// one summary that the latest message overwrites.
						getChat.put("msgKey", message.push().getKey());
						now = Calendar.getInstance();
						getChat.put("timestamp", new SimpleDateFormat("hh:mm").format(now.getTime()));
						getChat.put("timeSort", String.valueOf(now.getTimeInMillis()));
						getChat.put("uid", getIntent().getStringExtra("userid"));
						getChat.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
						message.child(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("/".concat(getIntent().getStringExtra("userid")))).updateChildren(getChat);
						// Mirror summary at message/<peer>/<own> for the peer's list, carrying the
						// sender's own avatar and name; both uid and userID are the sender's uid
						// here.
						getChat = new HashMap<>();
						getChat.put("useravatar", userAvatar2);
						getChat.put("msg", Base64.encodeToString(encodeToByte, Base64.DEFAULT));
						getChat.put("sender", userName2);
						getChat.put("msgKey", message.push().getKey());
						now = Calendar.getInstance();
						getChat.put("timestamp", new SimpleDateFormat("hh:mm").format(now.getTime()));
						getChat.put("timeSort", String.valueOf(now.getTimeInMillis()));
						getChat.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
						getChat.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
						message.child(getIntent().getStringExtra("userid").concat("/".concat(FirebaseAuth.getInstance().getCurrentUser().getUid()))).updateChildren(getChat);
						getChat.clear();
						edittext1.setText("");
						// The adapter is rebuilt from the current list; the new message itself
						// appears once the chatdB listener refreshes chatUserMap.
						chat_view_list.setAdapter(new Chat_view_listAdapter(chatUserMap));
						LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
						llm.setStackFromEnd(true);
						chat_view_list.setLayoutManager(llm);
						// Pushes to the peer's push id; firstName is the sender's own first name
						// and stays empty until the users listener has read the own node.
						_NotificationSenderServiceTask("Spike Chat", "You have new message from ".concat(firstName), userOSID, "https://www.google.com/");
						// Plays sample id 1 once at full volume on both channels, with no loop and
						// normal rate.
						buttonClick = sfx.play(1, 1, 1, 1, 0, 1);
					} catch (Exception e) {
						// Any exception in the steps above lands here: the user gets a toast and
						// the input is cleared.
						ApplicationUtil.CustomToast(getApplicationContext(), "Message was not sent.", Color.WHITE, 12, 0xFF212121, 5, ApplicationUtil.BOTTOM);
						edittext1.setText("");
					}
				} else {
					try {
						SecretKey key = generateKey(FirebaseAuth.getInstance().getCurrentUser().getUid());
						Cipher cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.ENCRYPT_MODE, key);
						byte[] encodeToByte = cipher.doFinal(edittext1.getText().toString().getBytes());
						// Plain record: avatar is the sender's own and msg holds the Base64
						// ciphertext; every later step matches the reply branch.
						sendMap = new HashMap<>();
						sendMap.put("avatar", userAvatar2);
						sendMap.put("msg", Base64.encodeToString(encodeToByte, Base64.DEFAULT));
						now = Calendar.getInstance();
						sendMap.put("timestamp", String.valueOf(now.getTimeInMillis()));
						sendMap.put("msgKey", chatdB.push().getKey());
						sendMap.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
						chatdB.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
						chatdB2.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
						getChat = new HashMap<>();
						getChat.put("useravatar", userAvatar);
						getChat.put("msg", Base64.encodeToString(encodeToByte, Base64.DEFAULT));
						getChat.put("sender", userName);
						getChat.put("msgKey", message.push().getKey());
						now = Calendar.getInstance();
						getChat.put("timestamp", new SimpleDateFormat("hh:mm").format(now.getTime()));
						getChat.put("timeSort", String.valueOf(now.getTimeInMillis()));
						getChat.put("uid", getIntent().getStringExtra("userid"));
						getChat.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
						message.child(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("/".concat(getIntent().getStringExtra("userid")))).updateChildren(getChat);
						getChat = new HashMap<>();
						getChat.put("useravatar", userAvatar2);
						getChat.put("msg", Base64.encodeToString(encodeToByte, Base64.DEFAULT));
						getChat.put("sender", userName2);
						getChat.put("msgKey", message.push().getKey());
						now = Calendar.getInstance();
						getChat.put("timestamp", new SimpleDateFormat("hh:mm").format(now.getTime()));
						getChat.put("timeSort", String.valueOf(now.getTimeInMillis()));
						getChat.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
						getChat.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
						message.child(getIntent().getStringExtra("userid").concat("/".concat(FirebaseAuth.getInstance().getCurrentUser().getUid()))).updateChildren(getChat);
						getChat.clear();
						edittext1.setText("");
						chat_view_list.setAdapter(new Chat_view_listAdapter(chatUserMap));
						LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
						llm.setStackFromEnd(true);
						chat_view_list.setLayoutManager(llm);
						_NotificationSenderServiceTask("Spike Chat", "You have new message from ".concat(firstName), userOSID, "https://www.google.com/");
						buttonClick = sfx.play(1, 1, 1, 1, 0, 1);
					} catch (Exception e) {
						ApplicationUtil.CustomToast(getApplicationContext(), "Message was not sent.", Color.WHITE, 12, 0xFF212121, 5, ApplicationUtil.BOTTOM);
						edittext1.setText("");
					}
				}
			}
		});

		_chatdB_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				// chatdB is read when the event fires, so once initializeLogic has run this reads
				// the conversation path and not the root.
				chatdB.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot _dataSnapshot) {
						// A child that fails to convert to a map ends the loop through the catch;
						// the entries read before it are kept.
						chatUserMap = new ArrayList<>();
						try {
							GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
							};
							for (DataSnapshot _data : _dataSnapshot.getChildren()) {
								HashMap<String, Object> _map = _data.getValue(_ind);
								chatUserMap.add(_map);
							}
						} catch (Exception _e) {
							_e.printStackTrace();
						}
						// Only onChildAdded records keys; changes and removals refresh the list
						// without touching chatKey.
						chatKey.add(_childKey);
						// Replacing the adapter and layout manager on every event redraws all
						// rows; stackFromEnd keeps the list anchored to the newest message at the
						// bottom.
						chat_view_list.setAdapter(new Chat_view_listAdapter(chatUserMap));
						chat_view_list.setHasFixedSize(true);
						chat_view_list.smoothScrollToPosition(chatUserMap.size());
						LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
						llm.setStackFromEnd(true);
						chat_view_list.setLayoutManager(llm);
					}

					@Override
					public void onCancelled(DatabaseError _databaseError) {
					}
				});
			}

			@Override
			public void onChildChanged(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				chatdB.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot _dataSnapshot) {
						chatUserMap = new ArrayList<>();
						try {
							GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
							};
							for (DataSnapshot _data : _dataSnapshot.getChildren()) {
								HashMap<String, Object> _map = _data.getValue(_ind);
								chatUserMap.add(_map);
							}
						} catch (Exception _e) {
							_e.printStackTrace();
						}
						chat_view_list.setAdapter(new Chat_view_listAdapter(chatUserMap));
						chat_view_list.setHasFixedSize(true);
						chat_view_list.smoothScrollToPosition(chatUserMap.size());
						LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
						llm.setStackFromEnd(true);
						chat_view_list.setLayoutManager(llm);
					}

					@Override
					public void onCancelled(DatabaseError _databaseError) {
					}
				});
			}

			@Override
			public void onChildMoved(DataSnapshot _param1, String _param2) {

			}

			@Override
			public void onChildRemoved(DataSnapshot _param1) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				chatdB.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot _dataSnapshot) {
						chatUserMap = new ArrayList<>();
						try {
							GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
							};
							for (DataSnapshot _data : _dataSnapshot.getChildren()) {
								HashMap<String, Object> _map = _data.getValue(_ind);
								chatUserMap.add(_map);
							}
						} catch (Exception _e) {
							_e.printStackTrace();
						}
						chat_view_list.setAdapter(new Chat_view_listAdapter(chatUserMap));
						chat_view_list.setHasFixedSize(true);
						chat_view_list.smoothScrollToPosition(chatUserMap.size());
						LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
						llm.setStackFromEnd(true);
						chat_view_list.setLayoutManager(llm);
					}

					@Override
					public void onCancelled(DatabaseError _databaseError) {
					}
				});
			}

			@Override
			public void onCancelled(DatabaseError _param1) {
				final int _errorCode = _param1.getCode();
				final String _errorMessage = _param1.getMessage();

			}
		};
		chatdB.addChildEventListener(_chatdB_child_listener);

		_users_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				// This listener fires for every node under users; only the peer's node, matching
				// the userid extra, and the signed-in user's node are used.
				if (_childKey.equals(getIntent().getStringExtra("userid"))) {
					if (_childValue.containsKey("first name")) {
						// Assumes a "last name" value exists wherever "first name" does.
						username.setText(_childValue.get("first name").toString().concat(" ".concat(_childValue.get("last name").toString())));
						userName = _childValue.get("first name").toString().concat(" ".concat(_childValue.get("last name").toString()));
					}
					if (_childValue.containsKey("avatar")) {
						Glide.with(getApplicationContext()).load(Uri.parse(_childValue.get("avatar").toString())).into(avatar);
						userAvatar = _childValue.get("avatar").toString();
					}
					// Status needs both active and typing: a non-empty typing value shows "is
					// typing"; otherwise active "true" means online, and any other value hands
					// loginTimestamp to _Times, which then must parse as a number.
					if (_childValue.containsKey("active") && _childValue.containsKey("typing")) {
						if (_childValue.get("typing").toString().equals("")) {
							if (_childValue.get("active").toString().equals("true")) {
								status.setText("online");
							} else {
								_Times(Double.parseDouble(_childValue.get("loginTimestamp").toString()), status);
							}
						} else {
							status.setText("is typing");
						}
					}
					if (_childValue.containsKey("recieverID")) {
						// Stores the peer's push id as the target of this screen's notifications.
						userOSID = _childValue.get("recieverID").toString();
					}
					// Each time the peer's node is added, this device's push id and token are
					// written to the own node, so the peer's screen can read them back as
					// recieverID.
					sendData = new HashMap<>();
					sendData.put("recieverID", osUSERID);
					sendData.put("recieverToken", osPUSHTOKEN);
					users.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(sendData);
					sendData.clear();
				}
				// The own node supplies the sender-side avatar and names that go into outgoing
				// records, summaries and notifications.
				if (_childKey.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
					if (_childValue.containsKey("avatar")) {
						userAvatar2 = _childValue.get("avatar").toString();
					}
					if (_childValue.containsKey("first name")) {
						userName2 = _childValue.get("first name").toString().concat(" ".concat(_childValue.get("last name").toString()));
						firstName = _childValue.get("first name").toString();
					}
				}
			}

			@Override
			public void onChildChanged(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				if (_childKey.equals(getIntent().getStringExtra("userid"))) {
					if (_childValue.containsKey("first name")) {
						username.setText(_childValue.get("first name").toString().concat(" ".concat(_childValue.get("last name").toString())));
						userName = _childValue.get("first name").toString().concat(" ".concat(_childValue.get("last name").toString()));
					}
					if (_childValue.containsKey("avatar")) {
						Glide.with(getApplicationContext()).load(Uri.parse(_childValue.get("avatar").toString())).into(avatar);
						userAvatar = _childValue.get("avatar").toString();
					}
					if (_childValue.containsKey("active") && _childValue.containsKey("typing")) {
						if (_childValue.get("typing").toString().equals("")) {
							if (_childValue.get("active").toString().equals("true")) {
								status.setText("online");
							} else {
								_Times(Double.parseDouble(_childValue.get("loginTimestamp").toString()), status);
							}
						} else {
							status.setText("is typing");
						}
					}
				}
				if (_childKey.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
					if (_childValue.containsKey("avatar")) {
						userAvatar2 = _childValue.get("avatar").toString();
					}
					if (_childValue.containsKey("first name")) {
						userName2 = _childValue.get("first name").toString().concat(" ".concat(_childValue.get("last name").toString()));
					}
				}
			}

			@Override
			public void onChildMoved(DataSnapshot _param1, String _param2) {

			}

			@Override
			public void onChildRemoved(DataSnapshot _param1) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onCancelled(DatabaseError _param1) {
				final int _errorCode = _param1.getCode();
				final String _errorMessage = _param1.getMessage();

			}
		};
		users.addChildEventListener(_users_child_listener);

		_chatdB2_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				// Only keys are collected from the mirror copy; the visible list comes from chatdB
				// alone.
				chatKey2.add(_childKey);
			}

			@Override
			public void onChildChanged(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onChildMoved(DataSnapshot _param1, String _param2) {

			}

			@Override
			public void onChildRemoved(DataSnapshot _param1) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onCancelled(DatabaseError _param1) {
				final int _errorCode = _param1.getCode();
				final String _errorMessage = _param1.getMessage();

			}
		};
		chatdB2.addChildEventListener(_chatdB2_child_listener);

		_message_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onChildChanged(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onChildMoved(DataSnapshot _param1, String _param2) {

			}

			@Override
			public void onChildRemoved(DataSnapshot _param1) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onCancelled(DatabaseError _param1) {
				final int _errorCode = _param1.getCode();
				final String _errorMessage = _param1.getMessage();

			}
		};
		message.addChildEventListener(_message_child_listener);

		_checkNetwork_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {

			}

			@Override
			public void onErrorResponse(String _param1, String _param2) {

			}
		};

		_locationManager_location_listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location _param1) {
				double _lat = _param1.getLatitude();
				double _long = _param1.getLongitude();
				double _altitude = _param1.getAccuracy();
			}

			@Override
			public void onStatusChanged(final String _param1, final int _param2, final Bundle _param3) {

			}

			@Override
			public void onProviderEnabled(final String _param1) {

			}

			@Override
			public void onProviderDisabled(final String _param1) {

			}
		};

		stt.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle _params) {

			}

			@Override
			public void onBeginningOfSpeech() {

			}

			@Override
			public void onRmsChanged(float _rmsdB) {

			}

			@Override
			public void onBufferReceived(byte[] _buffer) {

			}

			@Override
			public void onEndOfSpeech() {

			}

			@Override
			public void onPartialResults(Bundle _partialResults) {

			}

			@Override
			public void onEvent(int _eventType, Bundle _params) {

			}

			@Override
			public void onError(int _param1) {

			}

			@Override
			public void onResults(Bundle _results) {
				ArrayList<String> _result = _results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				String _results1 = _result.get(0);

			}
		});

		_userdata_upload_progress_listener = new OnProgressListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onProgress(UploadTask.TaskSnapshot _param1) {
				// Percent transferred: 512 of 2048 bytes gives 25.0. With a total of zero the
				// double division yields NaN instead of throwing.
				double _progressValue = (100.0 * _param1.getBytesTransferred()) / _param1.getTotalByteCount();

			}
		};

		_userdata_download_progress_listener = new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
			@Override
			public void onProgress(FileDownloadTask.TaskSnapshot _param1) {
				double _progressValue = (100.0 * _param1.getBytesTransferred()) / _param1.getTotalByteCount();

			}
		};

		_userdata_upload_success_listener = new OnCompleteListener<Uri>() {
			@Override
			public void onComplete(Task<Uri> _param1) {
				final String _downloadUrl = _param1.getResult().toString();
			}
		};

		_userdata_download_success_listener = new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
			@Override
			public void onSuccess(FileDownloadTask.TaskSnapshot _param1) {
				final long _totalByteCount = _param1.getTotalByteCount();
			}
		};

		_userdata_delete_success_listener = new OnSuccessListener() {
			@Override
			public void onSuccess(Object _param1) {
			}
		};

		_userdata_failure_listener = new OnFailureListener() {
			@Override
			public void onFailure(Exception _param1) {
				final String _message = _param1.getMessage();

			}
		};

		_chatImageDatabase_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onChildChanged(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onChildMoved(DataSnapshot _param1, String _param2) {

			}

			@Override
			public void onChildRemoved(DataSnapshot _param1) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {
				};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);

			}

			@Override
			public void onCancelled(DatabaseError _param1) {
				final int _errorCode = _param1.getCode();
				final String _errorMessage = _param1.getMessage();

			}
		};
		chatImageDatabase.addChildEventListener(_chatImageDatabase_child_listener);

		_userdataChats_upload_progress_listener = new OnProgressListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onProgress(UploadTask.TaskSnapshot _param1) {
				double _progressValue = (100.0 * _param1.getBytesTransferred()) / _param1.getTotalByteCount();

			}
		};

		_userdataChats_download_progress_listener = new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
			@Override
			public void onProgress(FileDownloadTask.TaskSnapshot _param1) {
				double _progressValue = (100.0 * _param1.getBytesTransferred()) / _param1.getTotalByteCount();

			}
		};

		_userdataChats_upload_success_listener = new OnCompleteListener<Uri>() {
			@Override
			public void onComplete(Task<Uri> _param1) {
				// Runs after the upload and the download-URL lookup chained in onActivityResult.
				// The URL becomes the image field of a new record with no msg key, which the
				// adapter draws as a picture bubble.
				final String _downloadUrl = _param1.getResult().toString();
				sendMap = new HashMap<>();
				sendMap.put("avatar", userAvatar2);
				sendMap.put("image", _downloadUrl);
				now = Calendar.getInstance();
				sendMap.put("timestamp", String.valueOf(now.getTimeInMillis()));
				sendMap.put("msgKey", chatdB.push().getKey());
				sendMap.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
				chatdB.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
				chatdB2.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
				getChat = new HashMap<>();
				getChat.put("useravatar", userAvatar);
				// Summaries carry a fixed photo label as plain text instead of ciphertext.
				getChat.put("msg", "📷. Photo.");
				getChat.put("sender", userName);
				getChat.put("msgKey", message.push().getKey());
				now = Calendar.getInstance();
				getChat.put("timestamp", new SimpleDateFormat("hh:mm").format(now.getTime()));
				getChat.put("timeSort", String.valueOf(now.getTimeInMillis()));
				getChat.put("uid", getIntent().getStringExtra("userid"));
				getChat.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
				message.child(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("/".concat(getIntent().getStringExtra("userid")))).updateChildren(getChat);
				getChat = new HashMap<>();
				getChat.put("useravatar", userAvatar2);
				getChat.put("msg", "📷. Photo.");
				getChat.put("sender", userName2);
				getChat.put("msgKey", message.push().getKey());
				now = Calendar.getInstance();
				getChat.put("timestamp", new SimpleDateFormat("hh:mm").format(now.getTime()));
				getChat.put("timeSort", String.valueOf(now.getTimeInMillis()));
				getChat.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
				getChat.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
				message.child(getIntent().getStringExtra("userid").concat("/".concat(FirebaseAuth.getInstance().getCurrentUser().getUid()))).updateChildren(getChat);
				getChat.clear();
				chat_view_list.setAdapter(new Chat_view_listAdapter(chatUserMap));
				LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
				llm.setStackFromEnd(true);
				chat_view_list.setLayoutManager(llm);
				// Unlike text messages, the title and body of this notification both name the
				// sender by first name.
				_NotificationSenderServiceTask("Spike | ".concat(firstName), firstName.concat(" : ").concat("📷. Photo."), userOSID, "https://www.google.com/");
			}
		};

		_userdataChats_download_success_listener = new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
			@Override
			public void onSuccess(FileDownloadTask.TaskSnapshot _param1) {
				final long _totalByteCount = _param1.getTotalByteCount();
				// Fires only when the file has been written to downloadFilePath by _download.
				Toast.makeText(getApplicationContext(), "Saved to Device.", Toast.LENGTH_LONG).show();
			}
		};

		_userdataChats_delete_success_listener = new OnSuccessListener() {
			@Override
			public void onSuccess(Object _param1) {
			}
		};

		_userdataChats_failure_listener = new OnFailureListener() {
			@Override
			public void onFailure(Exception _param1) {
				final String _message = _param1.getMessage();

			}
		};

		mAuth_updateEmailListener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		mAuth_updatePasswordListener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		mAuth_emailVerificationSentListener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		mAuth_deleteUserListener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		mAuth_phoneAuthListener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		mAuth_updateProfileListener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		mAuth_googleSignInListener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		_mAuth_create_user_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		_mAuth_sign_in_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";

			}
		};

		_mAuth_reset_password_listener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();

			}
		};
	}

	private void initializeLogic() {
		// Sets up swipe-to-close, push registration, window colours, the conversation paths,
		// presence, view styling, the send sound and the emoji popup, in that order.
		int primary = getResources().getColor(R.color.colorPrimary);
		int dark = getResources().getColor(R.color.colorPrimaryDark);
		// Lets the user close the screen by swiping from the left edge; the swipe must travel a
		// quarter of the width or exceed the velocity threshold to finish.
		Slidr.attach(this, new SlidrConfig.Builder()
						.primaryColor(primary)
						.secondaryColor(dark)
						.position(SlidrPosition.LEFT)
						.sensitivity(1f)
						.scrimColor(Color.TRANSPARENT)
						.scrimStartAlpha(0.2f)
						.scrimEndAlpha(0f)
						.velocityThreshold(2400)
						.distanceThreshold(0.25f)
						.edge(true)
						.edgeSize(100f)
						.build());

		// Fills osUSERID and osPUSHTOKEN, which the users listener writes to the own node whenever
		// the peer's node is added.
		_NotificationServiceTask();
		// Dark status-bar icons are requested because the status bar is set to white on the next
		// line.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(0xFFFFFFFF);
		// Re-attach the chat listeners to this conversation's paths
		chatdB.removeEventListener(_chatdB_child_listener);
		// The listeners are removed through the old root references before the fields are
		// reassigned, because removal must go through the reference a listener was added on.
		chatdB2.removeEventListener(_chatdB2_child_listener);
		// For own uid a and peer b, dB1 is chat/a/b and dB2 is chat/b/a; the peer's screen builds
		// the same two paths swapped, so each side's chatdB is the other side's chatdB2.
		dB1 = "chat".concat("/".concat(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("/".concat(getIntent().getStringExtra("userid")))));
		dB2 = "chat".concat("/".concat(getIntent().getStringExtra("userid").concat("/".concat(FirebaseAuth.getInstance().getCurrentUser().getUid()))));
		chatdB = _firebase.getReference(dB1);
		chatdB2 = _firebase.getReference(dB2);
		// Attaching replays existing children as onChildAdded events, so the history loads through
		// the same refresh path as new messages.
		chatdB.addChildEventListener(_chatdB_child_listener);
		chatdB2.addChildEventListener(_chatdB2_child_listener);
		// White rounded backgrounds with a grey ripple, 30 px corners and no stroke for the two
		// header icons.
		_rippleRoundStroke(back_icon, "#FFFFFF", "#E0E0E0", 30, 0, "#FFFFFF");
		_rippleRoundStroke(about_icon, "#FFFFFF", "#E0E0E0", 30, 0, "#FFFFFF");
		about_icon.setColorFilter(0xFF008DCD, PorterDuff.Mode.MULTIPLY);
		button_send_icon.setColorFilter(0xFF008DCD, PorterDuff.Mode.MULTIPLY);
		back_icon.setOnClickListener(_view -> finish());
		// Mark the user offline when there is no connection
		if (!(ApplicationUtil.isConnected(getApplicationContext()))) {
			// Without a connection the own node is marked inactive, stamped with the current time.
			sendData = new HashMap<>();
			sendData.put("active", "false");
			now = Calendar.getInstance();
			sendData.put("loginTimestamp", String.valueOf(now.getTimeInMillis()));
			users.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(sendData);
			sendData.clear();
		}
		// The input grows from one line up to six before it scrolls.
		edittext1.setMinLines(1);
		edittext1.setMaxLines(6);
		replyLayoutView.setVisibility(View.GONE);
		_click_effect(linear7, "#E0E0E0");
		_click_effect(button_send_icon, "#E0E0E0");
		_click_effect(imageview1, "#E0E0E0");
		imageview1.setColorFilter(0xFF008DCD, PorterDuff.Mode.MULTIPLY);
		emoji.setColorFilter(0xFF008DCD, PorterDuff.Mode.MULTIPLY);
		LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
		llm.setStackFromEnd(true);
		chat_view_list.setLayoutManager(llm);
		// Long-pressing the about icon shows a tooltip below it; returning true consumes the long
		// press.
		about_icon.setOnLongClickListener(
						_v -> {
							ViewTooltip
											.on(ChatViewActivity.this, about_icon)
											.text("About")
											.color(0xFF009688)
											.textColor(0xFFFFFFFF)
											.corner(10)
											.position(ViewTooltip.Position.BOTTOM)
											.arrowWidth(10)
											.arrowHeight(10)
											.distanceWithView(15)
											.show();
							return true;
						});
		// SOUNDS
		sfx = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// One-stream pool. load is asynchronous and returns the sample id into buttonClick; a play
		// call made before loading has finished produces no sound.
		buttonClick = sfx.load(getApplicationContext(), R.raw.b5w, 1);
		editText = findViewById(R.id.edittext1);
		rootView = findViewById(R.id.root_view);
		emojiButton = findViewById(R.id.emoji);
		// _setUpEmojiPopup needs rootView and editText, so it runs only after they are assigned
		// just above.
		_setUpEmojiPopup();
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);

		switch (_requestCode) {
			case REQ_CD_PICKIMAGE:
				if (_resultCode == Activity.RESULT_OK) {
					final ArrayList<String> _filePath = new ArrayList<>();
					if (_data != null) {
						// A multi-select result arrives as ClipData with one Uri per item; a
						// single pick arrives as getData. Both are turned into file paths.
						if (_data.getClipData() != null) {
							for (int _index = 0; _index < _data.getClipData().getItemCount(); _index++) {
								ClipData.Item _item = _data.getClipData().getItemAt(_index);
								_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _item.getUri()));
							}
						} else {
							_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _data.getData()));
						}
					}

				}
				break;
			case REQ_CD_IMGFILE:
				if (_resultCode == Activity.RESULT_OK) {
					final ArrayList<String> _filePath = new ArrayList<>();
					if (_data != null) {
						if (_data.getClipData() != null) {
							for (int _index = 0; _index < _data.getClipData().getItemCount(); _index++) {
								ClipData.Item _item = _data.getClipData().getItemAt(_index);
								_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _item.getUri()));
							}
						} else {
							_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _data.getData()));
						}
					}
					// Only the first chosen image is sent, and the list must hold at least one
					// path at this point.
					imgPath = _filePath.get(0);
					imgFileName = Uri.parse(imgPath).getLastPathSegment();
					now = Calendar.getInstance();
					// The storage name is built from the current date and time down to the second
					// plus .jpg, so it is unique only to the second.
					final String _imgName = new SimpleDateFormat("MMddYYYhhmma-s").format(now.getTime()).concat(".jpg");
					// putFile uploads the local file; failure and progress listeners attach to the
					// upload, continueWithTask then asks for the same object's download URL, and
					// the success listener writes the image message once that URL is known.
					userdataChats.child(_imgName).putFile(Uri.fromFile(new File(imgPath))).addOnFailureListener(_userdataChats_failure_listener).addOnProgressListener(_userdataChats_upload_progress_listener).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
						@Override
						public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
							return userdataChats.child(_imgName).getDownloadUrl();
						}
					}).addOnCompleteListener(_userdataChats_upload_success_listener);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marks the own user active with the current time whenever the screen becomes visible; the
		// peer's screen shows "online" from this.
		sendData = new HashMap<>();
		sendData.put("active", "true");
		now = Calendar.getInstance();
		sendData.put("loginTimestamp", String.valueOf(now.getTimeInMillis()));
		users.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(sendData);
		sendData.clear();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen marks the own user inactive; loginTimestamp then records when they
		// left, which the peer's screen turns into last-seen text via _Times.
		sendData = new HashMap<>();
		sendData.put("active", "false");
		now = Calendar.getInstance();
		sendData.put("loginTimestamp", String.valueOf(now.getTimeInMillis()));
		users.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(sendData);
		sendData.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sendData = new HashMap<>();
		sendData.put("active", "false");
		now = Calendar.getInstance();
		sendData.put("loginTimestamp", String.valueOf(now.getTimeInMillis()));
		users.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(sendData);
		sendData.clear();
		// Listeners are removed from the current chatdB and chatdB2 references, the ones
		// initializeLogic attached them to.
		chatdB.removeEventListener(_chatdB_child_listener);
		chatdB2.removeEventListener(_chatdB2_child_listener);
		users.removeEventListener(_users_child_listener);
		message.removeEventListener(_message_child_listener);
		chatImageDatabase.removeEventListener(_chatImageDatabase_child_listener);
		// Cancelling the shared timer drops any delayed profile-open or delete task that has not
		// run yet.
		_timer.cancel();
		if (sfx != null) {
			sfx.release();
		}
		stt.destroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open emoji popup and restores the mood icon; only a second press
		// leaves the screen.
		if (emojiPopup != null && emojiPopup.isShowing()) {
			emojiPopup.dismiss();
			emoji.setImageResource(R.drawable.ic_mood_white);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle _outState) {
		super.onSaveInstanceState(_outState);
	}

	/**
	 * Rounded, optionally stroked background under a ripple in the pressed colour. The stroke
	 * colour is normalised to one leading '#', so "FFFFFF" and "#FFFFFF" both become "#FFFFFF".
	 */
	public void _rippleRoundStroke(final View _view, final String _focus, final String _pressed, final double _round, final double _stroke, final String _strokeColor) {
		GradientDrawable gradient = new GradientDrawable();
		gradient.setColor(Color.parseColor(_focus));
		gradient.setCornerRadius((float) _round);
		gradient.setStroke((int) _stroke, Color.parseColor("#" + _strokeColor.replace("#", "")));
		// A ColorStateList with a single empty state set applies the pressed colour in every
		// state; with a null mask the ripple is clipped to the gradient drawn beneath it.
		RippleDrawable ripple = new RippleDrawable(new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor(_pressed)}), gradient, null);
		_view.setBackground(ripple);
	}

	public void _AES() {

	}

	/**
	 * Hashes the UTF-8 bytes of the string with SHA-256 and uses the 32-byte digest as an AES key.
	 * The same string always yields the same key, which is how a reader re-derives the sender's
	 * key from a record's uid; Cipher.getInstance("AES") uses the provider's default mode and
	 * padding on both the encrypt and decrypt sides.
	 */
	private SecretKey generateKey(String password) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] key = password.getBytes("UTF-8");
		sha.update(key, 0, key.length);
		key = sha.digest();
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * Formats a millisecond timestamp for a message row: under 24 hours old as hh:mm a, otherwise
	 * with month and day added. For a message 25 hours old, time/1000/60/60 is 25, so the dated
	 * form is used.
	 */
	public void _Time(final double _millis, final TextView _textView) {
		cal = Calendar.getInstance();
		time = cal.getTimeInMillis() - _millis;
		if (time / 1000 / 60 / 60 < 24) {
			cal.setTimeInMillis((long) _millis);
			_textView.setText(new SimpleDateFormat("hh:mm a").format(cal.getTime()));
		} else {
			cal.setTimeInMillis((long) _millis);
			_textView.setText(new SimpleDateFormat("MMM d 'at' hh:mm a").format(cal.getTime()));
		}
	}

	/**
	 * Long-press sheet for the message at _msgPos in chatUserMap: l1 leads to the delete dialog,
	 * l2 decrypts and copies the text, l3 and l4 only close the sheet. Which rows show depends on
	 * sender and message type, decided at the end.
	 */
	public void _deleteMessage(final double _msgPos) {
		final BottomSheetDialog dialog = new BottomSheetDialog(this);
		dialog.setCancelable(true);
		View bottomsheetViewDialog = getLayoutInflater().inflate(R.layout.delete_messages, null);
		dialog.setContentView(bottomsheetViewDialog);
		dialog.show();
		LinearLayout linear1 = bottomsheetViewDialog.findViewById(R.id.linear1);
		LinearLayout l1 = bottomsheetViewDialog.findViewById(R.id.l1);
		LinearLayout l2 = bottomsheetViewDialog.findViewById(R.id.l2);
		LinearLayout l3 = bottomsheetViewDialog.findViewById(R.id.l3);
		LinearLayout l4 = bottomsheetViewDialog.findViewById(R.id.l4);
		int[] colors = {Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
		GradientDrawable sd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		sd.setCornerRadii(new float[]{21, 21, 21, 21, 11, 11, 11, 11});
		sd.setStroke(0, Color.parseColor("#ffffff"));
		linear1.setElevation(3);
		linear1.setBackground(sd);
		View view = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
		view.setBackgroundResource(android.R.color.transparent);
		l1.setOnClickListener(v -> {
			_deleteDialog(_msgPos);
			dialog.dismiss();
		});
		l2.setOnClickListener(v -> {
			try {
				// Decrypts with the key of the message's own uid, the same derivation the sender
				// used; any failure shows "Failed to copy." instead.
				SecretKey key = generateKey(chatUserMap.get((int) _msgPos).get("uid").toString());
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] decryptedBytes = cipher.doFinal(Base64.decode(chatUserMap.get((int) _msgPos).get("msg").toString(), Base64.DEFAULT));
				// Copy the decrypted text to the clipboard
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("clipboard", (new String(decryptedBytes))));
				ApplicationUtil.CustomToast(getApplicationContext(), "Text copied.", Color.WHITE, 12, 0xFF009688, 10, ApplicationUtil.BOTTOM);
				dialog.dismiss();
			} catch (Exception e) {
				ApplicationUtil.CustomToast(getApplicationContext(), "Failed to copy.", Color.WHITE, 12, 0xFF009688, 10, ApplicationUtil.BOTTOM);
				dialog.dismiss();
			}
		});
		l3.setOnClickListener(v -> {
			dialog.dismiss();
		});
		l4.setOnClickListener(v -> {
			dialog.dismiss();
		});
		_click_effect(l1, "#E0E0E0");
		_click_effect(l2, "#E0E0E0");
		_click_effect(l3, "#E0E0E0");
		_click_effect(l4, "#E0E0E0");
		// Own text shows l1, l2 and l3; peer text shows l2, l3 and l4 but no l1. File and image
		// messages from either side show l1 and hide l2 and l3, leaving l4 as the layout sets it.
		// Every branch needs the record to have a uid.
		if (chatUserMap.get((int) _msgPos).get("uid").toString().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
			if (chatUserMap.get((int) _msgPos).containsKey("msg")) {
				l1.setVisibility(View.VISIBLE);
				l2.setVisibility(View.VISIBLE);
				l3.setVisibility(View.VISIBLE);
				l4.setVisibility(View.GONE);
			} else {
				if (chatUserMap.get((int) _msgPos).containsKey("file")) {
					l1.setVisibility(View.VISIBLE);
					l2.setVisibility(View.GONE);
					l3.setVisibility(View.GONE);
				} else {
					if (chatUserMap.get((int) _msgPos).containsKey("image")) {
						l1.setVisibility(View.VISIBLE);
						l2.setVisibility(View.GONE);
						l3.setVisibility(View.GONE);
					}
				}
			}
		} else {
			if (chatUserMap.get((int) _msgPos).containsKey("msg")) {
				l1.setVisibility(View.GONE);
				l2.setVisibility(View.VISIBLE);
				l3.setVisibility(View.VISIBLE);
				l4.setVisibility(View.VISIBLE);
			} else {
				if (chatUserMap.get((int) _msgPos).containsKey("file")) {
					l1.setVisibility(View.VISIBLE);
					l2.setVisibility(View.GONE);
					l3.setVisibility(View.GONE);
				} else {
					if (chatUserMap.get((int) _msgPos).containsKey("image")) {
						l1.setVisibility(View.VISIBLE);
						l2.setVisibility(View.GONE);
						l3.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Solid rounded background; the radius and elevation are truncated to whole pixels, and
	 * elevation is applied only on API 21 and above.
	 */
	public void _CornerRadius(final String _bg, final double _r, final double _elev, final View _view) {
		GradientDrawable gradient = new GradientDrawable();
		gradient.setColor(Color.parseColor(_bg));
		gradient.setCornerRadius((int) _r);
		_view.setBackground(gradient);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_view.setElevation((int) _elev);
		}
	}

	/**
	 * A single ProgressDialog is created on first use and reused; it cannot be cancelled by back
	 * or an outside touch.
	 */
	public void _showProgress(final boolean _show) {
		if (_show) {
			if (prog == null) {
				prog = new ProgressDialog(ChatViewActivity.this);
				prog.setCancelable(false);
				prog.setCanceledOnTouchOutside(false);
				prog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				prog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			prog.setMessage(null);
			prog.show();
			// The custom loading layout is set after show, once the dialog has created its own
			// content, so it replaces the default progress view.
			prog.setContentView(R.layout.loading);
			LinearLayout l = prog.findViewById(R.id.linear2);
			// A 360 px radius rounds the loading card into a pill or circle.
			_CornerRadius("#FFFFFF", 360, 0, l);
		} else {
			if (prog != null) {
				prog.dismiss();
			}
		}
	}

	/**
	 * Turns a stored timestamp into last-seen text. Worked cases: 30 s gives "last seen recently";
	 * 90 s gives "a minute ago"; 45 min gives "last seen 45 minutes ago"; 90 min gives "an hour
	 * ago"; 5 h gives "last seen 5 hours ago"; 30 h gives "a day ago"; 48 h or more gives the
	 * date. A timestamp in the future gives a negative difference and lands on "recently".
	 */
	public void _Times(final double _millis, final TextView _textView) {
		cal = Calendar.getInstance();
		postTime = cal.getTimeInMillis() - _millis;
		if (postTime / 1000 < 60) {// less than minute
			_textView.setText("last seen recently");
		} else {
			if (postTime / 1000 / 60 < 2) {
				_textView.setText("last seen a minute ago");
			} else {
				if (postTime / 1000 / 60 / 60 < 1) {// less than an hour
					_textView.setText("last seen ".concat(String.valueOf((long)(postTime / 1000 / 60)).concat(" minutes ago")));
				} else {
					if (postTime / 1000 / 60 / 60 < 2) {
						_textView.setText("last seen an hour ago");
					} else {
						if (postTime / 1000 / 60 / 60 < 24) {// less than 24 hours
							_textView.setText("last seen ".concat(String.valueOf((long)(postTime / 1000 / 60 / 60)).concat(" hours ago")));
						} else {
							if (postTime / 1000 / 60 / 60 < 48) {// less than 48 hours
								_textView.setText("last seen a day ago");
							} else {
								cal.setTimeInMillis((long) _millis);
								_textView.setText("last seen on ".concat(new SimpleDateFormat("MMM d 'at' hh:mm a").format(cal.getTime())));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gives the view a ripple background in the given colour and makes it clickable, so the ripple
	 * shows on touch.
	 */
	public void _click_effect(final View _view, final String _color) {
		_view.setBackground(Drawables.getSelectableDrawableFor(Color.parseColor(_color)));
		_view.setClickable(true);
	}

	/**
	 * Background drawables for touch feedback. Before API 21 a state list shows white when pressed
	 * and transparent otherwise; from API 21 a RippleDrawable is returned.
	 */
	public static class Drawables {
		public static Drawable getSelectableDrawableFor(int color) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
				stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
				stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
				return stateListDrawable;
			}
			ColorStateList colorStateList = ColorStateList.valueOf(color);
			ColorDrawable mask = new ColorDrawable(Color.parseColor("#00ffffff"));
			Drawable rippleColor = getRippleColor(color);
			// The second argument is the content drawn beneath the ripple, transparent here; the
			// third is the mask that bounds the ripple, a square-cornered shape in the given
			// colour.
			return new RippleDrawable(colorStateList, mask, rippleColor);
		}

		private static Drawable getRippleColor(int color) {
			// Eight zero radii give square corners on all four sides.
			float[] outerRadii = new float[8];
			Arrays.fill(outerRadii, 0);
			RoundRectShape shape = new RoundRectShape(outerRadii, null, null);
			ShapeDrawable drawable = new ShapeDrawable(shape);
			drawable.getPaint().setColor(color);
			return drawable;
		}

		/**
		 * Lightens when canLighten accepts every channel, otherwise darkens, by the same fraction
		 * in both cases.
		 */
		private static int lightenOrDarken(int color, double fraction) {
			if (canLighten(color, fraction)) {
				return lighten(color, fraction);
			} else {
				return darken(color, fraction);
			}
		}

		private static int lighten(@ColorInt int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = lightenColor(red, fraction);
			green = lightenColor(green, fraction);
			blue = lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}

		private static int darken(@ColorInt int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = darkenColor(red, fraction);
			green = darkenColor(green, fraction);
			blue = darkenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}

		private static boolean canLighten(@ColorInt int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return canLightenComponent(red, fraction)
							&& canLightenComponent(green, fraction)
							&& canLightenComponent(blue, fraction);
		}

		private static boolean canLightenComponent(int colorComponent, double fraction) {
			int red = Color.red(colorComponent);
			int green = Color.green(colorComponent);
			int blue = Color.blue(colorComponent);
			return !(red + (red * fraction) >= 255
							|| green + (green * fraction) >= 255
							|| blue + (blue * fraction) >= 255);
		}

		private static int darkenColor(int color, double fraction) {
			// Reduces a channel by the fraction, floored at 0: 100 with 0.3 gives 70, and any
			// fraction of 1 or more gives 0.
			return (int) Math.max(color - (color * fraction), 0);
		}

		private static int lightenColor(int color, double fraction) {
			// Raises a channel by the fraction, capped at 255: 200 with 0.2 gives 240, and 230
			// with 0.2 gives 276, which is capped to 255.
			return (int) Math.min(color + (color * fraction), 255);
		}

	}

	public void drawableclass() {
	}

	/**
	 * Confirm dialog for deleting the message at _listpos; the rounded bordered card is built by
	 * an anonymous GradientDrawable whose getIns sets radius, stroke and fill and returns itself.
	 */
	public void _deleteDialog(final double _listpos) {
		final AlertDialog d = new AlertDialog.Builder(this).create();
		View inflate = getLayoutInflater().inflate(R.layout.delete_dialog, null);
		d.setView(inflate);
		LinearLayout linear1 = inflate.findViewById(R.id.linear1);
		TextView delete_for_me = inflate.findViewById(R.id.delete_for_me);
		TextView close = inflate.findViewById(R.id.close);
		linear1.setBackground(new GradientDrawable() {
			public GradientDrawable getIns(int radius, int strokeWidth, int strokeColor, int fillColor) {
				this.setCornerRadius(radius);
				this.setStroke(strokeWidth, strokeColor);
				this.setColor(fillColor);
				return this;
			}
		}.getIns(10, 2, 0xFFE0E0E0, 0xFFFFFFFF));
		delete_for_me.setOnClickListener(v -> {
			// The progress spinner stays up until the delayed task below has issued its writes.
			_showProgress(true);
			// The delete runs 1.5 s later on the shared timer and is posted back to the UI thread;
			// _listpos is resolved against chatUserMap at that moment, not when the button was
			// tapped.
			deleteTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(() -> {
						getChat = new HashMap<>();
						// Blanking msg on both chat copies keeps the records and their positions;
						// only their text is emptied.
						getChat.put("msg", "");
						chatdB.child(chatUserMap.get((int) _listpos).get("msgKey").toString()).updateChildren(getChat);
						chatdB2.child(chatUserMap.get((int) _listpos).get("msgKey").toString()).updateChildren(getChat);
						getChat = new HashMap<>();
						// Both conversation summaries are overwritten with a fixed deleted-message
						// label in plain text.
						getChat.put("msg", "🚫. This message was deleted.");
						message.child(getIntent().getStringExtra("userid").concat("/".concat(FirebaseAuth.getInstance().getCurrentUser().getUid()))).updateChildren(getChat);
						message.child(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("/".concat(getIntent().getStringExtra("userid")))).updateChildren(getChat);
						getChat.clear();
						_showProgress(false);
					});
				}
			};
			_timer.schedule(deleteTask, 1500);
			d.dismiss();
		});
		close.setOnClickListener(view -> d.dismiss());
		_click_effect(delete_for_me, "#E0E0E0");
		_click_effect(close, "#E0E0E0");
		// The dialog can only be closed through its two buttons; the transparent window background
		// lets the rounded card's corners show.
		d.setCancelable(false);
		d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		d.show();
	}

	/**
	 * Starts the push service so notifications display even while the app is in front and the
	 * device unsubscribes when notifications are turned off, then records this device's push user
	 * id and token for the users listener to publish.
	 */
	public void _NotificationServiceTask() {
		OneSignal.startInit(this)
						.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
						.unsubscribeWhenNotificationsAreDisabled(true)
						.init();
		OSPermissionSubscriptionState subscriptionState = OneSignal.getPermissionSubscriptionState();
		String userID = subscriptionState.getSubscriptionStatus().getUserId();
		String pushToken = subscriptionState.getSubscriptionStatus().getPushToken();
		OneSignal.setSubscription(true);
		osUSERID = userID;
		osPUSHTOKEN = pushToken;
	}

	public void _NotificationSenderServiceTask(final String _title, final String _message, final String _userID, final String _bigImage) {
		notifTitle = _title;
		notifMessage = _message;
		notifUserId = _userID;
		notifBigPicture = _bigImage;
		OSPermissionSubscriptionState subscriptionState = OneSignal.getPermissionSubscriptionState();
		Boolean isSubscribed = subscriptionState.getSubscriptionStatus().getSubscribed();
		// Nothing is sent while this device is not subscribed to push.
		if (!isSubscribed) {
			return;
		}
		try {
			// Notification body: the message and title are keyed by language "en",
			// include_player_ids names the one target device, and big_picture is an image URL; no
			// completion handler is passed.
			JSONObject postObject = new JSONObject();
			postObject.put("contents", new JSONObject().put("en", notifMessage));
			postObject.put("include_player_ids", new JSONArray().put(notifUserId));
			postObject.put("headings", new JSONObject().put("en", notifTitle));
			postObject.put("big_picture", notifBigPicture);
			OneSignal.postNotification(postObject, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the activity with a shared-element transition named _s, so the target screen can
	 * animate from the tapped view.
	 */
	public void _TransitionManager(final View _v, final String _s, final Intent _i) {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		_v.setTransitionName(_s);
		startActivity(_i, ActivityOptions.makeSceneTransitionAnimation(ChatViewActivity.this, _v, _s).toBundle());
	}

	/**
	 * Colours a bubble and sets each corner separately. _corner is used as the stroke width, and
	 * the radii array repeats each of top-left, top-right, bottom-right and bottom-left twice as x
	 * and y.
	 */
	public void _SX_CornerRadius_4(final View _view, final String _color, final String _btmColor, final double _corner, final double _topLeft, final double _topRight, final double _btmRight, final double _btmLeft) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(Color.parseColor(_color));
		g.setStroke((int) _corner, Color.parseColor(_btmColor));
		g.setCornerRadii(new float[]{(int) _topLeft, (int) _topLeft, (int) _topRight, (int) _topRight, (int) _btmRight, (int) _btmRight, (int) _btmLeft, (int) _btmLeft});
		_view.setBackground(g);
		_view.setElevation(1);
	}

	/**
	 * Solid rounded card with a fixed elevation of 5 on API 21 and above.
	 */
	public void _SX_CornerRadius_card(final View _view, final String _color, final double _radius) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(Color.parseColor(_color));
		g.setCornerRadius((int) _radius);
		_view.setBackground(g);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_view.setElevation(5);
		}
	}

	/**
	 * Blue bubble corners for the sender's own messages, grouping runs of consecutive records with
	 * the same uid: 35 is round and 3 tight. A run's first message gets a tight bottom-right
	 * corner, middle messages tight top-right and bottom-right, the last a tight top-right, and a
	 * message alone is fully round. For uids A, A, A, B, positions 0 to 2 get those three shapes
	 * and position 3 is fully round.
	 */
	public void _Round(final double _position, final View _view) {
		if (_position == 0) {
			_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 3, 35);
			if (chatUserMap.size() == 1) {
				_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 35, 35);
			} else {
				if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
					_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 35, 35);
				}
			}
		} else {
			if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString())) {
				_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 3, 35);
				if (_position == chatUserMap.size() - 1) {
					_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 35, 35);
				} else {
					if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
						_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 35, 35);
					}
				}
			} else {
				if (_position == chatUserMap.size() - 1) {
					{

						{
							if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString())) {
								_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 3, 35, 35);
							} else {
								_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 35, 35);
							}
						}
					}
				} else {
					if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString()) || !chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
						if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
							_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 35, 3, 35);
						} else {
							_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 3, 35, 35);
						}
					} else {
						{
							if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString()) && chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
								_SX_CornerRadius_4(_view, "#008dcd", "#008dcd", 0, 35, 3, 3, 35);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Grey #eeeeee bubble corners for the peer's message views, the mirror of _Round with tight
	 * corners on the left: a run's first message gets a tight bottom-left, middle ones tight
	 * top-left and bottom-left, the last a tight top-left. It also hides _view2 in most branches.
	 * At position 0 in a one-item list the bottom-left corner stays tight, since only the
	 * visibility changes there.
	 */
	public void _Round2User(final double _position, final View _view, final View _view2) {
		if (_position == 0) {
			_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 3);
			if (chatUserMap.size() == 1) {
				_view2.setVisibility(View.GONE);
			} else {
				if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
					_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 35);
					_view2.setVisibility(View.GONE);
				}
			}
		} else {
			if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString())) {
				_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 3);
				_view2.setVisibility(View.GONE);
				if (_position == chatUserMap.size() - 1) {
					_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 35);
					_view2.setVisibility(View.GONE);
				} else {
					if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
						_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 35);
						_view2.setVisibility(View.GONE);
					}
				}
			} else {
				if (_position == chatUserMap.size() - 1) {
					{

						{
							if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString())) {
								_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 3, 35, 35, 35);
							} else {
								_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 35);
							}
						}
						_view2.setVisibility(View.GONE);
					}
				} else {
					if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString()) || !chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
						if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
							_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 35, 35, 35, 3);
							_view2.setVisibility(View.GONE);
						} else {
							_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 3, 35, 35, 35);
							_view2.setVisibility(View.GONE);
						}
					} else {
						{
							if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString()) && chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
								_SX_CornerRadius_4(_view, "#eeeeee", "#eeeeee", 0, 3, 35, 35, 3);
								_view2.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same corner rules as _Round2User with a #F5F5F5 fill, used for the peer's text bubble.
	 */
	public void _Round2(final double _position, final View _view, final View _view2) {
		if (_position == 0) {
			_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 35, 35, 35, 3);
			if (chatUserMap.size() == 1) {
				_view2.setVisibility(View.GONE);
			} else {
				if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
					_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 35, 35, 35, 35);
					_view2.setVisibility(View.GONE);
				}
			}
		} else {
			if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString())) {
				_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 35, 35, 35, 3);
				_view2.setVisibility(View.GONE);
				if (_position == chatUserMap.size() - 1) {
					_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 35, 35, 35, 35);
					_view2.setVisibility(View.GONE);
				} else {
					if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
						_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 35, 35, 35, 35);
						_view2.setVisibility(View.GONE);
					}
				}
			} else {
				if (_position == chatUserMap.size() - 1) {
					{

						{
							if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString())) {
								_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 3, 35, 35, 35);
							} else {
								_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 20, 20, 20, 20);
							}
						}
						_view2.setVisibility(View.GONE);
					}
				} else {
					if (!chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString()) || !chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
						if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
							_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 35, 35, 35, 3);
							_view2.setVisibility(View.GONE);
						} else {
							_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 3, 35, 35, 35);
							_view2.setVisibility(View.GONE);
						}
					} else {
						{
							if (chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position - 1).get("uid").toString()) && chatUserMap.get((int) _position).get("uid").toString().equals(chatUserMap.get((int) _position + 1).get("uid").toString())) {
								_SX_CornerRadius_4(_view, "#F5F5F5", "#F5F5F5", 0, 3, 35, 35, 3);
								_view2.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sheet for a file message at _position: save downloads the file when the record has one,
	 * share sends its file URL as plain text, and report shows a toast only.
	 */
	public void _downloadAttachment(final double _position, final ArrayList<HashMap<String, Object>> _data) {
		final BottomSheetDialog dialog = new BottomSheetDialog(this);
		dialog.setCancelable(true);
		View bottomsheetViewDialog = getLayoutInflater().inflate(R.layout.save_attachment, null);
		dialog.setContentView(bottomsheetViewDialog);
		dialog.show();
		LinearLayout base = bottomsheetViewDialog.findViewById(R.id.base);
		LinearLayout save = bottomsheetViewDialog.findViewById(R.id.save);
		LinearLayout share = bottomsheetViewDialog.findViewById(R.id.share);
		LinearLayout report = bottomsheetViewDialog.findViewById(R.id.report);
		int[] colors = {Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
		GradientDrawable sd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		sd.setCornerRadii(new float[]{21, 21, 21, 21, 11, 11, 11, 11});
		sd.setStroke(0, Color.parseColor("#ffffff"));
		base.setElevation(3);
		base.setBackground(sd);
		View view = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
		view.setBackgroundResource(android.R.color.transparent);
		_click_effect(save, "#e0e0e0");
		_click_effect(share, "#e0e0e0");
		_click_effect(report, "#e0e0e0");
		save.setOnClickListener(v -> {
			if (_data.get((int) _position).containsKey("file")) {
				_download(_data.get((int) _position).get("file").toString());
			}
			dialog.dismiss();
		});
		share.setOnClickListener(v -> {
			shareLink.setAction(Intent.ACTION_SEND);
			shareLink.putExtra(Intent.EXTRA_SUBJECT, "Share Attachment");
			// Share reads the file field without checking for it, so it expects a file record.
			shareLink.putExtra(Intent.EXTRA_TEXT, _data.get((int) _position).get("file").toString());
			shareLink.setType("text/plain");
			startActivity(shareLink);
			dialog.dismiss();
		});
		report.setOnClickListener(v -> {
			Toast.makeText(getApplicationContext(), "Reported to Spike Administrator.", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		});
	}

	/**
	 * Downloads a storage URL into the app's external files dir under Files, keeping the object's
	 * name, after calling FileUtil.writeFile with empty content for that path.
	 */
	public void _download(final String _url) {
		error = false;
		try {
			storageReference1 = _firebase_storage.getReferenceFromUrl(_url);
			downloadFilePath = getExternalFilesDir(null).getAbsolutePath().concat("/Files/").concat(storageReference1.getName());
			FileUtil.writeFile(downloadFilePath, "");
			downloadTask1 = storageReference1.getFile(new File(downloadFilePath));
		} catch (Exception e) {
			error = true;
		}

		finally {
			// Listeners are attached only when the reference, path and task above were all built
			// without an exception.
			if (!error) {
				downloadTask1.addOnSuccessListener(_userdataChats_download_success_listener).addOnFailureListener(_userdataChats_failure_listener).addOnProgressListener(_userdataChats_download_progress_listener);
			}
		}
	}

	public void _initFirea() {

	}

	/**
	 * Builds the emoji popup over rootView for editText: showing it switches the button to a
	 * keyboard icon, dismissing it restores the mood icon, and closing the soft keyboard also
	 * dismisses it.
	 */
	public void _setUpEmojiPopup() {
		emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
						.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
							@Override
							public void onEmojiBackspaceClick(final View v) {
							}
						})
						.setOnEmojiClickListener(new OnEmojiClickListener() {
							@Override
							public void onEmojiClick(@NonNull final EmojiImageView imageView, @NonNull final Emoji emoji) {
							}
						})
						.setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
							@Override
							public void onEmojiPopupShown() {
								emojiButton.setImageResource(R.drawable.ic_keyboard_white);
							}
						})
						.setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
							@Override
							public void onKeyboardOpen(final int keyBoardHeight) {
							}
						})
						.setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
							@Override
							public void onEmojiPopupDismiss() {
								emojiPopup.dismiss();
								emojiButton.setImageResource(R.drawable.ic_mood_white);
							}
						})
						.setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
							@Override
							public void onKeyboardClose() {
								emojiPopup.dismiss();
							}
						})
						.build(editText);
	}

	/**
	 * Shows or hides the reply bar and sets isReplyOn, which selects the reply branch of the send
	 * button.
	 */
	public void _reply(boolean _fetch) {
		if (_fetch) {
			replyLayoutView.setVisibility(View.VISIBLE);
			isReplyOn = true;
		} else {
			replyLayoutView.setVisibility(View.GONE);
			isReplyOn = false;
		}
	}

	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}

	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}

	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}

	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive range: for 1 and 6, nextInt(6) gives 0 to 5, so the result is 1 to 6.
		return random.nextInt(_max - _min + 1) + _min;
	}

	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		// Collects checked positions from the list's sparse array, skipping entries stored as
		// false.
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
				_result.add((double) _arr.keyAt(_iIdx));
		}
		return _result;
	}

	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels for the current density: 16 dp at density 2.0 gives 32.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}

	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * RecyclerView adapter for the message list. getItemCount uses the list passed in, while
	 * binding reads the activity's chatUserMap, so the two agree only while the adapter was built
	 * from the current chatUserMap, as every setAdapter call here does.
	 */
	public class Chat_view_listAdapter extends RecyclerView.Adapter<Chat_view_listAdapter.ViewHolder> {

		ArrayList<HashMap<String, Object>> _data;

		public Chat_view_listAdapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup _viewGroup, int _viewType) {
			LayoutInflater _inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated without a parent, so its layout params are set again in
			// onBindViewHolder.
			View _v = _inflater.inflate(R.layout.chat_view_cus, null);
			return new ViewHolder(_v);
		}

		@Override
		public void onBindViewHolder(ViewHolder _holder, final int _position) {
			View _view = _holder.itemView;

			final LinearLayout message_linear = _view.findViewById(R.id.message_linear);
			final CircleImageView circleimageview1 = _view.findViewById(R.id.circleimageview1);
			final TextView time = _view.findViewById(R.id.time);
			final LinearLayout image_linear = _view.findViewById(R.id.image_linear);
			final LinearLayout mymessage_linear = _view.findViewById(R.id.mymessage_linear);
			final LinearLayout my_image = _view.findViewById(R.id.my_image);
			final LinearLayout fileLayout = _view.findViewById(R.id.fileLayout);
			final LinearLayout myFileLayout = _view.findViewById(R.id.myFileLayout);
			final LinearLayout user_left = _view.findViewById(R.id.user_left);
			final LinearLayout user_right = _view.findViewById(R.id.user_right);
			final TextView message_text = _view.findViewById(R.id.message_text);
			final CircleImageView circleimageview2 = _view.findViewById(R.id.circleimageview2);
			final LinearLayout linear3 = _view.findViewById(R.id.linear3);
			final RoundedCornerImageView image_crop = _view.findViewById(R.id.image_crop);
			final TextView mymessage = _view.findViewById(R.id.mymessage);
			final RoundedCornerImageView image_me = _view.findViewById(R.id.image_me);
			final ImageView imageview1 = _view.findViewById(R.id.imageview1);
			final LinearLayout linear9 = _view.findViewById(R.id.linear9);
			final LinearLayout linear6 = _view.findViewById(R.id.linear6);
			final TextView textview1 = _view.findViewById(R.id.textview1);
			final LinearLayout linear11 = _view.findViewById(R.id.linear11);
			final TextView textview2 = _view.findViewById(R.id.textview2);
			final LinearLayout linear8 = _view.findViewById(R.id.linear8);
			final LinearLayout linear10 = _view.findViewById(R.id.linear10);
			final ImageView imageview2 = _view.findViewById(R.id.imageview2);
			final TextView textview3 = _view.findViewById(R.id.textview3);
			final LinearLayout linear12 = _view.findViewById(R.id.linear12);
			final TextView textview4 = _view.findViewById(R.id.textview4);
			final LinearLayout user_message_reply_left = _view.findViewById(R.id.user_message_reply_left);
			final LinearLayout linear_userb_reply = _view.findViewById(R.id.linear_userb_reply);
			final TextView textview_userb_message = _view.findViewById(R.id.textview_userb_message);
			final LinearLayout a1_bulbing = _view.findViewById(R.id.a1_bulbing);
			final LinearLayout linear13 = _view.findViewById(R.id.linear13);
			final TextView textview_userb_reply_name = _view.findViewById(R.id.textview_userb_reply_name);
			final TextView textview_userb_reply_message = _view.findViewById(R.id.textview_userb_reply_message);
			final TextView textview_sent = _view.findViewById(R.id.textview_sent);
			final LinearLayout user_message_reply_right = _view.findViewById(R.id.user_message_reply_right);
			final LinearLayout linear_usera_reply = _view.findViewById(R.id.linear_usera_reply);
			final TextView textview_usera_message = _view.findViewById(R.id.textview_usera_message);
			final LinearLayout b1_bulbing = _view.findViewById(R.id.b1_bulbing);
			final LinearLayout linear4 = _view.findViewById(R.id.linear4);
			final TextView textview_usera_reply_name = _view.findViewById(R.id.textview_usera_reply_name);
			final TextView textview_usera_reply_message = _view.findViewById(R.id.textview_usera_reply_message);

			// Full width and content height, replacing the params lost by inflating without a
			// parent.
			RecyclerView.LayoutParams recyclerParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_view.setLayoutParams(recyclerParams);

			// Text records are decrypted with the key of their own uid; if decryption fails, for
			// example on an emptied msg, the stored value is shown as it is.
			if (chatUserMap.get(_position).containsKey("msg")) {
				message_linear.setVisibility(View.VISIBLE);
				mymessage_linear.setVisibility(View.VISIBLE);
				try {
					SecretKey key = generateKey(chatUserMap.get(_position).get("uid").toString());
					Cipher cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, key);
					byte[] decryptedBytes = cipher.doFinal(Base64.decode(chatUserMap.get(_position).get("msg").toString(), Base64.DEFAULT));
					message_text.setText(new String(decryptedBytes));
					mymessage.setText(new String(decryptedBytes));
				} catch (Exception e) {
					message_text.setText(chatUserMap.get(_position).get("msg").toString());
					mymessage.setText(chatUserMap.get(_position).get("msg").toString());
				}
			} else {
				message_linear.setVisibility(View.GONE);
				mymessage_linear.setVisibility(View.GONE);
			}
			if (chatUserMap.get(_position).containsKey("avatar")) {
				Glide.with(getApplicationContext()).load(Uri.parse(chatUserMap.get(_position).get("avatar").toString())).into(circleimageview1);
				Glide.with(getApplicationContext()).load(Uri.parse(chatUserMap.get(_position).get("avatar").toString())).into(circleimageview2);
			} else {
				circleimageview1.setImageResource(R.drawable.user_avatar_image);
				circleimageview2.setImageResource(R.drawable.user_avatar_image);
			}
			// The row root must be a LinearLayout. The sender's own messages align right with
			// white text and linkified, grey-linked text in mymessage; the peer's align left in
			// black with blue links.
			if (chatUserMap.get(_position).get("uid").toString().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
				((LinearLayout) _view).setGravity(Gravity.RIGHT);
				message_text.setTextColor(0xFFFFFFFF);
				circleimageview1.setVisibility(View.GONE);
				message_linear.setVisibility(View.GONE);
				my_image.setVisibility(View.VISIBLE);
				image_linear.setVisibility(View.GONE);
				message_text.setMaxWidth(500);
				mymessage.setAutoLinkMask(Linkify.ALL);
				mymessage.setLinkTextColor(0xFFE0E0E0);
				mymessage.setMovementMethod(LinkMovementMethod.getInstance());
				myFileLayout.setVisibility(View.VISIBLE);
				fileLayout.setVisibility(View.GONE);
				// Each own-message container gets the same corner shape from _Round, decided by
				// this record's neighbours.
				_Round(_position, mymessage_linear);
				_Round(_position, my_image);
				_Round(_position, myFileLayout);
			} else {
				((LinearLayout) _view).setGravity(Gravity.LEFT);
				message_text.setTextColor(0xFF000000);
				circleimageview1.setVisibility(View.GONE);
				mymessage_linear.setVisibility(View.GONE);
				my_image.setVisibility(View.GONE);
				image_linear.setVisibility(View.VISIBLE);
				message_text.setMaxWidth(480);
				message_text.setAutoLinkMask(Linkify.ALL);
				message_text.setLinkTextColor(0xFF1E88E5);
				message_text.setMovementMethod(LinkMovementMethod.getInstance());
				fileLayout.setVisibility(View.VISIBLE);
				myFileLayout.setVisibility(View.GONE);
				// Peer bubbles use _Round2 for the text and _Round2User for the image and file
				// containers.
				_Round2(_position, message_linear, circleimageview1);
				_Round2User(_position, linear3, circleimageview2);
				_Round2User(_position, fileLayout, circleimageview1);
			}
			// The time is formatted into the view but the view is hidden in both branches.
			if (chatUserMap.get(_position).containsKey("timestamp")) {
				_Time(Double.parseDouble(chatUserMap.get(_position).get("timestamp").toString()), time);
				time.setVisibility(View.GONE);
			} else {
				time.setVisibility(View.GONE);
			}
			// Every content view opens the same long-press sheet for this position; the position
			// is captured when the row is bound.
			message_text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View _view) {
					_deleteMessage( _position);
					return true;
				}
			});
			mymessage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View _view) {
					_deleteMessage( _position);
					return true;
				}
			});
			image_crop.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View _view) {
					_deleteMessage( _position);
					return true;
				}
			});
			image_me.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View _view) {
					_deleteMessage( _position);
					return true;
				}
			});
			myFileLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View _view) {
					_deleteMessage( _position);
					return true;
				}
			});
			fileLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View _view) {
					_deleteMessage( _position);
					return true;
				}
			});
			myFileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					_downloadAttachment( _position, chatUserMap);
				}
			});
			fileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					_downloadAttachment( _position, chatUserMap);
				}
			});
			// Image records load into both image views with centre crop and full disk caching,
			// showing a media placeholder while loading or on error; either image opens
			// ImageViewerActivity with a shared-element transition named "img".
			if (chatUserMap.get(_position).containsKey("image")) {
				Glide.with(getApplicationContext()).load(chatUserMap.get(_position).get("image").toString()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_perm_media_white).error(R.drawable.ic_perm_media_white).into(image_me);
				image_crop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View _view) {
						openIntent.setClass(getApplicationContext(), ImageViewerActivity.class);
						openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						openIntent.putExtra("img", chatUserMap.get(_position).get("image").toString());
						_TransitionManager(image_crop, "img", openIntent);
					}
				});
				image_me.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View _view) {
						openIntent.setClass(getApplicationContext(), ImageViewerActivity.class);
						openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						openIntent.putExtra("img", chatUserMap.get(_position).get("image").toString());
						_TransitionManager(image_me, "img", openIntent);
					}
				});
				Glide.with(getApplicationContext()).load(chatUserMap.get(_position).get("image").toString()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_perm_media_white).error(R.drawable.ic_perm_media_white).into(image_crop);
			} else {
				image_linear.setVisibility(View.GONE);
				my_image.setVisibility(View.GONE);
			}
			// AVATAR
			circleimageview1.setVisibility(View.GONE);
			circleimageview2.setVisibility(View.GONE);
			// File records show name and size in both the own and the peer file layouts; a record
			// with file must also carry fileName and fileSize.
			if (chatUserMap.get(_position).containsKey("file")) {
				textview1.setText(chatUserMap.get(_position).get("fileName").toString());
				textview2.setText(chatUserMap.get(_position).get("fileSize").toString());
				textview3.setText(chatUserMap.get(_position).get("fileName").toString());
				textview4.setText(chatUserMap.get(_position).get("fileSize").toString());
			} else {
				myFileLayout.setVisibility(View.GONE);
				fileLayout.setVisibility(View.GONE);
			}
			user_left.setVisibility(View.GONE);
			user_right.setVisibility(View.GONE);
		}

		@Override
		public int getItemCount() {
			return _data.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View v) {
				super(v);
			}
		}
	}

	/**
	 * Same ripple backgrounds as Drawables, except the ripple mask is a rounded shape.
	 */
	public static class CircleDrawables {
		public static Drawable getSelectableDrawableFor(int color) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
				stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
				stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
				return stateListDrawable;
			}
			ColorStateList colorStateList = ColorStateList.valueOf(color);
			ColorDrawable mask = new ColorDrawable(Color.parseColor("#00ffffff"));
			Drawable rippleColor = getRippleColor(color);
			return new RippleDrawable(colorStateList, mask, rippleColor);
		}

		private static Drawable getRippleColor(int color) {
			// RoundRectShape reads only the first eight radii, so this array gives an 80 px radius
			// on every corner.
			float[] outerRadii = new float[180];
			Arrays.fill(outerRadii, 80);
			RoundRectShape shape = new RoundRectShape(outerRadii, null, null);
			ShapeDrawable drawable = new ShapeDrawable(shape);
			drawable.getPaint().setColor(color);
			return drawable;
		}

		private static int lightenOrDarken(int color, double fraction) {
			if (canLighten(color, fraction)) {
				return lighten(color, fraction);
			} else {
				return darken(color, fraction);
			}
		}

		private static int lighten(@ColorInt int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = lightenColor(red, fraction);
			green = lightenColor(green, fraction);
			blue = lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}

		private static int darken(@ColorInt int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = darkenColor(red, fraction);
			green = darkenColor(green, fraction);
			blue = darkenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}

		private static boolean canLighten(@ColorInt int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return canLightenComponent(red, fraction)
							&& canLightenComponent(green, fraction)
							&& canLightenComponent(blue, fraction);
		}

		private static boolean canLightenComponent(int colorComponent, double fraction) {
			int red = Color.red(colorComponent);
			int green = Color.green(colorComponent);
			int blue = Color.blue(colorComponent);
			return !(red + (red * fraction) >= 255
							|| green + (green * fraction) >= 255
							|| blue + (blue * fraction) >= 255);
		}

		private static int darkenColor(int color, double fraction) {
			return (int) Math.max(color - (color * fraction), 0);
		}

		private static int lightenColor(int color, double fraction) {
			return (int) Math.min(color + (color * fraction), 255);
		}
	}
}
