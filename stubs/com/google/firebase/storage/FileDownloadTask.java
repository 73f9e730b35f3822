// Stand-in for Firebase Storage: a download, i.e. a copy from the storage folder to a local file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
	FileDownloadTask(File from, File to) {
		super(from, to, TaskSnapshot::new);
	}

	@Override
	public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
		task.addOnSuccessListener(listener);
		return this;
	}

	@Override
	public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
		task.addOnFailureListener(listener);
		return this;
	}

	public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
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
