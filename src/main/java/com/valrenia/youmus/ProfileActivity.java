/*
 * Shows one musician's profile read from the Firebase "Users/Musician" node, plays up to three of
 * that musician's tracks with a MediaPlayer, and lets the viewer chat, open the musician's links,
 * remove the profile from their likes, or buy and download the current track. onCreate sets up the
 * views, then getUserInfo reads the profile asynchronously and starts track 1 through
 * threadForMediaPlayer and loadSong, while the next and previous buttons switch tracks through
 * threadForMediaPlayerChange and changeTrack. A handler loop that runs once a second keeps the
 * seek bar, wave view and time labels in step with the shared mediaPlayer field, and every path
 * that leaves the screen stops and releases that player. Downloads run in DownloadTask, which on
 * success moves currentSongPrice youms from the viewer's balance to the musician's and records the
 * viewer as a buyer of that track.
 */
package com.valrenia.youmus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.chibde.visualizer.BarVisualizer;
import com.valrenia.youmus.Additional.CustomDialogClass;
import com.valrenia.youmus.Chat.UserChatActivity;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Ratings.RatingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

/**
 * Also registered as the audio focus listener in initComponents, so focus changes from other apps
 * reach onAudioFocusChange.
 */
public class ProfileActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Minute and second parts last computed by calculateCurrentTrackTime; they are only written
     * and read there.
     */
    private int sek;
    private int min;
    /**
     * Starts at 1, so a profile with no songsCount field is treated as having a single track;
     * getUserInfo overwrites it, and the navigation code handles only 2 and 3 as multi-track
     * values.
     */
    long songsCount = 1;
    /**
     * The viewer's own youms balance, read once by getMyYoums; buyOrDownloadSong compares a price
     * against it, and DownloadTask lowers it locally and writes it back.
     */
    long myYoums = 0;
    /**
     * The musician's balance as read in getUserInfo; a successful paid download adds the price to
     * this local copy and writes it back.
     */
    long userYoums = 0;
    /**
     * Prices in youms for track slots 1 to 3; 0 means the track downloads at once without a
     * purchase dialog.
     */
    long songPrice1 = 0;
    long songPrice2 = 0;
    long songPrice3 = 0;
    /**
     * The musician's download total; DownloadTask increments and stores it after every successful
     * download, whether free or paid.
     */
    long downloadsCount;
    /**
     * Price chosen in buyOrDownloadSong and read only when DownloadTask finishes, so it is shared
     * between the two through this field.
     */
    long currentSongPrice;
    public String name;
    /**
     * Uid of the signed-in viewer; it keys the viewer's own node and the entries in the musician's
     * buyers lists.
     */
    public String currentUserId;
    /**
     * List position received from the caller and handed back to LikesActivity so that screen can
     * restore where the viewer was.
     */
    private int currentPosition;
    /**
     * myPage is true when viewers open their own profile: delete, chat and download are hidden and
     * goToLikes returns to Settings or Ratings, chosen by fromRatings.
     */
    boolean fromRatings, myPage;
    private ProgressDialog mProgressDialog;
    /**
     * Waveform bytes given to mWave once the player is prepared; threadForMediaPlayer and
     * threadForMediaPlayerChange fill it before a track is loaded.
     */
    private byte[] result;
    /**
     * Stores the visualizer visibility under "is_visible_profile"; each exit through goToLikes,
     * chat, web page or SoundCloud commits the current value.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private AudioManager mAudioManager;
    /**
     * True while the bar visualizer is drawn at alpha 0.5; false keeps it at alpha 0, so hiding
     * never stops the visualizer itself.
     */
    private boolean barVisualizatorEnabled;
    /**
     * 1-based index of the track in the player; it selects the price, URL, name and allow-download
     * flag used by the menu and the download.
     */
    private int currentTrackNum;
    /**
     * Built from soundcloudId in getUserInfo and left null when the id is missing, in which case
     * the link button and menu item are hidden.
     */
    public String soundcloudUrl;
    public String soundcloudId;
    public String webpage;
    /**
     * Key of the shown profile under Users/Musician, taken from the "likeId" extra.
     */
    public String mLikesId;
    /**
     * Name of the viewer's own node under Users ("Musician" or "Listener" in the delete code); it
     * locates the viewer's youms and likes.
     */
    private String userType;
    /**
     * Title of the track being downloaded, set just before the task starts and used by
     * DownloadTask to build the file name.
     */
    public String actualSongName;
    /**
     * Per-track flags from the profile; a missing flag counts as false, which hides the download
     * item for that track.
     */
    boolean allowDownloadSong1, allowDownloadSong2, allowDownloadSong3;
    private ProgressBar mProgressBarLoading;
    /**
     * Runs the once-a-second progress loop started in rewindByMediaPlayerPlaying; onDestroy clears
     * its callbacks.
     */
    private Handler handler = new Handler();
    private ImageButton mSoundcloudLink, mPlay, mNextTrack, mPreviousTrack, mDeleteUser, mUserChat;
    private TextView mLikesSongName, mLikesSongStyle, mLikesName, mCurrentTime, mFullTime;
    private ImageView mLikesImage, mSongsCountImage, mMatchImage;
    /**
     * Playback state the viewer asked for, toggled by the play button even when no player exists
     * yet; onPrepared starts playback when it is true, so a tap during loading takes effect once
     * the track is ready.
     */
    private Boolean mPlayFlag = false;
    private MediaPlayer mediaPlayer;
    private BarVisualizer barVisualizer;
    /**
     * Fallback titles kept when the profile has no songName, songName2 or songName3 field.
     */
    private String songName = "My Track #1",
                   songName2 = "My Track #2",
                   songName3 = "My Track #3";
    /**
     * Passed back unchanged to the Likes or Ratings screen in goToLikes.
     */
    private int selectedStyleIndex;
    /**
     * Empty until getUserInfo reads them; songUrl2 and songUrl3 are only filled when songsCount
     * matches.
     */
    private String songStyle = "", songUrl = "", songUrl2 = "", songUrl3="";
    /**
     * An empty value hides the Information item in menuClick.
     */
    private String aboutMe = "";
    private SeekBar mSeekBar;
    private View mBorderUp;
    /**
     * profileDb points at the shown musician, myProfileDb at the viewer's own node and usersDb at
     * the Users root used for deleting likes.
     */
    private DatabaseReference profileDb, usersDb, myProfileDb;
    /**
     * When true the match image is hidden; it is also forwarded to the chat screen.
     */
    boolean isMatch;
    private AudioWaveView mWave;


    /**
     * Order matters: initComponents reads the intent extras, views and preferences that
     * getUserInfo, getMyYoums and the listeners below rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initComponents();
        getUserInfo();
        // Runs beside getUserInfo; both are single reads whose callbacks arrive independently, and
        // a purchase only checks myYoums when the viewer taps download.
        getMyYoums();
        playButtonRules();
        rewindBySeekBar();
        // Starts the progress loop, which keeps running with no player and only updates the UI
        // while something plays.
        rewindByMediaPlayerPlaying();

    }

    /**
     * Reads the launching intent's extras, so the intent must carry a Bundle; absent int or
     * boolean keys come back as 0 or false from Bundle.
     */
    private void initComponents() {
        userType = getIntent().getExtras().getString("userType");
        selectedStyleIndex = getIntent().getExtras().getInt("selectedStyleIndex");
        mLikesId = getIntent().getExtras().getString("likeId");
        isMatch = getIntent().getExtras().getBoolean("isMatch");
        myPage = getIntent().getExtras().getBoolean("myPage");
        fromRatings = getIntent().getExtras().getBoolean("fromRatings");
        currentPosition = getIntent().getExtras().getInt("currentPosition");

        mUserChat = findViewById(R.id.userChat);
        mLikesSongName = findViewById(R.id.songName);
        mLikesSongStyle = findViewById(R.id.songStyle);
        mLikesName = findViewById(R.id.name);
        mLikesImage = findViewById(R.id.likesImage);
        mMatchImage = findViewById(R.id.matchesImage);
        mSeekBar = findViewById(R.id.seekbar);
        mPlay = findViewById(R.id.play);
        mSoundcloudLink = findViewById(R.id.soundcloudLink);
        mDeleteUser = findViewById(R.id.deleteUserButton);
        // Viewers cannot remove themselves from their own likes, so the delete button is hidden on
        // their own page.
        if (myPage){
            mDeleteUser.setVisibility(View.INVISIBLE);
        }
        mNextTrack = findViewById(R.id.nexttrack);
        mPreviousTrack = findViewById(R.id.previoustrack);
        mSongsCountImage = findViewById(R.id.songsCountImage);

        // Requires a signed-in Firebase user, since the uid is read directly from
        // getCurrentUser().
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        usersDb = FirebaseDatabase.getInstance().getReference().child("Users");
        // A selected TextView is what lets a marquee ellipsize, if the layout sets one, scroll a
        // long song name.
        mLikesSongName.setSelected(true);

        // Starts indeterminate and cancelable; onProgressUpdate switches it to a 0-100 bar once
        // the server reports a length, and menuClick hooks its cancel to the download task.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading track...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        mProgressBarLoading = findViewById(R.id.progressBarLoading);
        // The spinner stays until getUserInfo receives an existing profile and hides it.
        mProgressBarLoading.setVisibility(View.VISIBLE);
        mProgressBarLoading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting music focus; later focus changes arrive in onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mCurrentTime = findViewById(R.id.currenttime);
        mFullTime = findViewById(R.id.fulltime);
        mBorderUp = findViewById(R.id.borderMenu);
        // The border view is only made visible below API 21 (Lollipop).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBorderUp.setVisibility(View.VISIBLE);
        }

        barVisualizer = findViewById(R.id.visualizer);
        barVisualizer.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        // 60 bars at alpha 0.5, the visible state; onPrepared reapplies alpha from
        // barVisualizatorEnabled after binding to a player.
        barVisualizer.setDensity(60);
        barVisualizer.setAlpha(0.5f);
        // Toggles only the alpha and the flag, so the choice survives track changes and is saved
        // on the next exit.
        barVisualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barVisualizatorEnabled) {
                    barVisualizer.setAlpha(0.0f);
                    barVisualizatorEnabled = false;
                } else {
                    barVisualizer.setAlpha(0.5f);
                    barVisualizatorEnabled = true;
                }
            }
        });

        mWave = findViewById(R.id.wave);

        // Restores the last saved visibility, defaulting to visible when nothing has been stored
        // yet.
        prefs = getApplicationContext().getSharedPreferences("visualizer_profile", Context.MODE_PRIVATE);
        editor = prefs.edit();
        barVisualizatorEnabled = prefs.getBoolean("is_visible_profile", true);
    }

    /**
     * Reads the viewer's youms once; if the field is missing myYoums stays 0, so any paid track
     * then shows the not-enough-youms message.
     */
    private void getMyYoums() {
        myProfileDb = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userType).child(currentUserId);
        myProfileDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.child("youms").getValue() != null) {
                    // Firebase returns whole numbers as Long, which is why the value is cast to
                    // long.
                    myYoums = (long) dataSnapshot.child("youms").getValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Saves the visualizer state, releases the player and opens the chat with the liked id, viewer
     * type, name and match flag; this activity is not finished.
     */
    private void goToUserChat() {
        editor.putBoolean("is_visible_profile", barVisualizatorEnabled);
        editor.commit();
        // Stop, reset and release free the native player, and clearing the field tells the
        // progress loop, play button and focus callback that nothing is loaded.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Intent intent = new Intent(ProfileActivity.this, UserChatActivity.class);
        Bundle b = new Bundle();
        b.putString("likeId", mLikesId);
        b.putString("userType", userType);
        b.putString("name", name);
        b.putBoolean("isMatch", isMatch);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Reached only when the menu showed the Web page item, which requires a non-empty webpage.
     */
    private void goToWebpage() {
        editor.putBoolean("is_visible_profile", barVisualizatorEnabled);
        editor.commit();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (!webpage.contains("http")) {
            webpage = "http://" + webpage;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(webpage));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * soundcloudUrl is the public profile address built from soundcloudId; the menu only offers
     * this when that id is non-empty.
     */
    private void goToSoundcloudPage() {
        editor.putBoolean("is_visible_profile", barVisualizatorEnabled);
        editor.commit();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(soundcloudUrl));
        startActivity(intent);
    }

    /**
     * runOnUiThread runs the first pass at once because onCreate is already on the UI thread;
     * after that the runnable reposts itself through handler every 1000 ms.
     */
    private void rewindByMediaPlayerPlaying() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Seconds, matching the seek bar maximum of duration/1000 set in onPrepared.
                    int currentPosition = mediaPlayer.getCurrentPosition()/1000;
                    mSeekBar.setProgress(currentPosition);
                    try {
                        // Wave progress is a percentage: 90 s into a 180 s track gives 90*100/180
                        // = 50; a track under one second makes the divisor 0, and the thrown
                        // ArithmeticException is swallowed here.
                        mWave.setProgress((currentPosition*100) / (mediaPlayer.getDuration() / 1000));
                    }catch (Exception e){ }

                    calculateCurrentTrackTime(currentPosition);
                }
                // Reposting outside the check keeps the loop alive while paused or between tracks;
                // onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Dragging the wave seeks the player, while the seek bar only updates the time label.
     */
    private void rewindBySeekBar() {
        mWave.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgressChanged(float progress, boolean byUser) {
                if (mediaPlayer!=null) {
                    if (byUser) {
                        // Wave progress is 0-100, so 25 on a 200000 ms track seeks to 50000 ms.
                        mediaPlayer.seekTo((int) (progress * mediaPlayer.getDuration() / 100f));
                    }
                }
            }
            @Override
            public void onStartTracking(float v) {
            }
            @Override
            public void onStopTracking(float v) {
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int positionInSec, boolean fromUser) {
                // Only user drags during playback update the label; the loop covers automatic
                // progress.
                if (mediaPlayer != null && fromUser && mediaPlayer.isPlaying()) {
                    calculateCurrentTrackTime(positionInSec);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * nextOrPreviousTrackListeners runs first because it also resets currentTrackNum to 1.
     */
    private void playButtonRules() {
        nextOrPreviousTrackListeners();
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a player the tap starts or pauses it; without one, such as during
                // preparation, only the flag and icon flip, and onPrepared later honours the flag.
                if (mediaPlayer != null) {
                    if (!mPlayFlag) {
                        mPlay.setImageResource(R.drawable.pausebarscolor);
                        mPlay.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.imageanim));
                        mediaPlayer.start();

                        mPlayFlag = true;
                    } else {
                        mediaPlayer.pause();
                        mPlay.setImageResource(R.drawable.playbutton);
                        mPlay.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.imageanim));
                        mPlayFlag = false;
                    }
                } else {
                    if (!mPlayFlag) {
                        mPlay.setImageResource(R.drawable.pausebarscolor);
                        mPlay.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.imageanim));
                        mPlayFlag = true;
                    } else {
                        mPlay.setImageResource(R.drawable.playbutton);
                        mPlay.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.imageanim));
                        mPlayFlag = false;
                    }
                }
            }
        });
    }

    /**
     * One-time read of the musician's node; optional fields fall back to defaults, while
     * profileImageUrl, songUrl and name are read without a null check and so must exist.
     */
    private void getUserInfo() {
        profileDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(mLikesId);
        profileDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Map<String, Object> user = (Map<String, Object>) dataSnapshot.getValue();
                    // The literal "default" selects the bundled avatar instead of loading a URL.
                    if (!user.get("profileImageUrl").toString().equals("default")) {
                        mLikesImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Glide.with(getApplication()).load(user.get("profileImageUrl")).into(mLikesImage);
                    } else {
                        Glide.with(getApplication()).load(R.drawable.avdefault).into(mLikesImage);
                        mLikesImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    if (user.get("songName") != null) {
                        songName = user.get("songName").toString();
                        mLikesSongName.setText(songName);
                    } else {
                        mLikesSongName.setText("My Track #1");
                    }

                    // A missing flag means the track is not offered for download.
                    if (user.get("allowDownloadSong1") != null) {
                        allowDownloadSong1 = (boolean) user.get("allowDownloadSong1");
                    } else {
                        allowDownloadSong1 = false;
                    }
                    if (user.get("allowDownloadSong2") != null) {
                        allowDownloadSong2 = (boolean) user.get("allowDownloadSong2");
                    } else {
                        allowDownloadSong2 = false;
                    }
                    if (user.get("allowDownloadSong3") != null) {
                        allowDownloadSong3 = (boolean) user.get("allowDownloadSong3");
                    } else {
                        allowDownloadSong3 = false;
                    }

                    if (user.get("downloadsCount") != null) {
                        downloadsCount = (long) user.get("downloadsCount");
                    } else {
                        downloadsCount = 0;
                    }

                    if (user.get("songName2") != null) {
                        songName2 = user.get("songName2").toString();
                    }

                    if (user.get("songName3") != null) {
                        songName3 = user.get("songName3").toString();
                    }

                    // songsCount decides which extra URLs are read and how the track arrows and
                    // counter image look.
                    if (user.get("songsCount") != null) {
                        songsCount = (long) user.get("songsCount");
                    }

                    if (user.get("songPrice1") != null) {
                        songPrice1 = (long) user.get("songPrice1");
                    }

                    if (user.get("songPrice2") != null) {
                        songPrice2 = (long) user.get("songPrice2");
                    }

                    if (user.get("songPrice3") != null) {
                        songPrice3 = (long) user.get("songPrice3");
                    }

                    if (user.get("style") != null) {
                        songStyle = user.get("style").toString();
                        mLikesSongStyle.setText(songStyle);
                    }
                    // An id that is missing or empty hides the SoundCloud button and leaves
                    // soundcloudUrl null.
                    if (user.get("soundcloudId") != null && !user.get("soundcloudId").equals("")) {
                        soundcloudId = user.get("soundcloudId").toString();
                        soundcloudUrl = "https://soundcloud.com/" + soundcloudId;
                    } else {
                        mSoundcloudLink.setVisibility(View.GONE);
                    }
                    if (user.get("webpage") != null && !user.get("webpage").equals("")) {
                        webpage = user.get("webpage").toString();
                    }
                    songUrl = user.get("songUrl").toString();
                    name = user.get("name").toString();
                    if (user.get("aboutMe") != null) {
                        aboutMe = user.get("aboutMe").toString();
                    }

                    // songUrl2 is read only when the profile says two tracks exist.
                    if (songsCount == 2) {
                        if (user.get("songUrl2") != null) {
                            songUrl2 = user.get("songUrl2").toString();
                        }
                    }
                    // With three tracks both extra URLs are read, but only when songUrl3 is
                    // present.
                    if (songsCount == 3) {
                        if (user.get("songUrl3") != null) {
                            songUrl2 = user.get("songUrl2").toString();
                            songUrl3 = user.get("songUrl3").toString();
                        }
                    }

                    if (user.get("youms") != null) {
                        userYoums = (long) user.get("youms");
                    }

                    // Both arrows are always shown; the "notactive" images mark the ends of the
                    // track list, and with one track both are greyed.
                    mSongsCountImage.setVisibility(View.VISIBLE);
                    if (songsCount > 1) {
                        mSongsCountImage.setVisibility(View.VISIBLE);

                        mNextTrack.setVisibility(View.VISIBLE);
                        mPreviousTrack.setVisibility(View.VISIBLE);

                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);

                        // The counter image starts on track 1 of 2 or of 3.
                        if (songsCount == 2) {
                            mSongsCountImage.setImageResource(R.drawable.image1in2);
                        }
                        if (songsCount == 3) {
                            mSongsCountImage.setImageResource(R.drawable.image1in3);
                        }
                    } else {
                        mSongsCountImage.setImageResource(R.drawable.image1sel);
                        mNextTrack.setVisibility(View.VISIBLE);
                        mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                        mPreviousTrack.setVisibility(View.VISIBLE);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                    }

                    // Age is computed only when a birth year exists, and then month and day must
                    // exist too, since they are parsed without a check.
                    if (dataSnapshot.child("dateOfBirth").child("year").getValue() != null) {
                        int currentYear, currentDay, currentMonth, userYear, userMonth, userDay;
                        Date date = Calendar.getInstance().getTime();
                        // Date.getYear counts from 1900, so subtracting 100 and adding 2000 yields
                        // the calendar year, and getMonth is 0-based, hence the +1 below.
                        currentYear = date.getYear() - 100 + 2000;
                        currentMonth = date.getMonth() + 1;
                        currentDay = date.getDate();

                        int age = 0;

                        userYear = Integer.parseInt(dataSnapshot.child("dateOfBirth").child("year").getValue().toString());
                        userMonth = Integer.parseInt(dataSnapshot.child("dateOfBirth").child("month").getValue().toString());
                        userDay = Integer.parseInt(dataSnapshot.child("dateOfBirth").child("day").getValue().toString());


                        // A birthday not yet reached this year gives one year less: born in month
                        // 6 on day 20 while today is month 6 day 10 takes the currentDay < userDay
                        // branch and subtracts 1.
                        if (currentMonth > userMonth) {
                            age = currentYear - userYear;
                        } else if (currentMonth == userMonth) {
                            if (currentDay >= userDay) {
                                age = currentYear - userYear;
                            } else {
                                age = currentYear - userYear - 1;
                            }
                        } else {
                            age = currentYear - userYear - 1;
                        }
                        mLikesName.setText(name + ", " + age);

                    } else {
                        mLikesName.setText(name);
                    }
                    // Profiles already matched hide the match image.
                    if (isMatch) {
                        mMatchImage.setVisibility(View.GONE);
                    }
                    // Loading ends and track 1 starts only when the snapshot exists; otherwise the
                    // spinner stays.
                    mProgressBarLoading.setVisibility(View.GONE);
                    threadForMediaPlayer(songUrl);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs on the calling UI thread; url is only checked with new URL, a malformed one is just
     * logged, and loadSong then reads the songUrl field.
     */
    private void threadForMediaPlayer(String url) {
        mCurrentTime.setVisibility(View.INVISIBLE);
        mFullTime.setVisibility(View.INVISIBLE);
        try {
            result = new byte[0];
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // random bytes used as waveform data for the wave view
            Random random = new Random();
            byte bytes[] = new byte[6000];
            for (int i = 0; i < bytes.length; i++) {
                // nextInt(120)+6 keeps each waveform value between 6 and 125.
                bytes[i] = (byte) (random.nextInt(120) + 6);
            }
            result = bytes;
            loadSong();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the track arrows: it releases the old player, resets the progress UI to 0:00, shows
     * the new title and clears the wave before building new random data.
     */
    private void threadForMediaPlayerChange(String url, String songName) {
        mCurrentTime.setVisibility(View.INVISIBLE);
        mFullTime.setVisibility(View.INVISIBLE);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mSeekBar.setEnabled(true);
        mSeekBar.setProgress(0);
        mWave.setProgress(0);
        mCurrentTime.setText("0:00");
        mLikesSongName.setText(songName);

        try {
            result = new byte[0];
            // Setting an empty array removes the previous track's waveform while the new one
            // loads; onPrepared then shows the new bytes.
            mWave.setRawData(result);
            Random random = new Random();
            byte bytes[] = new byte[6000];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (random.nextInt(120) + 6);
            }
            result = bytes;

            changeTrack(url, songName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any player with a new one for songUrl and prepares it asynchronously; everything
     * that needs the loaded track waits for onPrepared.
     */
    public void changeTrack(String songUrl, String songName) {
        Log.i("Download song", songUrl);
        if (songUrl != null) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            try {
                // A failing data source is only logged here.
                mediaPlayer.setDataSource(songUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    calculateFullTrackTime();
                    mCurrentTime.setVisibility(View.VISIBLE);
                    mFullTime.setVisibility(View.VISIBLE);
                    mWave.setRawData(result);
                    mPlay.setEnabled(true);

                    try{
                        barVisualizer.release();
                    }catch (Exception e){ }
                    try {
                        barVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
                        if (barVisualizatorEnabled) {
                            barVisualizer.setAlpha(0.5f);
                        } else {
                            barVisualizer.setAlpha(0.0f);
                        }
                    }catch (Exception e){ }
                    // The maximum is set before starting, in seconds, to match the progress loop.
                    mSeekBar.setMax(mp.getDuration() / 1000);

                    if (mPlayFlag) {
                        mp.start();
                    }
                }
            });
        }
    }

    /**
     * Offers removal of this profile from the viewer's likes; the item is hidden on the viewer's
     * own page, and the popup is shown through MenuPopupHelper, a restricted support API, hence
     * the suppression.
     */
    @SuppressLint("RestrictedApi")
    public void deleteUserMenu(View view){
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.delete_profile_menu, popupMenu.getMenu());
        if (myPage){
            popupMenu.getMenu().findItem(R.id.deleteUser).setVisible(false);
        }
        MenuPopupHelper menuHelper = new MenuPopupHelper(view.getContext(), (MenuBuilder) popupMenu.getMenu(), view);
        menuHelper.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are recognised by their title text in English or Russian, so a title in
                // another language would not match and the click returns false.
                if (item.getTitle().toString().equals("Delete user")
                        || item.getTitle().toString().equals("Удалить пользователя")){
                    AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
                    alert.setTitle(getResources().getString(R.string.delete_user_header));
                    alert.setMessage(getResources().getString(R.string.delete_user_message1)
                            + " " + name + " " + getResources().getString(R.string.delete_user_message2));
                    alert.setCancelable(true);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Musicians keep liked ids under mylikes/yeps and listeners under
                            // connections/yeps; only the branch for the viewer's own type is
                            // removed.
                            if (userType.equals("Musician")){
                                usersDb.child("Musician").child(currentUserId).child("mylikes").child("yeps")
                                        .child(mLikesId).removeValue();
                            }
                            if (userType.equals("Listener")){
                                usersDb.child("Listener").child(currentUserId).child("connections").child("yeps")
                                        .child(mLikesId).removeValue();
                            }
                            // After the removal the viewer goes back to the likes list, passing
                            // the same view for its click animation.
                            goToLikes(view);
                        }
                    });
                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert11 = alert.create();
                    alert11.show();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Builds the profile menu from what the profile has: chat is hidden on the viewer's own page,
     * SoundCloud, web page and information when empty, and download unless the current track
     * allows it and the page is not the viewer's own.
     */
    @SuppressLint("RestrictedApi")
    public void menuClick(View view) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.profile_menu, popup.getMenu());
        if (myPage){
            popup.getMenu().findItem(R.id.chat).setVisible(false);
        }
        if (soundcloudId == null || soundcloudId.equals("")) {
            popup.getMenu().findItem(R.id.soundcloud).setVisible(false);
        }
        if (webpage == null || webpage.equals("")) {
            popup.getMenu().findItem(R.id.webpage).setVisible(false);
        }
        if (aboutMe.equals("")) {
            popup.getMenu().findItem(R.id.userinfo).setVisible(false);
        }
        if (!myPage) {
            // Download visibility follows the track in the player at the moment the menu opens.
            if (currentTrackNum == 1) {
                if (!allowDownloadSong1) {
                    popup.getMenu().findItem(R.id.downloadtrack).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.downloadtrack).setVisible(true);
                }
            }
            if (currentTrackNum == 2) {
                if (!allowDownloadSong2) {
                    popup.getMenu().findItem(R.id.downloadtrack).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.downloadtrack).setVisible(true);
                }
            }
            if (currentTrackNum == 3) {
                if (!allowDownloadSong3) {
                    popup.getMenu().findItem(R.id.downloadtrack).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.downloadtrack).setVisible(true);
                }
            }
        }else{
            popup.getMenu().findItem(R.id.downloadtrack).setVisible(false);
        }
        MenuPopupHelper menuHelper = new MenuPopupHelper(view.getContext(), (MenuBuilder) popup.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // As in deleteUserMenu, each item is matched by its English or Russian title.
                if (item.getTitle().toString().equals("Send a message")
                        || item.getTitle().toString().equals("Отправить сообщение")) {
                    goToUserChat();
                    return true;
                }
                if (item.getTitle().toString().equals("Follow on Soundcloud")
                        || item.getTitle().toString().equals("Перейти на Soundcloud")) {
                    goToSoundcloudPage();
                    return true;
                }
                if (item.getTitle().toString().equals("Web page")
                        || item.getTitle().toString().equals("Веб страница")) {
                    goToWebpage();
                    return true;
                }
                if (item.getTitle().toString().equals("Download track")
                        || item.getTitle().toString().equals("Скачать трек")) {
                    // A fresh task per tap, because an AsyncTask instance can only be executed
                    // once.
                    final DownloadTask downloadTask = new DownloadTask(ProfileActivity.this);
                    // actualSongName must be set before the task runs, since the file name is
                    // built from it.
                    if (currentTrackNum == 1) {
                        actualSongName = songName;
                        buyOrDownloadSong(downloadTask, songPrice1, songUrl, 1);
                    }
                    if (currentTrackNum == 2) {
                        actualSongName = songName2;
                        buyOrDownloadSong(downloadTask, songPrice2, songUrl2, 2);
                    }
                    if (currentTrackNum == 3) {
                        actualSongName = songName3;
                        buyOrDownloadSong(downloadTask, songPrice3, songUrl3, 3);
                    }
                    // Canceling the progress dialog cancels this download; the listener replaces
                    // any set by an earlier download.
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            downloadTask.cancel(true);
                        }
                    });
                    return true;
                }
                if (item.getTitle().toString().equals("Information")
                        || item.getTitle().toString().equals("Информация")) {
                    // Shows the aboutMe text, which is non-empty whenever this item is visible.
                    CustomDialogClass cdd = new CustomDialogClass(ProfileActivity.this, aboutMe);
                    cdd.show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Free tracks download at once; a paid track needs myYoums at least equal to the price, e.g.
     * price 5 with 3 youms shows not_enough_youms while 5 youms opens the purchase dialog, and the
     * charge itself happens in DownloadTask.onPostExecute.
     */
    private void buyOrDownloadSong(final DownloadTask downloadTask, long songPrice, final String songUrl, final int currentTrackNum) {
        if (songPrice != 0) {
            if (myYoums >= songPrice) {
                currentSongPrice = songPrice;
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.buy_track);
                alert.setMessage(getResources().getString(R.string.buy_track_text) + " " +
                        songPrice + " " + getResources().getString(R.string.youms));
                alert.setCancelable(true);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-reads the musician's node to check whether this viewer already bought
                        // the track, in which case bought_track is shown and nothing is
                        // downloaded.
                        profileDb.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    // The buyers list is kept per slot, e.g. "buyers2" for the
                                    // second track.
                                    String buyers = "buyers" + Integer.toString(currentTrackNum);
                                    if (!dataSnapshot.child("buyers").child(buyers)
                                            .hasChild(currentUserId)) {
                                        downloadTask.execute(songUrl);
                                    } else {
                                        Toast.makeText(ProfileActivity.this,
                                                R.string.bought_track, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert11 = alert.create();
                alert11.show();
            } else {
                Toast.makeText(this, R.string.not_enough_youms, Toast.LENGTH_LONG).show();
            }
        } else {
            // a free track costs nothing, so no earlier purchase price is charged after download
            currentSongPrice = 0;
            downloadTask.execute(songUrl);
        }
    }

    /**
     * Sets currentTrackNum to 1 and installs both arrow handlers; each tap releases the current
     * player first, so a tap at either end of the list stops playback without loading another
     * track.
     */
    public void nextOrPreviousTrackListeners() {
        currentTrackNum = 1;
        mNextTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNextTrack.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.imageanim));
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // With two tracks "next" moves only from 1 to 2 and greys the next arrow.
                if (songsCount == 2 && currentTrackNum < songsCount) {
                    currentTrackNum++;
                    if (currentTrackNum == 2) {
                        mSongsCountImage.setImageResource(R.drawable.image2in2);
                        mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(songUrl2, songName2);
                    }
                }
                // With three tracks it steps one place, and the two checks pick the counter image
                // and arrows for the new index 2 or 3.
                if (songsCount == 3 && currentTrackNum < songsCount) {
                    currentTrackNum++;
                    if (currentTrackNum == 2) {
                        mSongsCountImage.setImageResource(R.drawable.image2in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(songUrl2, songName2);
                    }
                    if (currentTrackNum == 3) {
                        mSongsCountImage.setImageResource(R.drawable.image3in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(songUrl3, songName3);
                    }
                }
            }
        });

        mPreviousTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviousTrack.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.imageanim));
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // "Previous" mirrors "next": two tracks step from 2 to 1, three tracks step down
                // once and the checks pick the images for the new index.
                if (songsCount == 2 && currentTrackNum > 1) {
                    currentTrackNum--;
                    if (currentTrackNum == 1) {
                        mSongsCountImage.setImageResource(R.drawable.image1in2);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                        threadForMediaPlayerChange(songUrl, songName);
                    }
                }
                if (songsCount == 3 && currentTrackNum > 1) {
                    currentTrackNum--;
                    if (currentTrackNum == 1) {
                        mSongsCountImage.setImageResource(R.drawable.image1in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                        threadForMediaPlayerChange(songUrl, songName);
                    }
                    if (currentTrackNum == 2) {
                        mSongsCountImage.setImageResource(R.drawable.image2in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(songUrl2, songName2);
                    }
                }
            }
        });
    }

    /**
     * Loads track 1 from the songUrl field, resetting progress and title first; its onPrepared
     * does the same work as changeTrack's except enabling the play button.
     */
    public void loadSong() {
        mSeekBar.setProgress(0);
        mWave.setProgress(0);
        mCurrentTime.setText("0:00");
        mLikesSongName.setText(songName);

        if (songUrl != null) {
            Log.i("Download song", songUrl);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(songUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Logs the array object, not its contents.
            Log.i("Download song", result.toString());
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    calculateFullTrackTime();
                    mCurrentTime.setVisibility(View.VISIBLE);
                    mFullTime.setVisibility(View.VISIBLE);
                    mWave.setRawData(result);

                    try{
                        barVisualizer.release();
                    }catch (Exception e){ }
                    try {
                        barVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
                        if (barVisualizatorEnabled) {
                            barVisualizer.setAlpha(0.5f);
                        } else {
                            barVisualizer.setAlpha(0.0f);
                        }
                    }catch (Exception e){ }
                    if (mPlayFlag) {
                        mp.start();
                    }
                    // The seek bar maximum is set after playback may already have started.
                    mSeekBar.setMax(mp.getDuration() / 1000);
                }
            });
        }
    }

    /**
     * Saves the visualizer state, releases the player and finishes: the viewer's own page returns
     * to Settings or, when opened from Ratings, to Ratings; other profiles return to Likes with
     * the saved list position.
     */
    public void goToLikes(View view) {
        editor.putBoolean("is_visible_profile", barVisualizatorEnabled);
        editor.commit();
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (myPage){
            if (!fromRatings){
                Intent intent = new Intent(ProfileActivity.this, SettingsActivity.class);
                intent.putExtra("userType", userType);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(ProfileActivity.this, RatingsActivity.class);
                Bundle b = new Bundle();
                b.putString("userType", userType);
                b.putInt("selectedStyleIndex", selectedStyleIndex);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        }else {
            Intent intent = new Intent(ProfileActivity.this, LikesActivity.class);
            Bundle b = new Bundle();
            b.putString("userType", userType);
            b.putInt("currentPosition", currentPosition);
            b.putInt("selectedStyleIndex", selectedStyleIndex);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Formats the duration as m:ss: 7 s gives "0:07", 42 s gives "0:42" and 125 s gives minutes 2
     * and sec 5, so "2:05".
     */
    private void calculateFullTrackTime() {
        int diration = mediaPlayer.getDuration() / 1000;
        if (diration < 60) {
            if (diration < 10) {
                mFullTime.setText("0:0" + Integer.toString(diration));
            } else {
                mFullTime.setText("0:" + Integer.toString(diration));
            }
        } else {
            int minutes = (int) Math.floor(diration / 60);
            int sec = diration - minutes * 60;
            if (sec < 60) {
                if (sec < 10) {
                    mFullTime.setText(minutes + ":0" + sec);
                } else {
                    mFullTime.setText(minutes + ":" + sec);
                }
            }
        }
    }

    /**
     * Releases the player and finishes without opening another screen or saving the visualizer
     * state.
     */
    @Override
    public void onBackPressed() {
        notNullMediaPlayer();
        finish();
    }

    /**
     * Stops the progress loop so it no longer reposts after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Resolves the folder and the joined path to canonical form and throws unless the result lies
     * strictly inside the folder; a name such as "../x.mp3" resolves outside and is rejected, and
     * doInBackground returns the exception text.
     */
    private static File fileInFolder(String folder, String fileName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * The same release sequence the navigation methods repeat inline.
     */
    private void notNullMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Formats elapsed seconds as m:ss and stores the parts in min and sek: 75 gives "1:15", 64
     * gives "1:04" and 9 gives "0:09".
     */
    private void calculateCurrentTrackTime(int seconds) {
        min = (int) Math.floor(seconds / 60);
        sek = seconds - min * 60;
        if (seconds >= 60) {
            if (sek < 10) {
                mCurrentTime.setText(min + ":0" + Integer.toString(sek));
            } else {
                mCurrentTime.setText(min + ":" + Integer.toString(sek));
            }
        } else {
            if (seconds < 10) {
                mCurrentTime.setText("0:0" + Integer.toString(seconds));
            } else {
                mCurrentTime.setText("0:" + Integer.toString(seconds));
            }
        }
    }

    /**
     * Acts only while playback is wanted: loss values (zero or below, as in the AudioManager loss
     * constants) pause, and gains resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer != null) {
            if (mPlayFlag) {
                if (focusChange <= 0) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * An inner class, so it reads the outer name, actualSongName and currentSongPrice fields and
     * writes balances through the outer database references.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Captured when the task is built, so the purchase is recorded for the track chosen in the
         * menu even if the viewer changes tracks during the download.
         */
        private int trackNum = currentTrackNum;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Downloads the first URL to the device's Download folder; null means success or
         * cancellation, any other string is an error shown in onPostExecute.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // The file is named after the musician and the track, e.g. "<name> - <track>.mp3".
                String fileName = name + " - " + actualSongName + ".mp3";
                // A mounted external storage writes under /sdcard/Download/, otherwise under
                // /storage/Download/.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    output = new FileOutputStream(fileInFolder("/sdcard/Download/", fileName));
                } else {
                    output = new FileOutputStream(fileInFolder("/storage/Download/", fileName));
                }

                // Copies in 4 KB chunks and checks for cancellation before each write.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a rejected file name, becomes the error text shown to the
                // viewer.
                return e.toString();
            } finally {
                // Output is flushed and closed before input; close errors are ignored, and the
                // connection is still disconnected.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Takes a partial wake lock so the CPU keeps running during the download; onPostExecute or
         * onCancelled releases it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        /**
         * The first update turns the dialog into a 0-100 bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        /**
         * On success it charges currentSongPrice: with 10 youms and price 4 the viewer keeps 6 and
         * the musician gains 4, using the balances read earlier; then it marks the buyer under
         * buyersN for trackNum and increments downloadsCount, which happens for free tracks too.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                myYoums -= currentSongPrice;
                userYoums += currentSongPrice;
                myProfileDb.child("youms").setValue(myYoums);
                profileDb.child("youms").setValue(userYoums);
                String buyers = "buyers" + Integer.toString(trackNum);
                profileDb.child("buyers").child(buyers).child(currentUserId).setValue(true);
                downloadsCount++;
                profileDb.child("downloadsCount").setValue(downloadsCount);
            }
        }

        /**
         * Called instead of onPostExecute after a cancel; the dialog was already closed by the
         * cancel that triggered it, so only the wake lock needs releasing.
         */
        @Override
        protected void onCancelled() {
            mWakeLock.release();
        }
    }

}
