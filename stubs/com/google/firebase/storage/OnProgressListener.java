// Stand-in for com.google.firebase.storage.OnProgressListener (Firebase Storage).
package com.google.firebase.storage;

public interface OnProgressListener<TProgress> {
    void onProgress(TProgress snapshot);
}
