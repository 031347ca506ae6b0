// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In of Play services,
// not on Maven Central). The sign-in page is the host's part: the client's getSignInIntent() is an
// Intent with action ACTION_SIGN_IN (extra EXTRA_SERVER_CLIENT_ID: the requested ID token's client).
// Answer it with a result Intent carrying the ID token in the String extra EXTRA_ID_TOKEN, e.g. under
// Robolectric: shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK,
//     new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "some-token"));
// A result without a token (cancelled, or no data) gives a failed task.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID_TOKEN = "idToken";
    /** Status code of a sign-in that was cancelled or gave no account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (TextUtils.isEmpty(idToken)) {
            source.setException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        } else {
            source.setResult(new GoogleSignInAccount(idToken));
        }
        return source.getTask();
    }
}
