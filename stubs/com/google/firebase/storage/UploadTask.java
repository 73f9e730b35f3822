// Stand-in for Firebase Storage: an upload, i.e. a copy of a local file into the storage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.io.File;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
	UploadTask(File from, File to) {
		super(from, to, TaskSnapshot::new);
	}

	@Override
	public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
		task.addOnSuccessListener(listener);
		return this;
	}

	@Override
	public UploadTask addOnFailureListener(OnFailureListener listener) {
		task.addOnFailureListener(listener);
		return this;
	}

	public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
		progress(listener);
		return this;
	}

	public static class TaskSnapshot {
		private final long bytes;

		TaskSnapshot(long bytes) {
			this.bytes = bytes;
		}

		public long getBytesTransferred() {
			return bytes;
		}

		public long getTotalByteCount() {
			return bytes;
		}
	}
}
