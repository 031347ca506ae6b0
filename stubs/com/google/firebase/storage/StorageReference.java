// Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage): a path in the
// storage folder of the FirebaseStorage stand-in, to which bytes or a Uri's content are uploaded.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    public UploadTask putBytes(final byte[] bytes) {
        return new UploadTask(path, () -> bytes);
    }

    /** Reads the Uri through the application's ContentResolver; an unreadable Uri fails the task. */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(path, () -> {
            try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        });
    }
}
