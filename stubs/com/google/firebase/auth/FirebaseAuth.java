// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not on Maven Central): accounts
// live in memory for the process, by e-mail and password or by a Google/Facebook token. Tasks end
// at once; their listeners and the AuthStateListeners (on sign-in and sign-out) run on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwordsByEmail = new HashMap<>();
    private final Map<String, FirebaseUser> usersByToken = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Unlike Firebase, which also calls a listener once right after it is added, this stub calls
     * it only on later sign-ins and sign-outs.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return failed("The e-mail address is malformed.");
        }
        if (password.length() < 6) {
            return failed("The password must have at least 6 characters.");
        }
        if (usersByEmail.containsKey(key)) {
            return failed("The e-mail address is already used by another account.");
        }
        FirebaseUser user = new FirebaseUser(newUid());
        usersByEmail.put(key, user);
        passwordsByEmail.put(key, password);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        FirebaseUser user = usersByEmail.get(key);
        if (user == null) {
            return failed("There is no account with this e-mail address.");
        }
        if (!passwordsByEmail.get(key).equals(password)) {
            return failed("The password is wrong.");
        }
        return signIn(user);
    }

    /** The same provider token always gives the same user, made on its first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (TextUtils.isEmpty(credential.token)) {
            return failed("The " + credential.provider + " credential has no token.");
        }
        // Users are keyed by the token string, so a new token for the same provider account makes
        // a new user; Firebase checks the token and keys by the provider's account.
        String key = credential.provider + ":" + credential.token;
        FirebaseUser user = usersByToken.get(key);
        if (user == null) {
            user = new FirebaseUser(newUid());
            usersByToken.put(key, user);
        }
        return signIn(user);
    }

    public synchronized void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult());
        return source.getTask();
    }

    /**
     * Failures carry a plain Exception here, where Firebase gives FirebaseAuthException
     * subclasses, so checks on the exception type never match.
     */
    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : listeners) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
