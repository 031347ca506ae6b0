// Stand-in for com.google.firebase.storage.OnPausedListener (Firebase Storage).
package com.google.firebase.storage;

public interface OnPausedListener<TProgress> {
    void onPaused(TProgress snapshot);
}
