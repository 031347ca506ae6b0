/*
 * Completes email registration for the user type, name and birth date that RegistrationActivity
 * passes in the starting Intent's extras. On a button press it creates a Firebase email/password
 * account. If creation succeeds, it writes a profile record under Users/<userType>/<uid> with the
 * same fields and dateOfBirth child as the social sign-up route, then opens MainActivity after one
 * second. initComponents must run before the button is used, because the click handler reads the
 * values it loads from the extras.
 */
package com.valrenia.youmus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivityEmail extends AppCompatActivity {

    private ProgressBar mProgressBar;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthStateListener;
    private String userType;
    private EditText mEmail, mPassword;
    private String name;
    private Button mRegister;
    /**
     * Defaults that initComponents replaces from the extras; getInt returns 0 for a missing key,
     * and the button check rejects 0.
     */
    private int myYear = 2011;
    private int myMonth = 2;
    private int myDay = 03;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_email);
        mAuth = FirebaseAuth.getInstance();
        initComponents();
        registerViaEmailButton();
        authStateListener();
    }

    private void registerViaEmailButton() {
        mRegister.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                final String email = mEmail.getText().toString();
                final String password = mPassword.getText().toString();
                // Email, password and name must be non-empty, the user type non-null, and every
                // date part non-zero; a date extra that was missing reads as 0 and fails here.
                if(email.equals("") == false && password.equals("") == false && name.equals("") == false && userType != null && myYear != 0 && myMonth != 0 && myDay != 0){
                    mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(RegistrationActivityEmail.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if(!task.isSuccessful()){
                                // The failure text is built from the task's exception message.
                                Toast.makeText(RegistrationActivityEmail.this, "Sign up error:" + task.getException().getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                // The uid of the new account keys the record path.
                                final String currentUserId = mAuth.getCurrentUser().getUid();
                                mProgressBar.setVisibility(View.VISIBLE);
                                mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

                                // userType from the extras selects the Musician or Listener
                                // branch.
                                DatabaseReference currentUserDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId);

                                // Fields shared by both types; Musician records also get counters,
                                // with slotsCount starting at 1 and the others at 0.
                                Map userInfo = new HashMap<>();
                                userInfo.put("name", name);
                                userInfo.put("profileImageUrl", "default");
                                userInfo.put("userType", userType);
                                userInfo.put("songUrl", "noSong");
                                userInfo.put("style", "Other");
                                userInfo.put("uncheckedMatches", false);
                                userInfo.put("unreadMessages", false);
                                userInfo.put("youms", 0);

                                if(userType.equals("Musician")){
                                    userInfo.put("userRating", 0);
                                    userInfo.put("userSwipesCount", 0);
                                    userInfo.put("userIndex", 0);
                                    userInfo.put("songsCount", 0);

                                    userInfo.put("slotsCount", 1);
                                    userInfo.put("boostsCount", 0);
                                }

                                // The birth date is nested under dateOfBirth, with the month
                                // already 1-based from the date picker.
                                DatabaseReference currentUserDbDate = currentUserDb.child("dateOfBirth");
                                Map userInfoDate = new HashMap<>();

                                userInfoDate.put("day",myDay);
                                userInfoDate.put("month",myMonth);
                                userInfoDate.put("year",myYear);

                                // updateChildren merges the given keys into each node; neither
                                // write is awaited before the delayed navigation.
                                currentUserDb.updateChildren(userInfo);
                                currentUserDbDate.updateChildren(userInfoDate);

                                final Intent intent = new Intent(RegistrationActivityEmail.this, MainActivity.class);
                                intent.putExtra("userType",userType);
                                final Handler handler = new Handler();
                                // After one second MainActivity opens with the user type, and
                                // finish removes this screen from the back stack.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 1000);
                            }
                        }
                    });
                }else{
                    Toast.makeText(RegistrationActivityEmail.this, "Sign up error: fill in all the fields!",
                            Toast.LENGTH_SHORT).show();

                }

            }
        });
    }

    private void authStateListener(){
        firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Reads the current user and changes no state; it is registered in onStart and
                // removed in onStop.
                FirebaseAuth.getInstance().getCurrentUser();
            }
        };
    }

    private void initComponents() {
        mProgressBar = findViewById(R.id.progressBar2);
        mRegister = findViewById(R.id.register);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);

        // getExtras is read without a null check, so this screen expects a Bundle with these keys,
        // such as the one RegistrationActivity builds.
        userType=getIntent().getExtras().getString("userType");
        name=getIntent().getExtras().getString("name");
        myYear=getIntent().getExtras().getInt("Year");
        myMonth=getIntent().getExtras().getInt("Month");
        myDay=getIntent().getExtras().getInt("Day");
        // Pan mode keeps the focused email or password field visible above the keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    protected void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(firebaseAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(firebaseAuthStateListener);
    }


}
