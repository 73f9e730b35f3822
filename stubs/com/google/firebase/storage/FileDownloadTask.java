// Stand-in for Firebase Storage: a download, i.e. a copy from the storage folder to a local file.
package com.google.firebase.storage;

import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot, FileDownloadTask> {
	FileDownloadTask(File from, File to) {
		super(from, to, TaskSnapshot::new);
	}

	public static class TaskSnapshot extends StorageTask.Snapshot {
		TaskSnapshot(long bytes) {
			super(bytes);
		}
	}
}
