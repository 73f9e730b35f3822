// Stand-in for Firebase Storage: a path under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
	private final String path;

	StorageReference(String path) {
		this.path = path;
	}

	public StorageReference child(String name) {
		StringBuilder b = new StringBuilder(path);
		for (String s : name.split("/")) {
			if (s.isEmpty()) continue;
			if (b.length() > 0) b.append('/');
			b.append(s);
		}
		return new StorageReference(b.toString());
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private File file() {
		return new File(FirebaseStorage.root(), path);
	}

	public UploadTask putFile(Uri uri) {
		return new UploadTask(new File(uri.getPath()), file());
	}

	public Task<Uri> getDownloadUrl() {
		File f = file();
		// This stub gives a file: Uri of the local copy, while Firebase Storage gives an https
		// download URL.
		return f.isFile() ? Tasks.forResult(Uri.fromFile(f)) : Tasks.forException(new FileNotFoundException("Object does not exist: " + path));
	}

	public FileDownloadTask getFile(File destination) {
		return new FileDownloadTask(file(), destination);
	}
}
