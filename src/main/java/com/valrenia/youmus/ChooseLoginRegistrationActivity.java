/*
 * Entry screen that routes on Firebase auth state: onCreate sends an already signed-in user
 * straight through goToMain before any layout is set, and otherwise binds the two fields and two
 * buttons. The login button rejects empty fields, then signs in asynchronously and moves on
 * through the same goToMain on success. The registration button opens RegistrationActivity and
 * leaves this screen on the back stack.
 */
package com.valrenia.youmus;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher: a signed-in user goes straight on to MainActivity; otherwise this screen logs in
 * with e-mail and password or leads to RegistrationActivity.
 */
public class ChooseLoginRegistrationActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private EditText mEmail, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // Checked before setContentView, so a signed-in user never sees the form; the return keeps
        // the view lookups from running on a screen with no layout.
        if (mAuth.getCurrentUser() != null) {
            goToMain();
            return;
        }
        setContentView(R.layout.activity_choose_login_registration);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        Button login = findViewById(R.id.login);
        Button registration = findViewById(R.id.registration);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmail.getText().toString();
                String password = mPassword.getText().toString();
                // Blank fields are rejected locally with a toast, so Firebase is only called with
                // two non-empty strings.
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(ChooseLoginRegistrationActivity.this, "Log in error: fill in all the fields!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener is registered with this activity, so the Tasks API drops it if the
                // activity stops before sign-in finishes.
                mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(ChooseLoginRegistrationActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            goToMain();
                        } else {
                            // The Firebase error text is appended straight after the colon.
                            Toast.makeText(ChooseLoginRegistrationActivity.this, "Log in error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChooseLoginRegistrationActivity.this, RegistrationActivity.class));
            }
        });
    }

    /**
     * finish removes this screen, so Back from MainActivity does not return to the login form.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
