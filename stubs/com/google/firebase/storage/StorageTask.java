// Stand-in for Firebase Storage: a file copy done at once, exposed as a finished Task.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.function.LongFunction;

public abstract class StorageTask<S, T extends StorageTask<S, T>> extends Task<S> {
	final Task<S> task;
	private S snapshot;

	/**
	 * The copy runs on the calling thread inside the constructor, so the task has already finished
	 * before any listener is added. Firebase Storage tasks run in the background and report
	 * progress several times before they complete.
	 */
	StorageTask(File from, File to, LongFunction<S> snapshots) {
		TaskCompletionSource<S> source = new TaskCompletionSource<>();
		task = source.getTask();
		try {
			to.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			snapshot = snapshots.apply(to.length());
			source.setResult(snapshot);
		} catch (IOException e) {
			source.setException(e);
		}
	}

	// Each listener returns the concrete task, as the app chains them.
	@Override
	@SuppressWarnings("unchecked")
	public T addOnSuccessListener(OnSuccessListener<? super S> listener) {
		task.addOnSuccessListener(listener);
		return (T) this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T addOnFailureListener(OnFailureListener listener) {
		task.addOnFailureListener(listener);
		return (T) this;
	}

	// The copy is already done, so a progress listener hears the final snapshot once.
	@SuppressWarnings("unchecked")
	public T addOnProgressListener(OnProgressListener<? super S> listener) {
		if (snapshot != null) new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(snapshot));
		return (T) this;
	}

	@Override
	public Task<S> addOnSuccessListener(Executor executor, OnSuccessListener<? super S> listener) {
		task.addOnSuccessListener(executor, listener);
		return this;
	}

	@Override
	public Task<S> addOnSuccessListener(Activity activity, OnSuccessListener<? super S> listener) {
		task.addOnSuccessListener(activity, listener);
		return this;
	}

	@Override
	public Task<S> addOnFailureListener(Executor executor, OnFailureListener listener) {
		task.addOnFailureListener(executor, listener);
		return this;
	}

	@Override
	public Task<S> addOnFailureListener(Activity activity, OnFailureListener listener) {
		task.addOnFailureListener(activity, listener);
		return this;
	}

	@Override
	public Task<S> addOnCompleteListener(OnCompleteListener<S> listener) {
		task.addOnCompleteListener(listener);
		return this;
	}

	@Override
	public <R> Task<R> continueWithTask(Continuation<S, Task<R>> continuation) {
		return task.continueWithTask(continuation);
	}

	@Override
	public Exception getException() {
		return task.getException();
	}

	@Override
	public S getResult() {
		return task.getResult();
	}

	@Override
	public <X extends Throwable> S getResult(Class<X> type) throws X {
		return task.getResult(type);
	}

	@Override
	public boolean isCanceled() {
		return task.isCanceled();
	}

	@Override
	public boolean isComplete() {
		return task.isComplete();
	}

	@Override
	public boolean isSuccessful() {
		return task.isSuccessful();
	}

	public static class Snapshot {
		private final long bytes;

		Snapshot(long bytes) {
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
