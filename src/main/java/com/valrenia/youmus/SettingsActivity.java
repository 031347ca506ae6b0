/*
 * Lets a signed-in user view and edit their profile record in the Firebase Realtime Database at
 * Users/<userType>/<uid>, and upload a profile picture and up to three audio tracks to Firebase
 * Storage. onCreate resolves the user and wires views and listeners, then getUserInfo reads the
 * record once, fills the form and hides the loading spinner. Navigation waits for that spinner to
 * go and for a non-empty name, then saveUserInformation merges the form back. Request codes 1 to 4
 * tie each picker, permission prompt and result to the picture or a track slot. Youms, slots and
 * boost counters are cached fields, written back when spent.
 */
package com.valrenia.youmus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Messages.MessagesActivity;
import com.valrenia.youmus.Ratings.RatingsActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Weight on the swipe total (userSwipesCount plus boostsCount) in the userIndex that the three
     * boost handlers compute and save.
     */
    private static final double SWIPES_COEFFICIENT = 0.5;
    /**
     * Weight on userRating in the same userIndex sum; with both weights at 0.5 the index is the
     * plain average of the swipe total and the rating.
     */
    private static final double RATING_COEFFICIENT = 0.5;
    private EditText mNameField, mSongField, mSongField2, mSongField3, mAgeField, mStyleField, mSoundcloudID, mWebpage,
            mAboutMe;
    private Spinner spinner;
    private TextView mTrack, mTrack2, mTrack3, mYoums, mStatistics, mVersion, mStatLikes, mStatDislikes,
            mStatMutlikes, mTrackNameTextView, mUploadTextView, mTrackStykeTextView, mMutualLikesTextView,
            mSouncloudText, mWebpageText, mIndexPosition, mAboutMeHead, mPrice1, mPrice2, mPrice3,
            mPriceValue1, mPriceValue2, mPriceValue3, mDownloadsCount;
    private ImageButton mLikes,mMessages, mUploadSong, mUploadSong2, mUploadSong3;
    private View mView1, mView2, mView3, mView4, mView5, mView6, mView7, mView8, mView9, mView11, mView12, mView13,
            mView14, mView15, mBorderUp;
    private ScrollView mMainLayout;
    private SeekBar mSetPrice1, mSetPrice2, mSetPrice3;
    private ImageView mProfileImage, mLikesImage, mDislikeImage, mMatchImage, mSounCloudImage, mWebpageImage,
            mImageHideTrack1, mImageHideTrack2, mImageHideTrack3, mDownloadsImage, mSoundcloudImageInfo,
            mWebpageImageInfo;
    private LinearLayout mLayoutTrack1, mLayoutTrack2, mLayoutTrack3,mLayoutIndex,mLayoutIndexHead,
            mLayoutTrack1_Status,mLayoutTrack2_Status, mLayoutTrack3_Status, mBoostsLayout, mBoostsLayoutInfo,
            mLayoutStat,mLayoutDownloadPrice1, mLayoutDownloadPrice2, mLayoutDownloadPrice3, mButtonAddTrack2,
            mButtonAddTrack3, mHideTrack1, mHideTrack2, mHideTrack3, mLayoutDownload1, mLayoutDownload2,
            mLayoutDownload3,mButtonToProfile;
    /**
     * mProgressBar, mProgressBar_2 and mProgressBar_3 track uploads for track slots 1 to 3,
     * mProgressBar2 tracks the picture upload, and mProgressBarLoading marks the initial profile
     * load.
     */
    private ProgressBar mProgressBar,mProgressBar2, mProgressBarLoading,mProgressBar_2, mProgressBar_3;
    private Switch mSwitch1, mSwitch2, mSwitch3;
    /**
     * Points at Users/<userType>/<uid>. It is built in initComponents, so it only exists after
     * checkCurrentUserIdExisting has set userId. The initial read and every later write of the
     * profile go through this one reference.
     */
    private DatabaseReference mCustomerDb;
    private FirebaseAuth mAuth;
    private OnSwipeTouchListener onSwipeTouchListener;
    private String userId,name, song, song2, song3,track, track2, track3, profileImageUrl,style,
            aboutMe,age,soundcloudId,webpage;
    /**
     * Database branch name taken from the launching intent. The code compares it with "Listener"
     * and "Musician" to decide which widgets show and which keys are saved, and forwards it to
     * each activity it starts.
     */
    String userType;
    private String currentUserId;
    /**
     * Last picked picture and audio URIs. resultMp3Uri is shared by all three track slots; the
     * request code in onActivityResult decides which upload method reads it.
     */
    private Uri resultUri, resultMp3Uri;
    /**
     * Copies of stored counters filled by getUserInfo. youms, slotsCount, boostsCount and
     * songsCount are changed locally and then written back whole, so they are only as current as
     * the last load or local change. A key missing from the record leaves its field at 0.
     */
    private long indexPosition,songsCount,userRating,userSwipesCount,boostsCount,slotsCount,downloadsCount,youms,
            price1,price2,price3;
    /**
     * The isHidedTrack flags start true, so the first tap on a track header expands it. The
     * allowDownload flags mirror the switches and are what saveUserInformation writes.
     */
    private boolean isHidedTrack1 = true, isHidedTrack2 = true, isHidedTrack3 = true,
            allowDownload1, allowDownload2, allowDownload3;
    // Диалог
    int DIALOG_DATE = 1;
    /**
     * Date parts used to seed the picker and always written by saveUserInformation. getUserInfo
     * replaces them with the stored date, so these defaults are saved only for a record that has
     * no dateOfBirth node yet.
     */
    int myYear = 2011;
    int myMonth = 2;
    int myDay = 3;


    /**
     * Order matters here: the user id must exist before initComponents builds mCustomerDb, the
     * swipe listener must exist before initComponents attaches it to the scroll view, and the
     * views must be found before any later setup step touches them. setBackground in
     * settingsForListener needs API 16, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Requires the launching intent to carry a "userType" extra. The value forms part of the
        // database path and is forwarded to every activity started from here.
        userType = getIntent().getExtras().getString("userType");

        mAuth = FirebaseAuth.getInstance();

        checkCurrentUserIdExisting();
        // checkCurrentUserIdExisting calls finish() when nobody is signed in. Returning here keeps
        // the rest of setup from running with a null userId.
        if (isFinishing()) return;

        // Must run before initComponents, which attaches the listener created here to the main
        // scroll view.
        onSwipeListener();

        initComponents();

        settingsForListener();

        // Starts an asynchronous single read. The form is filled and the loading spinner hidden
        // later, in its callback.
        getUserInfo();

        // Registers the switch listeners that getUserInfo's setChecked calls reach once the stored
        // flags arrive.
        allowDownloadingTracks();

        priceSetting();

        songsUploading();

        profileImageUploading();
    }

    /**
     * Binds every view field, builds the database reference, and prepares the style spinner,
     * version label and date field. It also shows the loading spinner, which the navigation
     * methods and the left swipe treat as "profile not loaded yet" until getUserInfo hides it.
     */
    private void initComponents() {
        mMainLayout = findViewById(R.id.mainLayout);
        // onSwipeListener must already have run; otherwise a null listener is attached and swipes
        // do nothing.
        mMainLayout.setOnTouchListener(onSwipeTouchListener);
        mNameField = findViewById(R.id.name);
        mAboutMe = findViewById(R.id.aboutMe);
        mStyleField = findViewById(R.id.musicStyle);
        mSongField = findViewById(R.id.trackName);
        mSongField2 = findViewById(R.id.trackName2);
        mSongField3 = findViewById(R.id.trackName3);
        mProfileImage = findViewById(R.id.profileImage);
        mAgeField = findViewById(R.id.dateOfBirth);
        mUploadSong = findViewById(R.id.upload);
        mUploadSong2 = findViewById(R.id.upload2);
        mUploadSong3 = findViewById(R.id.upload3);
        mTrack = findViewById(R.id.track);
        mTrack2 = findViewById(R.id.track2);
        mTrack3 = findViewById(R.id.track3);
        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar2 = findViewById(R.id.progressBar2);
        mProgressBar_2 = findViewById(R.id.progressBar_2);
        mProgressBar_3 = findViewById(R.id.progressBar_3);
        mYoums = findViewById(R.id.youmsquantity);
        mMutualLikesTextView = findViewById(R.id.mutuallikestextview);
        mAboutMeHead = findViewById(R.id.aboutMe_head);
        mView1 = findViewById(R.id.view1);
        mView2 = findViewById(R.id.view2);
        mView3 = findViewById(R.id.view3);
        mView4 = findViewById(R.id.view4);
        mView5 = findViewById(R.id.view5);
        mView6 = findViewById(R.id.view6);
        mView7 = findViewById(R.id.view7);
        mView8 = findViewById(R.id.view8);
        mView9 = findViewById(R.id.view9);
        mView11 = findViewById(R.id.view11);
        mView12 = findViewById(R.id.view12);
        mView13 = findViewById(R.id.view13);
        mView14 = findViewById(R.id.view14);
        mView15 = findViewById(R.id.view15);
        mSwitch1 = findViewById(R.id.enabledownload1);
        mSwitch2 = findViewById(R.id.enabledownload2);
        mSwitch3 = findViewById(R.id.enabledownload3);
        mLayoutTrack1 = findViewById(R.id.track1layout);
        mLayoutTrack1_Status = findViewById(R.id.track1layout_status);
        mLayoutTrack2 = findViewById(R.id.track2layout);
        mLayoutTrack2_Status = findViewById(R.id.track2layout_status);
        mLayoutTrack3 = findViewById(R.id.track3layout);
        mLayoutTrack3_Status = findViewById(R.id.track3layout_status);
        mLayoutDownload1 = findViewById(R.id.layoutDownload1);
        mLayoutDownload2 = findViewById(R.id.layoutDownload2);
        mLayoutDownload3 = findViewById(R.id.layoutDownload3);
        mLayoutDownloadPrice1 = findViewById(R.id.layoutDownloadPrice1);
        mLayoutDownloadPrice2 = findViewById(R.id.layoutDownloadPrice2);
        mLayoutDownloadPrice3 = findViewById(R.id.layoutDownloadPrice3);
        mHideTrack1 = findViewById(R.id.hideTrack1);
        mHideTrack2 = findViewById(R.id.hideTrack2);
        mHideTrack3 = findViewById(R.id.hideTrack3);
        mLayoutIndex = findViewById(R.id.layoutindex);
        mLayoutIndexHead = findViewById(R.id.layoutindex_head);
        mImageHideTrack1 = findViewById(R.id.imageHideTrack1);
        mImageHideTrack2 = findViewById(R.id.imageHideTrack2);
        mImageHideTrack3 = findViewById(R.id.imageHideTrack3);
        mButtonToProfile = findViewById(R.id.buttonToProfile);
        mBoostsLayout = findViewById(R.id.boostsLayout);
        mBoostsLayoutInfo = findViewById(R.id.boostsLayoutInfo);
        mButtonAddTrack2 = findViewById(R.id.button);
        mButtonAddTrack3 = findViewById(R.id.button2);
        mUploadTextView = findViewById(R.id.uploadtextview);
        mTrackNameTextView = findViewById(R.id.tracknametextview);
        mTrackStykeTextView = findViewById(R.id.trackstyletextview);
        mLikes = findViewById(R.id.likes);
        mMessages = findViewById(R.id.messages);
        mStatLikes = findViewById(R.id.statlikes);
        mStatDislikes = findViewById(R.id.statdislikes);
        mStatMutlikes = findViewById(R.id.statmutlikes);
        mStatistics = findViewById(R.id.statistics);
        mLikesImage = findViewById(R.id.likesimage);
        mDislikeImage = findViewById(R.id.dislikesimage);
        mMatchImage = findViewById(R.id.mutlikesimage);
        mLayoutStat = findViewById(R.id.layoutstat);
        mSoundcloudID = findViewById(R.id.soundcloudId);
        mSounCloudImage = findViewById(R.id.soundcloudImage);
        mSouncloudText = findViewById(R.id.textsoundcloud);
        mWebpage = findViewById(R.id.webpage);
        mWebpageImage = findViewById(R.id.webpageImage);
        mWebpageText = findViewById(R.id.textwebpage);
        mSetPrice1 = findViewById(R.id.setPrice1);
        mPrice1 = findViewById(R.id.price1);
        mSetPrice2 = findViewById(R.id.setPrice2);
        mPrice2 = findViewById(R.id.price2);
        mSetPrice3 = findViewById(R.id.setPrice3);
        mPrice3 = findViewById(R.id.price3);
        mDownloadsCount = findViewById(R.id.downloadscount);
        mPriceValue1 = findViewById(R.id.price1value);
        mPriceValue2 = findViewById(R.id.price2value);
        mPriceValue3 = findViewById(R.id.price3value);
        mDownloadsImage = findViewById(R.id.downloadsimage);
        mSoundcloudImageInfo = findViewById(R.id.soundcloud_info);
        mWebpageImageInfo = findViewById(R.id.webpage_info);
        mIndexPosition = findViewById(R.id.indexposition);
        mProgressBarLoading = findViewById(R.id.progressBarLoading);
        mProgressBarLoading.setVisibility(View.VISIBLE);
        // Tints the spinner's indeterminate drawable white by multiplying its colors.
        mProgressBarLoading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // Uses the userId set in checkCurrentUserIdExisting. The same reference serves the initial
        // read and every later updateChildren call.
        mCustomerDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(userId);
        mBorderUp = findViewById(R.id.borderMenu);
        // Below API 21 the border view under the menu is made visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            mBorderUp.setVisibility(View.VISIBLE);
        }
        mVersion = findViewById(R.id.version);
        // Shows the installed versionName after a label taken from resources. If the package
        // lookup fails, only a stack trace is printed and the label keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String version1 = getResources().getString(R.string.version);
            mVersion.setText(version1 + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        spinner = findViewById(R.id.styleSpinner);
        // Items come from the styleList array. getUserInfo selects the stored style by matching
        // its text against these items, and saveUserInformation saves the text of the selected
        // item.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.styleList, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // With no key listener the field cannot be typed into, so the date can only be set through
        // the picker dialog.
        mAgeField.setKeyListener(null);
        // Opens the date dialog only when the field gains focus. Losing focus, or tapping a field
        // that already has focus, does not reopen it.
        mAgeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    onClickDateOfBirth(view);
                }
            }
        });
    }

    /**
     * Builds the touch listener for the scroll view. A left swipe acts like goToLikes: it needs a
     * non-empty name and a finished load, saves the form, opens the likes screen with a slide
     * transition and closes this one. In any other state it ignores the swipe.
     */
    private void onSwipeListener() {
        onSwipeTouchListener = new OnSwipeTouchListener(this)
        {
            public void onSwipeLeft(){
                if (!mNameField.getText().toString().equals("") && mProgressBarLoading.getVisibility() == View.GONE){
                    saveUserInformation();
                    Intent intent = new Intent(SettingsActivity.this,LikesActivity.class);
                    intent.putExtra("userType", userType);
                    startActivity(intent);
                    // Called right after startActivity so the slide animations replace the default
                    // transition for this switch.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }else{
                    return;
                }
            }
        };
    }

    /**
     * Sets userId from the current Firebase user. With no user it signs out, sends the user to the
     * login/registration screen with CLEAR_TOP and finishes; onCreate detects this through
     * isFinishing().
     */
    private void checkCurrentUserIdExisting() {
        if (mAuth.getCurrentUser() != null) {
            userId = mAuth.getCurrentUser().getUid();
        }else{
            try {
                // Any exception from signOut is swallowed, so the toast and redirect still happen.
                mAuth.signOut();
            } catch (Exception ignored) {
            }
            Toast.makeText(SettingsActivity.this, "You are not logged in!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(SettingsActivity.this, ChooseLoginRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
    }

    /**
     * Tapping the picture starts the pick flow with request code 1. On API 23 and up without read
     * permission it asks first; a grant arrives in onRequestPermissionsResult, which relaunches
     * the picker with the same code. The chosen image is handled in onActivityResult.
     */
    private void profileImageUploading() {
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    // Below API 19 the generic GET_CONTENT picker is used. From API 19 on,
                    // OPEN_DOCUMENT is used, limited to openable items.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                    }
                }
            }
        });
    }
    /**
     * Maps the three upload buttons to request codes 2, 3 and 4. onActivityResult and
     * onRequestPermissionsResult use the same numbers to send the picked file to uploadMP3,
     * uploadMP3_2 or uploadMP3_3.
     */
    private void songsUploading() {
        mUploadSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the tap animation before starting the pick; the upload itself only begins
                // once a file comes back.
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.imageanim));
                uploadSong(2);

            }
        });
        mUploadSong2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.imageanim));
                uploadSong(3);
            }
        });
        mUploadSong3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.imageanim));
                uploadSong(4);
            }
        });
    }

    /**
     * Each seek bar keeps its number label and unit word in step with its progress. The callback
     * also runs when getUserInfo sets a stored price and the progress actually changes, so the
     * labels match after loading too.
     */
    private void priceSetting() {
        mSetPrice1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Reads the progress from the bar field, not the i argument; here both hold the
                // same value.
                mPrice1.setText(Integer.toString(mSetPrice1.getProgress()));
                setPriceValue(mPriceValue1,mSetPrice1);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mSetPrice2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mPrice2.setText(Integer.toString(mSetPrice2.getProgress()));
                setPriceValue(mPriceValue2,mSetPrice2);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mSetPrice3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mPrice3.setText(Integer.toString(mSetPrice3.getProgress()));
                setPriceValue(mPriceValue3,mSetPrice3);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The switches are the only writers of the allowDownload flags that saveUserInformation saves.
     * Turning one on shows that track's price row, and turning it off hides it. getUserInfo's
     * setChecked calls reach these listeners too whenever they change the state.
     */
    private void allowDownloadingTracks() {
        mSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allowDownload1 = true;
                    mLayoutDownloadPrice1.setVisibility(View.VISIBLE);
                } else {
                    allowDownload1 = false;
                    mLayoutDownloadPrice1.setVisibility(View.GONE);
                }
            }
        });
        mSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allowDownload2 = true;
                    mLayoutDownloadPrice2.setVisibility(View.VISIBLE);
                } else {
                    allowDownload2 = false;
                    mLayoutDownloadPrice2.setVisibility(View.GONE);
                }
            }
        });
        mSwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allowDownload3 = true;
                    mLayoutDownloadPrice3.setVisibility(View.VISIBLE);
                } else {
                    allowDownload3= false;
                    mLayoutDownloadPrice3.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts an audio pick for request code 2, 3 or 4. The same code doubles as the permission
     * request code, so after a grant onRequestPermissionsResult knows which slot to reopen the
     * picker for.
     */
    private void uploadSong(int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SettingsActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, i);
        } else {
            // Same API split as the picture picker: GET_CONTENT below API 19, OPEN_DOCUMENT with
            // openable items from 19 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Track"), i);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                startActivityForResult(Intent.createChooser(intent, "Select Track"), i);
            }
        }
    }

    /**
     * Picks the unit word for the bar's count from three string resources by range. 1 and 21 take
     * youm; 2 to 4 and 22 to 24 take youm2_4; 0, 5 to 20 and 25 or more take youms. For example, 3
     * gives youm2_4, 21 gives youm and 30 gives youms.
     */
    private void setPriceValue(TextView textView,SeekBar seekBar) {
        if (seekBar.getProgress() == 0) {
            textView.setText(R.string.youms);
        } else if (seekBar.getProgress() == 1) {
            textView.setText(R.string.youm);
        } else if (seekBar.getProgress() >= 2 && seekBar.getProgress() < 5) {
            textView.setText(R.string.youm2_4);
        } else if (seekBar.getProgress() >= 5 && seekBar.getProgress() < 21) {
            textView.setText(R.string.youms);
        } else if (seekBar.getProgress() == 21) {
            textView.setText(R.string.youm);
        } else if (seekBar.getProgress() > 21 && seekBar.getProgress() < 25) {
            textView.setText(R.string.youm2_4);
        } else if (seekBar.getProgress() >= 25) {
            textView.setText(R.string.youms);
        }
    }

    /**
     * For the "Listener" type, hides every musician-only control: track names and uploads, style,
     * statistics, SoundCloud and web page fields, boosts, download options, slot buttons, about
     * text and the index block. Other types keep the layout as inflated. It must run after
     * initComponents because it only toggles views found there.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void settingsForListener() {
        if (userType.equals("Listener")){ // на случай, если юзер является слушателем
            mUploadTextView.setVisibility(View.GONE);
            mTrackNameTextView.setVisibility(View.GONE);
            mTrackStykeTextView.setVisibility(View.GONE);
            mTrack.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mUploadSong.setVisibility(View.GONE);
            mSongField.setVisibility(View.GONE);
            mStyleField.setVisibility(View.GONE);
            mStatistics.setVisibility(View.GONE);
            mLikesImage.setVisibility(View.GONE);
            mDislikeImage.setVisibility(View.GONE);
            mMatchImage.setVisibility(View.GONE);
            mStatLikes.setVisibility(View.GONE);
            mStatDislikes.setVisibility(View.GONE);
            mStatMutlikes.setVisibility(View.GONE);
            mLayoutStat.setVisibility(View.GONE);
            mSoundcloudID.setVisibility(View.GONE);
            mSounCloudImage.setVisibility(View.GONE);
            mSouncloudText.setVisibility(View.GONE);
            // The remaining divider gets the line drawable; setBackground is the API 16 call that
            // the JELLY_BEAN annotations cover.
            mView2.setBackground(getResources().getDrawable(R.drawable.line));
            mView3.setVisibility(View.GONE);
            mView4.setVisibility(View.GONE);
            mView5.setVisibility(View.GONE);
            mView6.setVisibility(View.GONE);
            mView7.setVisibility(View.GONE);
            mView9.setVisibility(View.GONE);
            mView11.setVisibility(View.GONE);
            mView13.setVisibility(View.GONE);
            mButtonToProfile.setVisibility(View.GONE);
            mLayoutDownload1.setVisibility(View.GONE);
            mBoostsLayoutInfo.setVisibility(View.GONE);
            mBoostsLayout.setVisibility(View.GONE);
            mButtonAddTrack2.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            mMutualLikesTextView.setVisibility(View.GONE);
            mDownloadsCount.setVisibility(View.GONE);
            mDownloadsImage.setVisibility(View.GONE);
            mSoundcloudImageInfo.setVisibility(View.GONE);
            mHideTrack1.setVisibility(View.GONE);
            mAboutMe.setVisibility(View.GONE);
            mAboutMeHead.setVisibility(View.GONE);
            mView12.setVisibility(View.GONE);
            mView14.setVisibility(View.GONE);
            mWebpage.setVisibility(View.GONE);
            mWebpageImage.setVisibility(View.GONE);
            mWebpageText.setVisibility(View.GONE);
            mWebpageImageInfo.setVisibility(View.GONE);
            mView15.setVisibility(View.GONE);
            mLayoutIndexHead.setVisibility(View.GONE);
            mLayoutIndex.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the whole record once and fills the form. Statistics come from child counts under
     * connections, and scalar fields from the value map, each applied only when present. The
     * spinner hides only when the record exists and has a name. An empty record, a missing name or
     * a cancelled read shows an error and returns to the main screen, so navigation never saves a
     * form that did not load.
     */
    private void getUserInfo() {
        mCustomerDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A record with no children is treated like a missing one.
                if(dataSnapshot.exists() && dataSnapshot.getChildrenCount()>0){
                    //================================ загрузка статистики ==================================================

                    if(!(dataSnapshot.child("connections").getValue() == null)){
                        if(!(dataSnapshot.child("connections").child("yeps").getValue() == null)){
                            mStatLikes.setText("" + dataSnapshot.child("connections").child("yeps").getChildrenCount());
                        }else{
                            mStatLikes.setText("0");
                        }

                        if(!(dataSnapshot.child("connections").child("nope").getValue() == null)){
                            mStatDislikes.setText("" + dataSnapshot.child("connections").child("nope").getChildrenCount());
                        }else{
                            mStatDislikes.setText("0");
                        }

                        if(!(dataSnapshot.child("connections").child("matches").getValue() == null)){
                            mStatMutlikes.setText("" + dataSnapshot.child("connections").child("matches").getChildrenCount());
                        }else{
                            mStatMutlikes.setText("0");
                        }
                    }else{
                        mStatLikes.setText("0");
                        mStatDislikes.setText("0");
                        mStatMutlikes.setText("0");
                    }
                    // The snapshot's value is the record's child map. Nested nodes such as
                    // dateOfBirth appear as maps inside it.
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                    // A record without a name counts as incomplete, and every other field is read
                    // only inside this branch.
                    if (map.get("name") != null) {
                        name = map.get("name").toString();
                        mNameField.setText(name);

                        // ABOUT ME
                        if (map.get("aboutMe") != null){
                            aboutMe = map.get("aboutMe").toString();
                            mAboutMe.setText(aboutMe);
                        }
                        // Music style
                        if (map.get("style") != null) {
                            style = map.get("style").toString();
                            // Resets to the first item, then the loop selects any item whose text
                            // equals the stored style. If none matches, the first item stays
                            // selected, and that item is what saveUserInformation writes back.
                            spinner.setSelection(0);
                            for (int i = 0; i < spinner.getCount(); i++) {
                                if (style.equals(spinner.getItemAtPosition(i).toString())){
                                    spinner.setSelection(i);
                                }
                            }
                            mStyleField.setText(style);

                        }
                        // Track #1
                        if (map.get("songName") != null) {
                            song = map.get("songName").toString();
                            mSongField.setText(song);
                        }
                        // Track #2
                        if (map.get("songName2") != null) {
                            song2 = map.get("songName2").toString();
                            mSongField2.setText(song2);
                        }
                        // Track #3
                        if (map.get("songName3") != null) {
                            song3 = map.get("songName3").toString();
                            mSongField3.setText(song3);
                        }
                        // Track #1 (Allow/Deny download)
                        if (map.get("allowDownloadSong1") != null) {
                            // setChecked fires the switch listener when the state changes; it
                            // copies the value into allowDownload1 and shows the price row. Both
                            // branches below then hide the row anyway, leaving hideTrack1Settings
                            // to show it when the track is expanded. An absent key turns the
                            // switch off.
                            mSwitch1.setChecked((Boolean) map.get("allowDownloadSong1"));
                            if ((Boolean)map.get("allowDownloadSong1")) {
                                mLayoutDownloadPrice1.setVisibility(View.GONE);
                            }else{
                                mLayoutDownloadPrice1.setVisibility(View.GONE);
                            }
                        }else{
                            mSwitch1.setChecked(false);
                            mLayoutDownloadPrice1.setVisibility(View.GONE);
                        }
                        // Track #1 (Price)
                        if (map.get("songPrice1") != null) {
                            // Stored whole numbers arrive as Long and are narrowed to int for the
                            // bar. The bar's change callback also updates the labels, and the
                            // explicit calls cover the case where the progress did not change.
                            long price1 = (long)map.get("songPrice1");
                            mPrice1.setText(Long.toString(price1));
                            mSetPrice1.setProgress((int)price1);
                            setPriceValue(mPriceValue1, mSetPrice1);
                        }else{
                            // A missing price falls back to 0, which also resets the labels.
                            int price1 = 0;
                            mPrice1.setText(Integer.toString(price1));
                            mSetPrice1.setProgress(price1);
                            setPriceValue(mPriceValue1, mSetPrice1);
                        }
                        // Track #2 (Allow/Deny download)
                        if (map.get("allowDownloadSong2") != null) {
                            // Same flow as track 1: the listener copies the flag into
                            // allowDownload2, and the price row ends hidden either way.
                            mSwitch2.setChecked((Boolean) map.get("allowDownloadSong2"));
                            if ((Boolean) map.get("allowDownloadSong2")) {
                                mLayoutDownloadPrice2.setVisibility(View.GONE);
                            } else {
                                mLayoutDownloadPrice2.setVisibility(View.GONE);
                            }
                        } else {
                            mSwitch2.setChecked(false);
                            mLayoutDownloadPrice2.setVisibility(View.GONE);
                        }
                        // Track #2 (Price)
                        if (map.get("songPrice2") != null) {
                            long price2 = (long) map.get("songPrice2");
                            mPrice2.setText(Long.toString(price2));
                            mSetPrice2.setProgress((int)price2);
                            setPriceValue(mPriceValue2, mSetPrice2);
                        }else{
                            int price2 = 0;
                            mPrice2.setText(Integer.toString(price2));
                            mSetPrice2.setProgress(price2);
                            setPriceValue(mPriceValue2, mSetPrice2);
                        }
                        // Track #3 (Allow/Deny download)
                        if (map.get("allowDownloadSong3") != null) {
                            // Same flow for track 3, feeding allowDownload3.
                            mSwitch3.setChecked((Boolean) map.get("allowDownloadSong3"));
                            if ((Boolean) map.get("allowDownloadSong3")) {
                                mLayoutDownloadPrice3.setVisibility(View.GONE);
                            } else {
                                mLayoutDownloadPrice3.setVisibility(View.GONE);
                            }
                        } else {
                            mSwitch3.setChecked(false);
                            mLayoutDownloadPrice3.setVisibility(View.GONE);
                        }
                        // Track #3 (Price)
                        if (map.get("songPrice3") != null) {
                            long price3 = (long) map.get("songPrice3");
                            mPrice3.setText(Long.toString(price3));
                            mSetPrice3.setProgress((int)price3);
                            setPriceValue(mPriceValue3, mSetPrice3);
                        }else{
                            int price3 = 0;
                            mPrice3.setText(Integer.toString(price3));
                            mSetPrice3.setProgress(price3);
                            setPriceValue(mPriceValue3, mSetPrice3);
                        }
                        // Songs Count
                        if (map.get("songsCount") != null) {
                            // Only cached. The upload callbacks use it to decide whether to raise
                            // the count, and viewMyProfile refuses to open while it is 0.
                            songsCount = (long)map.get("songsCount");
                        }
                        // Index Position
                        if (map.get("indexPosition") != null) {
                            // Shown as loaded; nothing in this screen changes it.
                            indexPosition = (long)map.get("indexPosition");
                            mIndexPosition.setText(Long.toString(indexPosition));
                        }
                        // User Rating
                        if (map.get("userRating") != null) {
                            // userRating and userSwipesCount are only inputs to the userIndex
                            // formula in the boost handlers.
                            userRating = (long)map.get("userRating");
                        }
                        // User Swipes Count
                        if (map.get("userSwipesCount") != null) {
                            userSwipesCount = (long)map.get("userSwipesCount");
                        }
                        // Boosts Count
                        if (map.get("boostsCount") != null) {
                            // Boost handlers lower this cached value and write it back, so it must
                            // be loaded before a boost is bought.
                            boostsCount = (long)map.get("boostsCount");
                        }
                        // Downloads Count
                        if (map.get("downloadsCount") != null) {
                            // A missing count shows as 0.
                            downloadsCount = (long)map.get("downloadsCount");
                        }else{
                            downloadsCount = 0;
                        }
                        mDownloadsCount.setText(Long.toString(downloadsCount));
                        // Slots Count
                        if (map.get("slotsCount") != null) {
                            // A value of 2 means slot 2 is unlocked: the track 2 header and the
                            // slot 3 buy button appear. A value of 3 means all slots are unlocked
                            // and both buy buttons hide. Any other value, including 1, leaves the
                            // layout as inflated.
                            slotsCount = (long)map.get("slotsCount");
                            if (slotsCount == 2){
                                mButtonAddTrack3.setVisibility(View.VISIBLE);
                                mButtonAddTrack2.setVisibility(View.GONE);
                                mHideTrack2.setVisibility(View.VISIBLE);
                                mView9.setVisibility(View.VISIBLE);
                            }
                            if (slotsCount == 3){
                                 mButtonAddTrack2.setVisibility(View.GONE);
                                 mButtonAddTrack3.setVisibility(View.GONE);
                                 mView9.setVisibility(View.VISIBLE);
                                 mHideTrack2.setVisibility(View.VISIBLE);
                                 mHideTrack3.setVisibility(View.VISIBLE);
                            }
                        }
                        // Youms
                        if (map.get("youms") != null) {
                            // The balance is cached here; the slot and boost handlers check and
                            // deduct from this copy.
                            youms = (long)map.get("youms");
                            mYoums.setText(youms + "");
                        }
                        // SoundcloudId
                        if (map.get("soundcloudId") != null) {
                            soundcloudId = map.get("soundcloudId").toString();
                            mSoundcloudID.setText(soundcloudId);
                        }
                        //Webpage
                        if (map.get("webpage") != null) {
                            webpage = map.get("webpage").toString();
                            mWebpage.setText(webpage);
                        }
                        // Upload Status #1
                        if (map.get("uploadStatus") != null) {
                            // The stored status is the text that was on screen at the last save,
                            // so it is matched against the failure and success texts in both
                            // languages written to it. Failure turns red, success takes the accent
                            // color, and anything else is grey.
                            track = map.get("uploadStatus").toString();
                            mTrack.setText(track);
                            if (track.equals("Ошибка загрузки!") || track.equals("Uploading failed!")){
                                mTrack.setTextColor(Color.RED);
                            }else if (track.equals("Трек загружен!") || track.equals("Track uploaded!")){
                                mTrack.setTextColor(Color.parseColor("#ffda44"));
                            }else{
                                mTrack.setTextColor(Color.parseColor("#6e6e6e"));
                            }
                        }
                        // Upload Status #2
                        if (map.get("uploadStatus2") != null) {
                            track2 = map.get("uploadStatus2").toString();
                            mTrack2.setText(track2);
                            if (track2.equals("Ошибка загрузки!") || track2.equals("Uploading failed!")){
                                mTrack2.setTextColor(Color.RED);
                            }else if (track2.equals("Трек загружен!") || track2.equals("Track uploaded!")){
                                mTrack2.setTextColor(Color.parseColor("#ffda44"));
                            }else{
                                mTrack2.setTextColor(Color.parseColor("#6e6e6e"));
                            }
                        }
                        // Upload Status #3
                        if (map.get("uploadStatus3") != null) {
                            track3 = map.get("uploadStatus3").toString();
                            mTrack3.setText(track3);
                            if (track3.equals("Ошибка загрузки!") || track3.equals("Uploading failed!")){
                                mTrack3.setTextColor(Color.RED);
                            }else if (track3.equals("Трек загружен!") || track3.equals("Track uploaded!")){
                                mTrack3.setTextColor(Color.parseColor("#ffda44"));
                            }else{
                                mTrack3.setTextColor(Color.parseColor("#6e6e6e"));
                            }
                        }
                        // Profile Image
                        if (map.get("profileImageUrl") != null) {
                            profileImageUrl = map.get("profileImageUrl").toString();
                            // The literal "default" marks a record without an uploaded picture and
                            // shows the add-avatar drawable. Any other value is handed to Glide as
                            // an image address. An IllegalArgumentException from Glide becomes a
                            // toast instead of a crash.
                            switch (profileImageUrl) {
                                case "default":
                                    try {
                                        Glide.with(getApplicationContext()).load(R.drawable.av_add3).into(mProfileImage);
                                    } catch (IllegalArgumentException ex) {
                                        Toast.makeText(SettingsActivity.this, "Error: image is not loaded", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                default:
                                    try {
                                        Glide.with(getApplicationContext()).load(profileImageUrl).into(mProfileImage);
                                    } catch (IllegalArgumentException ex) {
                                        Toast.makeText(SettingsActivity.this, "Error: image is not loaded", Toast.LENGTH_LONG).show();

                                    }
                                    break;
                            }
                        }
                        // Date of Birth
                        Map<String, Object> mapData = (Map<String, Object>) dataSnapshot.child("dateOfBirth").getValue();
                        if (mapData != null) {
                            myYear = Integer.parseInt(mapData.get("year").toString());
                            myMonth = Integer.parseInt(mapData.get("month").toString());
                            myDay = Integer.parseInt(mapData.get("day").toString());
                            age = myDay + "/" + myMonth + "/" + myYear;
                            mAgeField.setText(age);
                        }

                        // least message icon
                        if (dataSnapshot.child("unreadMessages").getValue() != null){
                            if ((Boolean)dataSnapshot.child("unreadMessages").getValue()){
                                mMessages.setImageResource(R.drawable.chatbubbleswithellipsis_unread);
                            }
                        }

                        // least like icon
                        if (dataSnapshot.child("uncheckedMatches").getValue() != null){
                            if ((Boolean)dataSnapshot.child("uncheckedMatches").getValue()){
                                mLikes.setImageResource(R.drawable.likeblackheartbutton_uncheck);
                            }
                        }

                        // Hiding the spinner is what unlocks goToMain, goToLikes, goToMessages,
                        // goToRatings, logoutUser and the left swipe.
                        mProgressBarLoading.setVisibility(View.GONE);
                    }else{
                        Toast.makeText(SettingsActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        intent.putExtra("userType", userType);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    Toast.makeText(SettingsActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    intent.putExtra("userType", userType);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(SettingsActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                intent.putExtra("userType", userType);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * Back closes the screen without saving, unlike the navigation methods, which call
     * saveUserInformation first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    // Date of birth
    public void onClickDateOfBirth(View view){
        showDialog(DIALOG_DATE);
    }

    /**
     * Builds the date picker seeded with the current date parts. Any other id falls through to the
     * default handling.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE){
            // myMonth is stored 1-based, the picker expects 0-based months
            DatePickerDialog dpd = new DatePickerDialog(this, myCallBack, myYear, myMonth - 1, myDay);
            // Caps the picker at the current time, so a birth date in the future cannot be picked.
            dpd.getDatePicker().setMaxDate(new Date().getTime());
            return dpd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Stores the picked date with the month turned back to 1-based and shows it as day/month/year;
     * for example, picker month 0 is stored as 1. Nothing reaches the database until
     * saveUserInformation runs.
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int month,
                              int dayOfMonth) {
            myYear = year;
            myMonth = month+1;
            myDay = dayOfMonth;
            mAgeField.setText(myDay + "/" + myMonth + "/" + myYear);
        }
    };

    /**
     * Merges the form into the record with updateChildren, so keys not in the map keep their
     * stored values. Listeners save only name. Musicians also save style, about text, track names,
     * shown upload statuses, prices, download flags, SoundCloud id and web page. The date of birth
     * is written separately for both. An empty name saves nothing and shows a toast. No completion
     * or failure callback is observed.
     */
    private void saveUserInformation() {
        if (!mNameField.getText().toString().equals("")) {
            name = mNameField.getText().toString();
            aboutMe = mAboutMe.getText().toString();
            style = spinner.getSelectedItem().toString();
            // Empty track names are saved as the placeholders "My Track #1" to "My Track #3".
            if (!mSongField.getText().toString().equals("")) {
                song = mSongField.getText().toString();
            }else{
                song = "My Track #1";
            }
            if (!mSongField2.getText().toString().equals("")) {
                song2 = mSongField2.getText().toString();
            }else{
                song2 = "My Track #2";

            }
            if (!mSongField3.getText().toString().equals("")) {
                song3 = mSongField3.getText().toString();
            }else{
                song3 = "My Track #3";
            }
            // Upload statuses are saved as whatever text the status views show, including the
            // localized success or failure strings set by the upload callbacks. getUserInfo colors
            // them by matching that text.
            track = mTrack.getText().toString();
            track2 = mTrack2.getText().toString();
            track3 = mTrack3.getText().toString();
            // Prices are the bars' progress values, so they always stay within the bars' range.
            price1 = mSetPrice1.getProgress();
            price2 = mSetPrice2.getProgress();
            price3 = mSetPrice3.getProgress();
            soundcloudId = mSoundcloudID.getText().toString();
            webpage = mWebpage.getText().toString();
           Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            if(userType.equals("Musician")) {
                map.put("style", style);
                map.put("aboutMe", aboutMe);
                map.put("songName", song);
                map.put("songName2", song2);
                map.put("songName3", song3);
                map.put("uploadStatus", track);
                map.put("uploadStatus2", track2);
                map.put("uploadStatus3", track3);
                map.put("songPrice1",price1);
                map.put("songPrice2",price2);
                map.put("songPrice3", price3);
                map.put("allowDownloadSong1", allowDownload1);
                map.put("allowDownloadSong2", allowDownload2);
                map.put("allowDownloadSong3", allowDownload3);
                map.put("soundcloudId",soundcloudId);
                map.put("webpage",webpage);
            }
            mCustomerDb.updateChildren(map);

            // Written under its own child, so the three parts merge with anything else stored in
            // dateOfBirth.
            DatabaseReference reference = mCustomerDb.child("dateOfBirth");
            Map<String, Object> mapDob = new HashMap<>();
            mapDob.put("day", myDay);
            mapDob.put("month", myMonth);
            mapDob.put("year", myYear);
            reference.updateChildren(mapDob);
        }else{
            Toast.makeText(this, "Error: name field is empty!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the picked image, re-encodes it as JPEG at quality 20 and stores the bytes at
     * profileImages/<uid>, replacing any earlier picture. On success the download URL is saved as
     * profileImageUrl, which getUserInfo loads next time. The progress bar follows the transfer
     * and hides on either outcome.
     */
    private void uploadImage() {
        if(resultUri != null) {
            StorageReference filePath = FirebaseStorage.getInstance().getReference().child("profileImages").child(userId);
            Bitmap bitmap = null;
            try {
                InputStream input = getApplication().getContentResolver().openInputStream(resultUri);
                // A format BitmapFactory cannot decode leaves bitmap null, as does an IOException
                // while opening or closing, so both end in the toast below.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap == null) {
                Toast.makeText(SettingsActivity.this, "Error: image is not loaded", Toast.LENGTH_LONG).show();
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 20 gives a much smaller upload at the cost of visible image quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);    //Сжатие картинки
            byte[] data = baos.toByteArray();
            // Uploads the compressed bytes, not the original file.
            UploadTask uploadTask = filePath.putBytes(data);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    mProgressBar2.setVisibility(View.GONE);
                    Toast.makeText(SettingsActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    Map<String, Object> newImage = new HashMap<>();
                    mProgressBar2.setVisibility(View.GONE);
                    newImage.put("profileImageUrl", downloadUrl.toString());
                    mCustomerDb.updateChildren(newImage);
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percent sent; for example, 512 of 2048 bytes gives 25.0, cast to 25 for the
                    // bar.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    mProgressBar2.setVisibility(View.VISIBLE);
                    mProgressBar2.setProgress((int) progress);
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                }
            });
        }
    }

    /**
     * Uploads the picked file unchanged to profileSongs/<uid> for slot 1. While bytes move, the
     * status text hides behind the progress bar. On success songUrl is saved and the status shows
     * the track-uploaded string in the accent color; on failure it shows the failure string in
     * red.
     */
    private void uploadMP3() {
        if(resultMp3Uri != null) {
            StorageReference filePath = FirebaseStorage.getInstance().getReference().child("profileSongs").child(userId);
            UploadTask uploadTask = filePath.putFile(resultMp3Uri);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    mTrack.setTextColor(Color.RED);
                    mTrack.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mTrack.setText(R.string.uploading_failure);
                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    Map<String, Object> newImage = new HashMap<>();
                    newImage.put("songUrl", downloadUrl.toString());
                    // songsCount only grows in slot order: slot 1 moves it from 0 to 1, slot 2
                    // from 1 to 2, and slot 3 from 2 to 3. Re-uploading a slot, or uploading out
                    // of order, leaves it unchanged; for example, a slot-2 upload while the count
                    // is 0 keeps it at 0.
                    if (songsCount == 0){
                        songsCount = 1;
                        newImage.put("songsCount", songsCount);
                    }
                    // A merge, so only songUrl and, when raised, songsCount change in the record.
                    mCustomerDb.updateChildren(newImage);
                    // The status text set here is later persisted by saveUserInformation and
                    // matched by getUserInfo's color check.
                    mTrack.setText(R.string.track_uploaded);
                    mTrack.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mTrack.setTextColor(Color.parseColor("#ffda44"));
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Same percent formula as the picture upload, driving slot 1's bar.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mTrack.setVisibility(View.GONE);
                    mProgressBar.setProgress((int) progress);
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                }
            });
        }
    }
    private void uploadMP3_2() {
        if(resultMp3Uri != null) {
            // Slot 2 uses the uid with suffix _2 in the same folder and saves songUrl2; otherwise
            // it mirrors uploadMP3 with slot 2's bar and status view.
            StorageReference filePath = FirebaseStorage.getInstance().getReference().child("profileSongs").child(userId + "_2");
            UploadTask uploadTask = filePath.putFile(resultMp3Uri);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    mTrack2.setTextColor(Color.RED);
                    mTrack2.setVisibility(View.VISIBLE);
                    mProgressBar_2.setVisibility(View.GONE);
                    mTrack2.setText(R.string.uploading_failure);
                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    Map<String, Object> newImage = new HashMap<>();
                    newImage.put("songUrl2", downloadUrl.toString());
                    // Raises the count only from 1 to 2, so it reflects consecutive filled slots
                    // starting at slot 1.
                    if (songsCount == 1){
                        songsCount = 2;
                        newImage.put("songsCount", songsCount);
                    }
                    mCustomerDb.updateChildren(newImage);
                    mTrack2.setText(R.string.track_uploaded);
                    mTrack2.setVisibility(View.VISIBLE);
                    mProgressBar_2.setVisibility(View.GONE);
                    mTrack2.setTextColor(Color.parseColor("#ffda44"));
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    mProgressBar_2.setVisibility(View.VISIBLE);
                    mTrack2.setVisibility(View.GONE);
                    mProgressBar_2.setProgress((int) progress);
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                }
            });
        }
    }
    private void uploadMP3_3() {
        if(resultMp3Uri != null) {
            // Slot 3 uses suffix _3, saves songUrl3 and drives slot 3's bar and status view.
            StorageReference filePath = FirebaseStorage.getInstance().getReference().child("profileSongs").child(userId + "_3");
            UploadTask uploadTask = filePath.putFile(resultMp3Uri);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    mTrack3.setTextColor(Color.RED);
                    mTrack3.setVisibility(View.VISIBLE);
                    mProgressBar_3.setVisibility(View.GONE);
                    mTrack3.setText(R.string.uploading_failure);

                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    Map<String, Object> newImage = new HashMap<>();
                    newImage.put("songUrl3", downloadUrl.toString());
                    // Raises the count only from 2 to 3.
                    if (songsCount == 2){
                        songsCount = 3;
                        newImage.put("songsCount", songsCount);
                    }
                    mCustomerDb.updateChildren(newImage);
                    mTrack3.setText(R.string.track_uploaded);
                    mTrack3.setVisibility(View.VISIBLE);
                    mProgressBar_3.setVisibility(View.GONE);
                    mTrack3.setTextColor(Color.parseColor("#ffda44"));
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    mProgressBar_3.setVisibility(View.VISIBLE);
                    mTrack3.setVisibility(View.GONE);
                    mProgressBar_3.setProgress((int) progress);
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                }
            });
        }
    }

    /**
     * Routes a successful pick by request code: 1 is the profile picture, and 2 to 4 are track
     * slots 1 to 3. A cancelled pick or a null intent does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            resultUri = data.getData();
            uploadImage();
            // The preview shows the local image straight away while the upload runs in the
            // background.
            mProfileImage.setImageURI(resultUri);
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            resultMp3Uri = data.getData();
            uploadMP3();
      }
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            resultMp3Uri = data.getData();
            uploadMP3_2();
        }
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
            resultMp3Uri = data.getData();
            uploadMP3_3();
        }
    }

    /**
     * Unlocks track slot 2 for 200 youms. The balance is checked before the dialog opens. On OK
     * the cost is deducted locally, slotsCount grows by one, both are written back and the layout
     * switches to show track 2 and the slot 3 button. For example, 350 youms and slotsCount 1
     * become 150 and 2, which getUserInfo later reads as slot 2 open.
     */
    public void addSlotForTrack2(View view) {
        // Compares against the balance cached at load or after the last local purchase.
        if (youms >= 200){
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.track_slot);
            builder.setMessage(R.string.track_slot2_confirm);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int id) {
                            mHideTrack2.setVisibility(View.VISIBLE);
                            mButtonAddTrack3.setVisibility(View.VISIBLE);
                            mButtonAddTrack2.setVisibility(View.GONE);
                            mView9.setVisibility(View.VISIBLE);
                            youms = youms - 200;
                            slotsCount = slotsCount + 1;
                            Map<String, Object> mapp = new HashMap<>();
                            mapp.put("youms", youms);
                            mapp.put("slotsCount", slotsCount);
                            // Both values are written together in one merge so the record gets the
                            // new balance and slot count at once.
                            mCustomerDb.updateChildren(mapp);
                            mYoums.setText(youms + "");
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            Toast.makeText(this, R.string.not_enough_youms, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlocks slot 3 for 500 youms in the same way. For example, 600 youms and slotsCount 2 become
     * 100 and 3, the value getUserInfo maps to all slots open.
     */
    public void addSlotForTrack3(View view) {
        if (youms >= 500){
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.track_slot);
            builder.setMessage(R.string.track_slot3_confirm);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int id) {
                            mHideTrack3.setVisibility(View.VISIBLE);
                            mButtonAddTrack3.setVisibility(View.GONE);
                            youms = youms - 500;
                            slotsCount = slotsCount + 1;
                            Map<String, Object> mapp = new HashMap<>();
                            mapp.put("youms", youms);
                            mapp.put("slotsCount", slotsCount);
                            mCustomerDb.updateChildren(mapp);
                            mYoums.setText(youms + "");
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            Toast.makeText(this, R.string.not_enough_youms, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * After a grant, reopens the right picker using the same codes as onActivityResult: 1 for an
     * image, 2 to 4 for the track slots. This path always uses GET_CONTENT, whatever the API
     * level. A denial, or an empty result array from an interrupted prompt, shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 2){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Track"), 2);
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 3){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Track"), 3);
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 4){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Track"), 4);
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing until the profile has loaded and the name is non-empty. Otherwise it saves,
     * opens the main screen with the same userType and finishes.
     */
    public void goToMain(View view) {
        if (mNameField.getText().toString().equals("") || mProgressBarLoading.getVisibility() != View.GONE) {
            return;
        }else{
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
            saveUserInformation();
            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
            intent.putExtra("userType", userType);
            startActivity(intent);
            finish();
            return;
        }
    }

    /**
     * Same guard and save as goToMain, but opens the likes screen.
     */
    public void goToLikes(View view) {
        if (!mNameField.getText().toString().equals("") && mProgressBarLoading.getVisibility() == View.GONE){
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
            saveUserInformation();
            Intent intent = new Intent(SettingsActivity.this,LikesActivity.class);
            intent.putExtra("userType", userType);
            startActivity(intent);
            finish();
        }else{
            return;
        }
    }

    /**
     * Same guard and save, opening the messages screen.
     */
    public void goToMessages(View view) {
        if (!mNameField.getText().toString().equals("") && mProgressBarLoading.getVisibility() == View.GONE){
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
            saveUserInformation();
            Intent intent = new Intent(SettingsActivity.this,MessagesActivity.class);
            intent.putExtra("userType", userType);
            startActivity(intent);
            finish();
        }else{
            return;
        }
    }

    /**
     * Skips everything until the profile has loaded. Otherwise it marks recentToken as loggedout
     * and saves the form while still signed in, then signs out and returns to the
     * login/registration screen with CLEAR_TOP.
     */
    public void logoutUser(View view) {
        if (!mNameField.getText().toString().equals("") && mProgressBarLoading.getVisibility() == View.GONE){
            mCustomerDb.child("recentToken").setValue("loggedout");
            saveUserInformation();
            mAuth.signOut();
            Intent intent = new Intent(SettingsActivity.this, ChooseLoginRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else{
            return;
        }
    }

    /**
     * Same guard and save, opening the ratings screen.
     */
    public void goToRatings(View view) {
        if (!mNameField.getText().toString().equals("") && mProgressBarLoading.getVisibility() == View.GONE){
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
            saveUserInformation();
            Intent intent = new Intent(SettingsActivity.this,RatingsActivity.class);
            intent.putExtra("userType", userType);
            startActivity(intent);
            finish();
        }else{
            return;
        }
    }

    /**
     * Spends 100 youms on a small boost. On OK the balance drops by 100 and boostsCount is lowered
     * by 10. userIndex is recomputed as 0.5 × (userSwipesCount + boostsCount) + 0.5 × userRating,
     * rounded to two decimals, and all three values are written back. For example, 40 swipes,
     * boostsCount 0 and rating 7 give boostsCount −10 and userIndex 0.5 × 30 + 0.5 × 7 = 18.5.
     */
    public void smallBoostClick(View view) {
        if (youms >= 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Small Boost");
            builder.setMessage("Are you really want to make small boost? (100 youms)");
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            youms = youms - 100;
                            boostsCount = boostsCount - 10;
                            double percent = (SWIPES_COEFFICIENT * (userSwipesCount + boostsCount))
                                    + (RATING_COEFFICIENT * userRating);
                            // Rounds to two decimals by scaling by 100, rounding to a long and
                            // dividing back; 18.456 would become 18.46.
                            percent = (double) (Math.round(percent * 100)) / 100;
                            Map<String, Object> mapp = new HashMap<>();
                            mapp.put("youms", youms);
                            mapp.put("boostsCount", boostsCount);
                            mapp.put("userIndex", percent);
                            mCustomerDb.updateChildren(mapp);
                            mYoums.setText(youms + "");
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            Toast.makeText(this, R.string.not_enough_youms, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Medium boost: 200 youms, with boostsCount lowered by 23 and the same index formula. For
     * example, 40 swipes, boostsCount 0 and rating 7 give −23 and 0.5 × 17 + 3.5 = 12.0.
     */
    public void mediumBoostClick(View view) {
        if (youms >= 200) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Medium Boost");
            builder.setMessage("Are you really want to make medium boost? (200 youms)");
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            youms = youms - 200;
                            boostsCount = boostsCount - 23;
                            double percent = (SWIPES_COEFFICIENT * (userSwipesCount + boostsCount))
                                    + (RATING_COEFFICIENT * userRating);
                            percent = (double) (Math.round(percent * 100)) / 100;
                            Map<String, Object> mapp = new HashMap<>();
                            mapp.put("youms", youms);
                            mapp.put("boostsCount", boostsCount);
                            mapp.put("userIndex", percent);
                            mCustomerDb.updateChildren(mapp);
                            mYoums.setText(youms + "");
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            Toast.makeText(this, R.string.not_enough_youms, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Big boost: 300 youms, with boostsCount lowered by 38. The same inputs give −38 and 0.5 × 2 +
     * 3.5 = 4.5.
     */
    public void bigBoostClick(View view) {
        if (youms >= 300) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Big Boost");
            builder.setMessage("Are you really want to make big boost? (300 youms)");
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            youms = youms - 300;
                            boostsCount = boostsCount - 38;
                            double percent = (SWIPES_COEFFICIENT * (userSwipesCount + boostsCount))
                                    + (RATING_COEFFICIENT * userRating);
                            percent = (double) (Math.round(percent * 100)) / 100;
                            Map<String, Object> mapp = new HashMap<>();
                            mapp.put("youms", youms);
                            mapp.put("boostsCount", boostsCount);
                            mapp.put("userIndex", percent);
                            mCustomerDb.updateChildren(mapp);
                            mYoums.setText(youms + "");
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            Toast.makeText(this, R.string.not_enough_youms, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the boosts explanation from resources; the only button just closes the dialog.
     */
    public void boostsInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.increase_info_header);
        builder.setMessage(R.string.increase_info);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the youms explanation; informational only, with nothing read or written.
     */
    public void youmsInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.youms_info_header);
        builder.setMessage(R.string.youms_info);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows what the index position means; informational only.
     */
    public void indexInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.index_position_head);
        builder.setMessage(R.string.index_position_info);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows how to fill in the SoundCloud field; informational only.
     */
    public void soundcloudInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.soundcloud_info_header);
        builder.setMessage(R.string.soundcloud_info);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows how to fill in the web page field; informational only.
     */
    public void webpageInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.web_page);
        builder.setMessage(R.string.webpage_info);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * With songsCount 0 it only explains that a track is needed first. Otherwise it saves the form
     * and opens the profile screen for this user, with myPage true and the match and ratings flags
     * false. This activity is not finished, so back returns here.
     */
    public void viewMyProfile(View view) {
        if (songsCount == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.look_profile_no_song_header);
            builder.setMessage(R.string.look_profile_no_song);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }else{
            saveUserInformation();
            Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
            Bundle b = new Bundle();
            b.putString("likeId", userId);
            b.putString("name", name);
            b.putString("userType", userType);
            b.putBoolean("myPage", true);
            b.putBoolean("fromRatings",false);
            b.putBoolean("isMatch",false);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * Toggles track 1's settings block. Expanding shows the name, status and download rows, plus
     * the price row only when the download switch is on, and turns the header orange with the hide
     * icon. Collapsing hides all four rows and restores the dark header with the open icon.
     */
    public void hideTrack1Settings(View view) {
        if (isHidedTrack1){
            mLayoutTrack1.setVisibility(View.VISIBLE);
            mLayoutTrack1_Status.setVisibility(View.VISIBLE);
            mLayoutDownload1.setVisibility(View.VISIBLE);
            // Reads the switch rather than allowDownload1; the switch listener keeps the two in
            // step.
            if (mSwitch1.isChecked()){
                mLayoutDownloadPrice1.setVisibility(View.VISIBLE);
            }else{
                mLayoutDownloadPrice1.setVisibility(View.GONE);
            }
            mHideTrack1.setBackgroundColor(getResources().getColor(R.color.colorOrange));
            mImageHideTrack1.setImageResource(R.drawable.hidetracksettings);
            mHideTrack1.setAlpha(1.0f);
            isHidedTrack1 = false;
        }else{
            mLayoutTrack1.setVisibility(View.GONE);
            mLayoutTrack1_Status.setVisibility(View.GONE);
            mLayoutDownload1.setVisibility(View.GONE);
            mLayoutDownloadPrice1.setVisibility(View.GONE);
            mHideTrack1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            mImageHideTrack1.setImageResource(R.drawable.opentracksettings);
            mHideTrack1.setAlpha(1.0f);
            isHidedTrack1 = true;
        }
    }

    /**
     * Same toggle for track 2, using its own flag, switch and rows.
     */
    public void hideTrack2Settings(View view) {
        if (isHidedTrack2){
            mLayoutTrack2.setVisibility(View.VISIBLE);
            mLayoutTrack2_Status.setVisibility(View.VISIBLE);
            mLayoutDownload2.setVisibility(View.VISIBLE);
            if (mSwitch2.isChecked()){
                mLayoutDownloadPrice2.setVisibility(View.VISIBLE);
            }else{
                mLayoutDownloadPrice2.setVisibility(View.GONE);
            }
            mHideTrack2.setBackgroundColor(getResources().getColor(R.color.colorOrange));
            mImageHideTrack2.setImageResource(R.drawable.hidetracksettings);
            mHideTrack2.setAlpha(1.0f);
            isHidedTrack2 = false;
        }else{
            mLayoutTrack2.setVisibility(View.GONE);
            mLayoutTrack2_Status.setVisibility(View.GONE);
            mLayoutDownload2.setVisibility(View.GONE);
            mLayoutDownloadPrice2.setVisibility(View.GONE);
            mHideTrack2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            mImageHideTrack2.setImageResource(R.drawable.opentracksettings);
            mHideTrack2.setAlpha(1.0f);
            isHidedTrack2 = true;
        }
    }

    /**
     * Same toggle for track 3, using its own flag, switch and rows.
     */
    public void hideTrack3Settings(View view) {
        if (isHidedTrack3){
            mLayoutTrack3.setVisibility(View.VISIBLE);
            mLayoutTrack3_Status.setVisibility(View.VISIBLE);
            mLayoutDownload3.setVisibility(View.VISIBLE);
            if (mSwitch3.isChecked()){
                mLayoutDownloadPrice3.setVisibility(View.VISIBLE);
            }else{
                mLayoutDownloadPrice3.setVisibility(View.GONE);
            }
            mHideTrack3.setBackgroundColor(getResources().getColor(R.color.colorOrange));
            mImageHideTrack3.setImageResource(R.drawable.hidetracksettings);
            mHideTrack3.setAlpha(1.0f);
            isHidedTrack3 = false;
        }else{
            mLayoutTrack3.setVisibility(View.GONE);
            mLayoutTrack3_Status.setVisibility(View.GONE);
            mLayoutDownload3.setVisibility(View.GONE);
            mLayoutDownloadPrice3.setVisibility(View.GONE);
            mHideTrack3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            mImageHideTrack3.setImageResource(R.drawable.opentracksettings);
            mHideTrack3.setAlpha(1.0f);
            isHidedTrack3 = true;
        }
    }
}
