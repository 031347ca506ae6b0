/*
 * Collects a display name, a musician-or-listener choice and a birth date, then registers the user
 * by one of three routes: email, Google or Facebook. The email route hands those values to
 * RegistrationActivityEmail in a Bundle. The Google and Facebook routes sign in to Firebase with
 * the provider's credential and then call getUserTypeWhileLoginGoogle, which looks up the uid
 * under Users before writing a new profile record and opening MainActivity. Each button first runs
 * getInformationFromFields and proceeds only when the name, user type and date field are all
 * filled. The date comes from a DatePickerDialog whose callback keeps myYear, myMonth (1-based)
 * and myDay, which both the Bundle and the database write read.
 */
package com.valrenia.youmus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends AppCompatActivity{

    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarGoogle;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthStateListener;
    /**
     * Set only by getInformationFromFields, to "Musician" or "Listener"; it stays null until a
     * matching radio button is checked, and it keeps its last value after that.
     */
    private String userType;
    private EditText mEmail, mPassword, mName, mDateOfBirth;
    private RadioGroup mRadioGroup;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Kept as fields so the nested single-value listeners in getUserTypeWhileLoginGoogle can reach
     * the Musician and Listener branches for the signed-in uid.
     */
    private DatabaseReference userMusicianDb, userListenerDb;
    /**
     * Copy of the name field taken when a button is pressed; the database write reads this copy
     * after the asynchronous sign-in finishes, so later edits to the field are not picked up.
     */
    private String name;
    private CallbackManager mCallbackManager;
    private Button mRegister, mRegisterGoogle, mRegisterFacebook;
    /**
     * Request code that ties the Google sign-in result back to this activity in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private int DIALOG_DATE = 1;
    /**
     * Date preselected in the picker until the user chooses one; myMonth holds a 1-based month.
     */
    private int myYear = 2011;
    private int myMonth = 2;
    private int myDay = 03;
    private int index;

    /**
     * Order matters: initComponents must bind the views before the setup methods attach listeners
     * to them, and the Facebook callback manager must exist before its button can start a login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        mAuth = FirebaseAuth.getInstance();
        initComponents();
        initGoogleRegistration();
        initFacebookRegistration();
        registerFacebookButton();
        registerGoogleButton();
        registerViaEmailButton();
        authStateListener();
        dateOfBirthFieldListener();
    }

    private void registerViaEmailButton() {
        mRegister.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                getInformationFromFields();
                // All three must hold: a non-empty name, a resolved user type, and text in the
                // date field, which only the picker callback can fill because typing is disabled.
                if (name.equals("") == false && userType != null && mDateOfBirth.getText().toString().equals("") == false) {
                    final Intent intent = new Intent(RegistrationActivity.this, RegistrationActivityEmail.class);
                    // The birth date travels as three ints, with Month already 1-based;
                    // RegistrationActivityEmail reads the same keys.
                    Bundle b = new Bundle();
                    b.putString("userType",userType);
                    b.putString("name",name);
                    b.putInt("Year",myYear);
                    b.putInt("Month",myMonth);
                    b.putInt("Day",myDay);
                    intent.putExtras(b);
                    startActivity(intent);
                }else{
                    Toast.makeText(RegistrationActivity.this, R.string.signup_fields,
                            Toast.LENGTH_SHORT).show();
                }




            }
        });
    }

    private void registerGoogleButton() {
        mRegisterGoogle.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                // The spinner is shown before validation, so the failure branch has to hide it
                // again.
                mProgressBarGoogle.setVisibility(View.VISIBLE);
                getInformationFromFields();
                if (name.equals("") == false && userType != null && mDateOfBirth.getText().toString().equals("") == false) {
                    // Signing the Google client out first clears its cached account, so the
                    // sign-in intent asks for an account again.
                    mGoogleSignInClient.signOut();
                    signIn();
                }else
                {
                    mProgressBarGoogle.setVisibility(View.INVISIBLE);
                    Toast.makeText(RegistrationActivity.this, R.string.signup_fields,
                            Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    private void registerFacebookButton() {
        mRegisterFacebook.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                // The Facebook route reuses the Google progress bar; the Facebook callback's
                // onCancel and onError hide it.
                mProgressBarGoogle.setVisibility(View.VISIBLE);
                getInformationFromFields();
                if (name.equals("") == false && userType != null && mDateOfBirth.getText().toString().equals("") == false) {
                    // Logging out drops any cached Facebook session so the login flow runs again;
                    // its result returns through mCallbackManager in onActivityResult.
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(RegistrationActivity.this, Arrays.asList("email", "public_profile"));
                }else{
                    mProgressBarGoogle.setVisibility(View.INVISIBLE);
                    Toast.makeText(RegistrationActivity.this, R.string.signup_fields,
                            Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    @SuppressLint("ResourceType")
    private void getInformationFromFields() {
        // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById then finds
        // no view, so the label comparisons run only inside the check below.
        int selectId = mRadioGroup.getCheckedRadioButtonId();
        final RadioButton radioButton = findViewById(selectId);
        if(selectId != -1){
            // The type is matched by the checked button's English or Russian label, or by a
            // checked id of 1 (2 for Listener). A checked button that matches neither test leaves
            // the previous value, or null, in place.
            if(radioButton.getText().equals("I'm musician") || radioButton.getText().equals("Я музыкант") || (mRadioGroup.getCheckedRadioButtonId() == 1 ))
                userType = "Musician";
            if(radioButton.getText().equals("I'm listener") || radioButton.getText().equals("Я слушатель") || mRadioGroup.getCheckedRadioButtonId() == 2 )
                userType = "Listener";
        }
        // The name is read on every press, so it can be empty even when a user type was found.
        name = mName.getText().toString();
    }

    private void initFacebookRegistration() {
        // The SDK is initialized before the callback manager and LoginManager are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        // The callback is registered once here; success passes the access token to
        // handleFacebookAccessToken, while cancel and error only hide the progress bar.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                mProgressBarGoogle.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(FacebookException e) {
                mProgressBarGoogle.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void authStateListener() {
        // The listener reads the current user and changes no state; onStart adds it and onStop
        // removes it.
        firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseAuth.getInstance().getCurrentUser();
            }
        };
    }

    private void dateOfBirthFieldListener(){
        // With the key listener removed in initComponents, the field opens the picker on focus,
        // and its text changes only through the picker callback.
        mDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    onClickDateOfBirth(v);
            }
        });
    }

    private void initGoogleRegistration() {
        // Asks for an ID token for the web client id stored in resources, which
        // firebaseAuthWithGoogle turns into a Firebase credential, and for the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void initComponents() {
        mProgressBar = findViewById(R.id.progressBar2);
        mProgressBarGoogle = findViewById(R.id.progressBarGoogle);
        mRegister = findViewById(R.id.register);
        mRegisterGoogle = findViewById(R.id.register_google);
        mRegisterFacebook = findViewById(R.id.register_facebook);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mName = findViewById(R.id.name);
        mRadioGroup = findViewById(R.id.radioGroup);
        mDateOfBirth = findViewById(R.id.dateOfBirth);
        // A null key listener blocks keyboard input, so the date text comes only from myCallBack.
        mDateOfBirth.setKeyListener(null);
        // Pan mode shifts the window to keep the focused field visible when the keyboard opens,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }


    public void onClickDateOfBirth(View v) {
        // The Activity builds the managed dialog through onCreateDialog on the first call and
        // reuses it on later calls.
        showDialog(DIALOG_DATE);
    }

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myYear = year;
            // DatePicker months are 0-based, so index 0 is stored as 1 and index 11 as 12;
            // onCreateDialog subtracts 1 again when it presets the picker.
            myMonth = monthOfYear + 1;
            myDay = dayOfMonth;
            // The text reads day/month/year with no zero padding; the handlers check only that it
            // is non-empty.
            mDateOfBirth.setText(myDay + "/" + myMonth + "/" + myYear);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE) {
            // myMonth is 1-based but the dialog expects 0-based.
            DatePickerDialog d = new DatePickerDialog(this, myCallBack, myYear, myMonth - 1, myDay);
            // A maximum date of now keeps future birth dates out of the picker.
            d.getDatePicker().setMaxDate(new Date().getTime());
            return d;
        }

        // Any other dialog id goes to the default handling.
        return super.onCreateDialog(id);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The auth listener is attached only between onStart and onStop.
        mAuth.addAuthStateListener(firebaseAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(firebaseAuthStateListener);
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(signInIntent, RC_SIGN_IN);
     }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Only the Google request code is decoded here; a failed sign-in makes getResult throw
            // ApiException, which shows a toast and hides the spinner.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Toast.makeText(RegistrationActivity.this, R.string.google_failed_up,
                        Toast.LENGTH_SHORT).show();
                mProgressBarGoogle.setVisibility(View.INVISIBLE);
            }
        }
        // Every result, Google or not, also goes to the Facebook callback manager, and that is how
        // the Facebook login result reaches the callback registered in initFacebookRegistration.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Creates the user record unless an account already exists under either user type.
    private int getUserTypeWhileLoginGoogle(final String currentUserId) {
        // Three one-shot reads run in sequence: the Musician branch, then the Listener branch,
        // then the branch for the chosen userType. Each later read starts only from the previous
        // read's else path.
        userMusicianDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(currentUserId);
        userMusicianDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot musicianSnapshot) {
                // A record counts as existing only when it has a userType child; in that case the
                // Firebase session that sign-in just opened is signed out and nothing is written.
                if (musicianSnapshot.exists() && musicianSnapshot.child("userType").getValue() != null) {
                    Toast.makeText(RegistrationActivity.this, R.string.acc_is_created,Toast.LENGTH_SHORT).show();
                    mAuth.signOut();
                    mProgressBarGoogle.setVisibility(View.INVISIBLE);
                }else{
                    userListenerDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Listener").child(currentUserId);
                    userListenerDb.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot listenerSnapshot) {
                            // The same test runs on the Listener branch, so an account of either
                            // type stops the registration.
                            if (listenerSnapshot.exists() && listenerSnapshot.child("userType").getValue() != null) {
                                Toast.makeText(RegistrationActivity.this, R.string.acc_is_created,Toast.LENGTH_SHORT).show();
                                mAuth.signOut();
                                mProgressBarGoogle.setVisibility(View.INVISIBLE);
                            }else{
                                // The Google spinner is hidden before the third read; the white
                                // mProgressBar takes over if a record is written.
                                mProgressBarGoogle.setVisibility(View.INVISIBLE);


                                // An empty type takes the toast branch below instead of writing a
                                // record.
                                if (!userType.equals("")) {
                                    final DatabaseReference currentUserDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId);


                                    currentUserDb.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists() && dataSnapshot.child("name").getValue() != null && dataSnapshot.child("userType").getValue() != null) {
                                                Toast.makeText(RegistrationActivity.this, R.string.acc_is_created,Toast.LENGTH_SHORT).show();
                                                mAuth.signOut();
                                            }else{
                                                // The spinner is tinted white with a multiply colour
                                                // filter on its indeterminate drawable.
                                                mProgressBar.setVisibility(View.VISIBLE);
                                    mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

                                    // Fields shared by both user types; Musician records also get
                                    // counters, with slotsCount starting at 1 and the others at 0.
                                    Map userInfo = new HashMap<>();
                                    userInfo.put("name", name);
                                    userInfo.put("profileImageUrl", "default");
                                    userInfo.put("userType", userType);
                                    userInfo.put("songUrl", "noSong");
                                    userInfo.put("style", "Other");
                                    userInfo.put("uncheckedMatches", false);
                                    userInfo.put("unreadMessages", false);
                                    userInfo.put("youms", 0);
                                    if (userType.equals("Musician")) {
                                        userInfo.put("userRating", 0);
                                        userInfo.put("userSwipesCount", 0);
                                        userInfo.put("userIndex", 0);
                                        userInfo.put("songsCount", 0);
                                        userInfo.put("slotsCount", 1);
                                        userInfo.put("boostsCount", 0);
                                    }

                                    // The birth date is written as a nested dateOfBirth node
                                    // holding the 1-based month.
                                    DatabaseReference currentUserDbDate = currentUserDb.child("dateOfBirth");
                                    Map userInfoDate = new HashMap<>();
                                    userInfoDate.put("day", myDay);
                                    userInfoDate.put("month", myMonth);
                                    userInfoDate.put("year", myYear);

                                    // updateChildren merges the given keys into the node and keeps
                                    // any children not in the map; navigation does not wait for
                                    // either write to complete.
                                    currentUserDb.updateChildren(userInfo);
                                    currentUserDbDate.updateChildren(userInfoDate);


                                    final Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                                    intent.putExtra("userType", userType);
                                    // After a one-second delay MainActivity opens with the user
                                    // type, and finish takes this screen off the back stack.
                                    final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                    finish();
                                }
                            }, 1000);
                                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });

                }else {
                    // Shown when the resolved user type is an empty string.
                    Toast.makeText(RegistrationActivity.this, R.string.not_selected_user_type,Toast.LENGTH_LONG).show();
                }

                    }
                }@Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
                }
        }@Override
        public void onCancelled(@NonNull DatabaseError databaseError) {}
    });
        return index;
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // The Google ID token becomes a Firebase credential; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @SuppressLint("ResourceType")
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // The Firebase uid from the new session keys every lookup and the record path.
                    final String currentUserId = mAuth.getCurrentUser().getUid();
                    getUserTypeWhileLoginGoogle(currentUserId);
                } else {
                    Toast.makeText(RegistrationActivity.this, R.string.google_failed_up,
                            Toast.LENGTH_SHORT).show();
                    mProgressBarGoogle.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void handleFacebookAccessToken(AccessToken token) {
        // The Facebook access token becomes a Firebase credential, and after sign-in it goes
        // through the same lookup and record write as the Google route.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            final String currentUserId = mAuth.getCurrentUser().getUid();
                                getUserTypeWhileLoginGoogle(currentUserId);
                        } else {
                            Toast.makeText(RegistrationActivity.this, R.string.fb_failed_up,
                                    Toast.LENGTH_SHORT).show();
                            mProgressBarGoogle.setVisibility(View.INVISIBLE);

                        }
                    }
                });
    }
}
