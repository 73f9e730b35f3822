// Stand-in for Firebase Storage: an upload, i.e. a copy of a local file into the storage folder.
package com.google.firebase.storage;

import java.io.File;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot, UploadTask> {
	UploadTask(File from, File to) {
		super(from, to, TaskSnapshot::new);
	}

	public static class TaskSnapshot extends StorageTask.Snapshot {
		TaskSnapshot(long bytes) {
			super(bytes);
		}
	}
}
