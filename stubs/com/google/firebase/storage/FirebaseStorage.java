// Stand-in for Firebase Storage: files kept in a local folder (property firebase.storage.dir); the real service can't be reached here.
package com.google.firebase.storage;

import android.net.Uri;
import java.io.File;

public class FirebaseStorage {
	private static final FirebaseStorage instance = new FirebaseStorage();

	public static FirebaseStorage getInstance() {
		return instance;
	}

	static File root() {
		return new File(System.getProperty("firebase.storage.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())).getAbsoluteFile();
	}

	public StorageReference getReference(String path) {
		return new StorageReference("").child(path);
	}

	// Accepts the file: URLs handed out by StorageReference.getDownloadUrl().
	public StorageReference getReferenceFromUrl(String url) {
		Uri uri = Uri.parse(url);
		String root = root().getPath() + "/";
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith(root)) throw new IllegalArgumentException("Not a storage URL: " + url);
		return getReference(path.substring(root.length()));
	}
}
