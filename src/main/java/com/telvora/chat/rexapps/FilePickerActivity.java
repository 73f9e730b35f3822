/*
 * This screen has no layout and lives for a single pick. On creation it opens the system picker
 * for any type. The result handler either closes at once or checks the file's extension, uploads
 * the file, fetches its download URL and writes one message record into both users' chats before
 * finishing. The allowed extensions come from the "extension" extra of the starting intent, and
 * the partner's id comes from the "userid" extra.
 */
package com.telvora.chat.rexapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FilePickerActivity extends AppCompatActivity {

	/**
	 * Ties the picker's result to this request; a result with any other code just closes the
	 * screen.
	 */
	public final int REQ_CD_PICKFILE = 103;

	private FirebaseDatabase _firebase = FirebaseDatabase.getInstance();
	private StorageReference userdataChats = FirebaseStorage.getInstance().getReference("userdata/chats");
	private Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		pickFile.setType("*/*");
		startActivityForResult(pickFile, REQ_CD_PICKFILE);
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		// A cancelled or empty pick ends without a toast and writes nothing.
		if (_requestCode != REQ_CD_PICKFILE || _resultCode != Activity.RESULT_OK || _data == null) {
			finish();
			return;
		}
		final File file = new File(FileUtil.convertUriToFilePath(getApplicationContext(), _data.getData()));
		final String name = file.getName();
		// The extension keeps its dot and is lowercased, so "Notes.TXT" gives ".txt"; a name
		// without a dot gives an empty string, which is refused below.
		final String extension = name.contains(".") ? name.substring(name.lastIndexOf(".")).toLowerCase(Locale.ROOT) : "";
		// The allowed list is lowercased and split at commas with any spaces after them, so ".txt,
		// .PDF" allows ".txt" and ".pdf"; entries must carry the leading dot to match.
		if (extension.isEmpty() || !Arrays.asList(getIntent().getStringExtra("extension").toLowerCase(Locale.ROOT).split(",\\s*")).contains(extension)) {
			ApplicationUtil.CustomToast(getApplicationContext(), "This file type is not allowed.", -1, 12, 0xFF212121, 5, ApplicationUtil.BOTTOM);
			finish();
			return;
		}
		// The storage key is the bare file name, so two files with the same name share one storage
		// path.
		final StorageReference fileRef = userdataChats.child(name);
		// then() runs whether or not the upload succeeded; success is checked only in onComplete.
		fileRef.putFile(Uri.fromFile(file)).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
			@Override
			public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
				return fileRef.getDownloadUrl();
			}
		}).addOnCompleteListener(new OnCompleteListener<Uri>() {
			@Override
			public void onComplete(Task<Uri> _task) {
				if (!_task.isSuccessful()) {
					ApplicationUtil.CustomToast(getApplicationContext(), "File was not sent.", -1, 12, 0xFF212121, 5, ApplicationUtil.BOTTOM);
					finish();
					return;
				}
				final String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
				final String them = getIntent().getStringExtra("userid");
				final long bytes = file.length();
				DatabaseReference chatdB = _firebase.getReference("chat/".concat(me).concat("/").concat(them));
				HashMap<String, Object> sendMap = new HashMap<>();
				sendMap.put("file", _task.getResult().toString());
				sendMap.put("fileName", name);
				// Under 1 MiB the size is shown in KB, otherwise in MB, with one decimal and a
				// dot: 1536 bytes gives "1.5 KB" and 3,145,728 bytes gives "3.0 MB".
				sendMap.put("fileSize", bytes < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", bytes / 1024.0) : String.format(Locale.US, "%.1f MB", bytes / 1048576.0));
				sendMap.put("timestamp", String.valueOf(Calendar.getInstance().getTimeInMillis()));
				// One push key names both copies, so the sender's record and the partner's record
				// share a key.
				sendMap.put("msgKey", chatdB.push().getKey());
				sendMap.put("uid", me);
				chatdB.child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
				_firebase.getReference("chat/".concat(them).concat("/").concat(me)).child(sendMap.get("msgKey").toString()).updateChildren(sendMap);
				finish();
			}
		});
	}
}
