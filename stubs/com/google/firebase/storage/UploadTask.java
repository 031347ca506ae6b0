// Stand-in for com.google.firebase.storage.UploadTask (Firebase Storage): writes the bytes to the
// reference's path in the storage folder, reports progress once, then success (or failure).
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(final String path, final Callable<byte[]> content) {
        final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>(this);
        // The upload runs in a later message of the main Looper, so the caller's listeners are all
        // in place and progress comes before success.
        new Handler(Looper.getMainLooper()).post(() -> {
            TaskSnapshot snapshot;
            try {
                byte[] bytes = content.call();
                File file = new File(FirebaseStorage.root(), path);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), bytes);
                snapshot = new TaskSnapshot(Uri.parse(FirebaseStorage.serverUrl() + "/" + path), bytes.length);
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                listener.onProgress(snapshot);
            }
            source.setResult(snapshot);
        });
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Uploads here are never paused, so paused listeners are not called. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;
        private final long size;

        TaskSnapshot(Uri downloadUrl, long size) {
            this.downloadUrl = downloadUrl;
            this.size = size;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }

        public long getBytesTransferred() {
            return size;
        }

        public long getTotalByteCount() {
            return size;
        }
    }
}
