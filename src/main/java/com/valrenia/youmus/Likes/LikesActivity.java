/*
 * Lists the musicians the signed-in user has liked and plays their songs in place. Like keys come
 * from the user's mylikes/yeps node (Musician) or connections/yeps node (Listener), ordered by
 * time. Each key is looked up under Users/Musician and turned into a LikesObjects row in
 * resultsLikes, and the list is then reversed so the newest like comes first. With no style
 * chosen, rows load in windows of 40 that grow when the scroll view reaches its bottom; a chosen
 * style loads every entry and keeps only the matches. One MediaPlayer, lastPosition and mPlayFlag
 * are shared by row taps, track arrows, the seek bar and audio focus.
 */
package com.valrenia.youmus.Likes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.ChooseLoginRegistrationActivity;
import com.valrenia.youmus.MainActivity;
import com.valrenia.youmus.Messages.MessagesActivity;
import com.valrenia.youmus.ProfileActivity;
import com.valrenia.youmus.R;
import com.valrenia.youmus.Ratings.RatingsActivity;
import com.valrenia.youmus.SettingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements the audio-focus listener itself, so onCreate can register this object and onDestroy
 * can abandon focus with the same object.
 */
public class LikesActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * userType picks the Firebase branch Users/<userType>/<uid>. The like loaders only query
     * anything when it is exactly "Musician" or "Listener", the only two strings they test.
     */
    private String currentUserId, userType;
    private RecyclerView mRecyclerView;
    private LikesAdapter mLikesAdapter;
    private RecyclerView.LayoutManager mLikesLayoutManager;
    ImageButton mMessages, mNextTrack, mPreviousTrack;
    ImageView mSongsCountImage;
    MediaPlayer mediaPlayer;
    /**
     * currentPosition is the scroll offset applied after a load finishes. lastPosition is the list
     * index of the row whose track is loaded, where -1 means none yet. fullCount is the number of
     * like entries the last query returned.
     */
    int currentPosition, lastPosition = -1, fullCount;
    ProgressBar mProgressBar;
    NestedScrollView mNestedScroll;
    ScrollView mMainLayout;
    DatabaseReference currentUsersDb, mylikesDb;
    LinearLayout mLinearLayoutPlayer;
    TextView mSongName, mArtistName, mNoLikes;
    SeekBar mSeekBar;
    /**
     * Created on the main thread, so the seek-bar runnable posted through it runs on the UI
     * thread. onDestroy removes everything queued on it.
     */
    Handler handler = new Handler();
    /**
     * currentTrackNum runs from 1 to the loaded musician's songsCount. currentCount counts down
     * the old entries still to skip, and likesCount is how many of the newest entries to show,
     * starting at one window of 40. currentY is the latest scroll offset, sent to the profile
     * screen. check counts spinner selection callbacks.
     */
    int currentTrackNum, currentCount, likesCount = 40, currentY, check = 0;
    /**
     * Window size added to likesCount each time the bottom is reached in unfiltered mode. For
     * example, 40 becomes 80 and then 120.
     */
    private static final int SHOWEDCOUNTOFLIKES = 40;
    View mBorderUp, mView;
    private Spinner spinner;
    /**
     * A selectedStyleIndex of 0 means all styles. stylesLikesCount counts finished musician
     * lookups in style mode; the last lookup is known to be in when it equals the query's entry
     * count.
     */
    int selectedStyleIndex, stylesLikesCount = 0;
    String selectedStyle;
    /**
     * True while the user wants sound. It is set when a track starts and cleared on pause, on a
     * load error and on a reload. Focus changes and changeTrack only start a player while it is
     * true.
     */
    Boolean mPlayFlag = false;
    private AudioManager mAudioManager;
    /**
     * The adapter receives this same list object through getDataSetLikes. Adding, clearing or
     * reversing it here changes the rows once notifyDataSetChanged runs.
     */
    private ArrayList<LikesObjects> resultsLikes = new ArrayList<LikesObjects>();

    /**
     * Reads userType, the style index and a scroll offset from the extras, and sends a signed-out
     * user to the login screen. It then wires views, listeners and audio focus before the first
     * load. The style index decides which loader runs, so coming back with the same extras
     * restores both the filter and the scroll spot.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);

        // These are the same keys goToUserProfile puts in the bundle it sends to ProfileActivity.
        userType = getIntent().getExtras().getString("userType");
        selectedStyleIndex = getIntent().getExtras().getInt("selectedStyleIndex");
        currentY = getIntent().getExtras().getInt("currentPosition");

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            currentUsersDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId);
        } else {
            // No user is signed in
            try {
                FirebaseAuth.getInstance().signOut();
            }catch (Exception e){
            }
            Toast.makeText(this, "You are not logged in!", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(LikesActivity.this, ChooseLoginRegistrationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // finish() and return stop onCreate before any view or database setup, because all of
            // that needs currentUserId and currentUsersDb.
            finish();
            return;
        }

        // An offset of 0 means nothing to restore, so currentPosition keeps its default of 0, the
        // top of the list.
        if(currentY != 0) {
            currentPosition = currentY;
        }

        // One swipe listener is shared by the rows, the scroll view and the empty-list text, so
        // swipes work whether the list or the message is showing. Each direction releases the
        // player before leaving, so no sound outlives this screen.
        OnSwipeTouchListener mOnSwipe = new OnSwipeTouchListener(LikesActivity.this) {
            @Override
            public void onSwipeRight() {
                notNullMediaPlayer();
                Intent main = new Intent(LikesActivity.this, SettingsActivity.class);
                main.putExtra("userType", userType);
                startActivity(main);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }

            @Override
            public void onSwipeLeft() {
                notNullMediaPlayer();
                Intent main = new Intent(LikesActivity.this, MainActivity.class);
                main.putExtra("userType", userType);
                startActivity(main);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        };

        mSeekBar = findViewById(R.id.seekbar);
        mNestedScroll = findViewById(R.id.nestedScroll); // for progressbar scroll event
        mProgressBar = findViewById(R.id.progressBar2);
        mSongName = findViewById(R.id.songName); mSongName.setSelected(true);
        mArtistName = findViewById(R.id.artistName);
        mLinearLayoutPlayer = findViewById(R.id.linearLayoutPlayer);
        mView = findViewById(R.id.view);
        // With nested scrolling off, the list moves as part of the NestedScrollView, whose offset
        // drives both paging and the restored position.
        mRecyclerView = findViewById(R.id.recyclerview); mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mLikesLayoutManager = new LinearLayoutManager(LikesActivity.this);
        mRecyclerView.setLayoutManager(mLikesLayoutManager);
        // The list stays hidden until a load completes. The fetch callbacks reveal it after a 300
        // ms delay.
        mRecyclerView.setVisibility(View.GONE);
        mLikesAdapter = new LikesAdapter(getDataSetLikes(), LikesActivity.this);
        mRecyclerView.setAdapter(mLikesAdapter);
        mLikesAdapter.setOnItemTouchListener(mOnSwipe);
        mNestedScroll.setOnTouchListener(mOnSwipe);
        mMessages = findViewById(R.id.messages);
        mNextTrack = findViewById(R.id.nexttrack);
        mPreviousTrack = findViewById(R.id.previoustrack);
        mSongsCountImage = findViewById(R.id.songsCountImage);
        mNoLikes = findViewById(R.id.no_likes); mNoLikes.setOnTouchListener(mOnSwipe);
        mBorderUp = findViewById(R.id.borderMenu);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBorderUp.setVisibility(View.VISIBLE);
        }

        // Request permanent audio focus on the music stream
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Focus is requested once for this screen. Later losses and gains arrive in
        // onAudioFocusChange, and onDestroy gives focus back.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Styles spinner element
        spinner = findViewById(R.id.styleSpinner);

        // Styles spinner drop down elements
        // Creating adapter for spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.styleListForMain, R.layout.simple_spinner_item_for_main);

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_for_main);

        // Attaching data adapter to spinner
        spinner.setAdapter(adapter);

        // The spinner listener is attached before the setSelection call below. Its check counter
        // makes the first selection callback do nothing, so only a later user choice triggers a
        // reload.
        spinnerChangeItem();
        getCheckStatus();
        goToUserProfile();
        mediaPlayerRules();
        rewindBySeekBar();
        rewindByMediaPlayerPlaying();

        // A non-zero index means the caller had a style filter. setSelection restores it and the
        // style loader runs with that text; index 0 takes the paged loader.
        if(selectedStyleIndex != 0) {
            spinner.setSelection(selectedStyleIndex);
            selectedStyle = spinner.getSelectedItem().toString();
            getUserMatchId_Styles();
        } else {
            getUserMatchId();
        }

        if (mNestedScroll != null) {
            mNestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The latest offset is kept so a trip to a profile can hand it back.
                    currentY = scrollY;
                    // on scroll change we check height
                    // if scrollY = (top child's measured height - current scroll view height) - it reached it's bottom
                    if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                        // Only unfiltered mode pages, and only while likesCount is below
                        // fullCount. Example: with 100 likes, the first bottom hit raises
                        // likesCount from 40 to 80. FetchMatchInformation then sees 100 - 80 = 20
                        // ≤ 40 and sets likesCount to 100, so the next bottom hit does nothing.
                        if(likesCount != fullCount && selectedStyleIndex == 0) {
                            // After the reload the view returns 10 pixels above the old bottom,
                            // near where the user stopped.
                            currentPosition = (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) - 10;
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            mRecyclerView.setVisibility(View.GONE);
                            mLinearLayoutPlayer.setVisibility(View.GONE);
                            likesCount += SHOWEDCOUNTOFLIKES; // 40 to 80 for example
                            // The whole list is rebuilt from the query, not appended to, so the
                            // old rows are cleared and the player is released first.
                            resultsLikes.clear();
                            notNullMediaPlayer();
                            mPlayFlag = false;
                            getUserMatchId();
                        }
                    }
                }
            });
        }
    }

    /**
     * The runnable re-posts itself every second until onDestroy removes it and moves the seek bar
     * to the player's position in whole seconds. It keeps running while mediaPlayer is null and
     * just skips the update.
     */
    private void rewindByMediaPlayerPlaying() {
        // For progress bar in real time, depending on media position
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if(mediaPlayer != null) {
                    int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000; // In seconds
                    mSeekBar.setProgress(mCurrentPosition);
                }
                handler.postDelayed(this, 1000);
            }

        });
    }

    /**
     * Only drags by the user seek. The runnable and onPrepared call setProgress with fromUser
     * false, so they never move the player. Progress counts seconds: a drag to 75 seeks to 75000
     * ms.
     */
    private void rewindBySeekBar() {
        // PROGRESS BAR
        // Position Bar
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Change the current position
                if(mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void progressBarOnInit() {
        mylikesDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId).child("mylikes");
        mylikesDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Routes a play-button tap. While playing, a tap on another known row switches track and a tap
     * on the same row pauses. While paused, the same row resumes and any other row starts fresh.
     * Example: row 2 plays; tapping row 5 switches, tapping row 2 pauses, and tapping row 2 again
     * resumes. With no player at all, the tap always starts fresh.
     */
    private void mediaPlayerRules() {
        mLikesAdapter.setOnItemClickListener(new LikesAdapter.OnitemClickListener() {
            @Override
            public void onItemClick(ImageButton b, View v, LikesObjects likeObject, int position) {
                if(mediaPlayer != null) {
                    if(mediaPlayer.isPlaying()) {
                        // lastPosition is -1 until the first track of the list starts, so a row at
                        // index 0 is not mistaken for the previous track.
                        if(lastPosition != -1 && lastPosition != position) {
                            mediaPlayerChangeTrackWhilePlaying(position, likeObject, b);
                        } else {
                            mediaPlayerPause(b);
                        }
                    } else {
                        if(lastPosition == position && lastPosition != -1) {
                            mediaPlayerResume(b);
                        } else {
                            mediaPlayerWhenAllStopped(position,likeObject, b);
                        }
                    }
                } else {
                    mediaPlayerWhenAllStopped(position,likeObject, b);
                }
            }
        });
    }

    /**
     * Rebuilds the list when the user picks a style. It resets the scroll target, hides the list
     * and player, clears the rows and stops sound before the new query runs.
     */
    private void spinnerChangeItem() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                check++;
                // The spinner reports a selection once on its own when first laid out; counting
                // callbacks lets only the second and later ones reload.
                if(check > 1) {
                    selectedStyleIndex = spinner.getSelectedItemPosition();
                    // If this option is requested
                    selectedStyle = spinner.getSelectedItem().toString();
                    currentPosition = 0;
                    mRecyclerView.setVisibility(View.GONE);
                    mLinearLayoutPlayer.setVisibility(View.GONE);
                    resultsLikes.clear();
                    // The notify runs before the query, so the adapter shows no rows from the
                    // cleared list while the load is pending.
                    mLikesAdapter.notifyDataSetChanged();
                    notNullMediaPlayer();
                    mPlayFlag = false;
                    // The row of the last track may not exist in the new list.
                    lastPosition = -1;
                    // An ArrayAdapter's item id equals its position, so id 0 is the first entry,
                    // the unfiltered choice.
                    if(spinner.getSelectedItemId() != 0) {
                        getUserMatchId_Styles();
                    } else {
                        getUserMatchId();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Handles taps on a row's picture through the adapter's second listener type. It opens that
     * musician's profile with the current filter and scroll offset. This screen is not finished
     * here, unlike in the menu handlers, and the player is released before leaving.
     */
    private void goToUserProfile() {
        mLikesAdapter.setOnItemClickListener(new LikesAdapter.OnitemClickListener2() {
            @Override
            public void onItemClick2(ImageView img, View v, LikesObjects likeObject, int position) {
                img.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
                notNullMediaPlayer();
                Intent i = new Intent(v.getContext(), ProfileActivity.class);
                Bundle b = new Bundle();
                b.putString("likeId", likeObject.getUserId());
                b.putString("name", likeObject.getName());
                b.putString("userType", userType);
                b.putInt("selectedStyleIndex", selectedStyleIndex);
                b.putInt("currentPosition", currentY);
                b.putBoolean("myPage",false); // not MYPAGE because of false
                b.putBoolean("isMatch",false);
                i.putExtras(b);
                v.getContext().startActivity(i);
            }
        });
    }

    /**
     * Marks matches as checked by writing uncheckedMatches false, then reads the user node once.
     * It shows the unread chat icon only when unreadMessages is present and true; a missing value
     * keeps the default icon.
     */
    private void getCheckStatus() {
        currentUsersDb.child("uncheckedMatches").setValue(false);
        currentUsersDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.child("unreadMessages").getValue() != null && (boolean) dataSnapshot.child("unreadMessages").getValue()) {
                        mMessages.setImageResource(R.drawable.chatbubbleswithellipsis_unread);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Does nothing when there is no player. Afterward mediaPlayer is null, so the seek runnable,
     * the focus callback and the tap router all see "no player". Every exit path and every reload
     * call it.
     */
    private void notNullMediaPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.stop(); // stop play at all (if it is PLAYING)
            mediaPlayer.reset(); // reset the MediaPlayer to its uninitialized state. After calling this method, you will have to initialize it again by setting the data source and calling prepare().
            mediaPlayer.release(); // free the player's resources
            mediaPlayer = null;
        }
    }

    /**
     * Switches from a playing track to another row. It resets the old row's icon through
     * lastPosition, records the new row before changeTrackButtons reads it, releases the old
     * player and starts a new one preparing. Sound begins in onPrepared, but mPlayFlag is already
     * true once setup returns without error.
     */
    private void mediaPlayerChangeTrackWhilePlaying(int position, LikesObjects likeObject, ImageButton b) {
        ((LikesViewHolders)mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(lastPosition))).mLikesPlay.setImageResource(R.drawable.playbutton);
        lastPosition = position;

        b.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));

        mediaPlayer.stop(); // stop play at all (if it is PLAYING)
        mediaPlayer.reset(); // reset the MediaPlayer to its uninitialized state. After calling this method, you will have to initialize it again by setting the data source and calling prepare().
        mediaPlayer.release(); // free the player's resources
        mediaPlayer = null;

        // Turn on the progressBar
        mSeekBar.setEnabled(true);

        // And write the song and artist name
        mSongName.setText(likeObject.getSongName().toString());
        mArtistName.setText(likeObject.getName().toString());

        // And show these texts
        mSeekBar.setVisibility(View.VISIBLE);
        mArtistName.setVisibility(View.VISIBLE);
        mSongName.setVisibility(View.VISIBLE);
        mLinearLayoutPlayer.setVisibility(View.VISIBLE);

        changeTrackButtons(lastPosition, likeObject, b);

        // Get on the "Pause" image
        b.setImageResource(R.drawable.pausebarscolor);

        try {
            // Create new media player
            mediaPlayer = new MediaPlayer();
            // Set media audio source
            mediaPlayer.setDataSource(likeObject.getSongUrl());
            mediaPlayer.prepareAsync(); // prepare async to not block main thread
            mediaPlayer.setLooping(true); // repeat tracks after its end of play at all
            // The prepared callback arrives through the main thread's looper, which cannot run
            // before this method returns, so a listener registered after prepareAsync still
            // catches it.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    b.setEnabled(true);
                    mSeekBar.setProgress(0);
                    // The maximum is in whole seconds to match the runnable's progress units; a
                    // 215400 ms track gives 215.
                    mSeekBar.setMax(player.getDuration() / 1000); // In seconds
                    player.start();
                }
            });
        } catch (IOException e) {
            // A song address the player cannot open leaves the row stopped.
            notNullMediaPlayer();
            b.setImageResource(R.drawable.playbutton);
            mPlayFlag = false;
            return;
        }
        mPlayFlag = true;
    }

    /**
     * Pause and resume keep the same player and lastPosition, so resuming continues from the
     * paused spot; only the icon and mPlayFlag change.
     */
    private void mediaPlayerPause(ImageButton b) {
        mediaPlayer.pause();
        b.setImageResource(R.drawable.playbutton);
        b.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
        mPlayFlag = false;
    }

    private void mediaPlayerResume(ImageButton b) {
        mediaPlayer.start();
        b.setImageResource(R.drawable.pausebarscolor);
        b.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
        mPlayFlag = true;
    }

    /**
     * Starts a row's track when nothing is playing, and returns at once if mPlayFlag is still
     * true. After a pause, lastPosition is set, so the paused row's icon is reset and its player
     * is released before the new one starts.
     */
    private void mediaPlayerWhenAllStopped(int position, LikesObjects likeObject, ImageButton b) {
        if(!mPlayFlag) {
            // If another track was already playing,
            if(lastPosition != -1) {
                ((LikesViewHolders)mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(lastPosition))).mLikesPlay.setImageResource(R.drawable.playbutton);
                notNullMediaPlayer();
            }

            b.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));

            // lastPosition must be updated before changeTrackButtons and before the next tap,
            // which compares against it.
            lastPosition = position;
            // Turn on the progressBar
            mSeekBar.setEnabled(true);

            // And write the song and artist name
            mSongName.setText(likeObject.getSongName().toString());
            mArtistName.setText(likeObject.getName().toString());

            // And show these texts
            mSeekBar.setVisibility(View.VISIBLE);
            mArtistName.setVisibility(View.VISIBLE);
            mSongName.setVisibility(View.VISIBLE);
            mLinearLayoutPlayer.setVisibility(View.VISIBLE);

            changeTrackButtons(lastPosition, likeObject, b);

            // Get on the "Pause" image
            b.setImageResource(R.drawable.pausebarscolor);

            try {
                // Create new media player
                mediaPlayer = new MediaPlayer();
                // Set media audio source
                mediaPlayer.setDataSource(likeObject.getSongUrl());
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
                mediaPlayer.setLooping(true); // repeat tracks after its end of play at all
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        b.setEnabled(true);
                        mSeekBar.setProgress(0);
                        mSeekBar.setMax(player.getDuration() / 1000); // In seconds
                        player.start();
                    }
                });
            } catch (IOException e) {
                // A song address the player cannot open leaves the row stopped.
                notNullMediaPlayer();
                b.setImageResource(R.drawable.playbutton);
                return;
            }
            mPlayFlag = true;
        }
    }

    /**
     * Loads the paged, unfiltered list. The spinner stays disabled until the list or the empty
     * message shows, so no second load can start meanwhile. Entries come ordered by time, oldest
     * first, and both counters are set to the entry count before any musician lookup starts.
     */
    private void getUserMatchId() {
        // A sorted result so we reverse it later and got the newest like
        mNoLikes.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        spinner.setEnabled(false);
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        if(userType.equals("Musician")) {
            DatabaseReference matchDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(currentUserId).child("mylikes").child("yeps");
            matchDb.orderByChild("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        currentCount = (int) dataSnapshot.getChildrenCount();
                        fullCount = (int) dataSnapshot.getChildrenCount();
                        for(DataSnapshot match: dataSnapshot.getChildren()) {
                            // Musician entries each hold a boolean isMatch, unboxed straight from
                            // the snapshot.
                            boolean isMatch = (boolean) match.child("isMatch").getValue();
                            FetchMatchInformation(match.getKey(), isMatch, dataSnapshot.getChildrenCount());
                        }
                    } else {
                        // No entries at all: nothing is fetched, so this branch itself re-enables
                        // the spinner and shows the empty text.
                        spinner.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        mNoLikes.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        if(userType.equals("Listener")) {
            // A Listener's likes are stored under connections/yeps, and every row gets isMatch
            // false.
            DatabaseReference matchDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Listener").child(currentUserId).child("connections").child("yeps");
            matchDb.orderByChild("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        currentCount = (int) dataSnapshot.getChildrenCount();
                        fullCount = (int) dataSnapshot.getChildrenCount();
                        for(DataSnapshot match: dataSnapshot.getChildren()) {
                            FetchMatchInformation(match.getKey(), false, dataSnapshot.getChildrenCount());
                        }
                    } else {
                        spinner.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        mNoLikes.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Same two queries as getUserMatchId, but every entry is fetched and filtered by style, with
     * no paging. stylesLikesCount is reset so it counts only this query's lookups.
     */
    private void getUserMatchId_Styles() {
        // A sorted result so we reverse it later and got the newest like
        mNoLikes.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        spinner.setEnabled(false);
        stylesLikesCount = 0;
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        if(userType.equals("Musician")) {
            DatabaseReference matchDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(currentUserId).child("mylikes").child("yeps");
            matchDb.orderByChild("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        currentCount = (int) dataSnapshot.getChildrenCount();
                        fullCount = (int) dataSnapshot.getChildrenCount();
                        for(DataSnapshot match: dataSnapshot.getChildren()) {
                            boolean isMatch = (boolean) match.child("isMatch").getValue();
                            FetchMatchInformation_Styles(match.getKey(), isMatch, dataSnapshot.getChildrenCount());
                        }
                    } else {
                        spinner.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        mNoLikes.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        if(userType.equals("Listener")) {
            DatabaseReference matchDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Listener").child(currentUserId).child("connections").child("yeps");
            matchDb.orderByChild("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        currentCount = (int) dataSnapshot.getChildrenCount();
                        fullCount = (int) dataSnapshot.getChildrenCount();
                        for(DataSnapshot match: dataSnapshot.getChildren()) {
                            FetchMatchInformation_Styles(match.getKey(), false, dataSnapshot.getChildrenCount());
                        }
                    } else {
                        spinner.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        mNoLikes.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Fetches one liked musician and decides whether it falls inside the current window. Entries
     * beyond likesCount, counted in the order callbacks arrive, only decrease currentCount; the
     * rest become rows. Example: fullCount 100 and likesCount 40. The first 60 callbacks take
     * currentCount from 100 to 40, and the last 40 are added. When the list reaches 40, it is
     * reversed so the newest shows first.
     */
    private void FetchMatchInformation(String key, boolean isMatch, long childrenCount) {
        DatabaseReference musicianDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(key);
        musicianDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    // When at most one window is left beyond the current one, the window grows to
                    // cover everything. For example, 70 likes give 70 - 40 = 30 ≤ 40, so
                    // likesCount becomes 70; 25 likes give a negative difference, so likesCount
                    // becomes 25.
                    if((fullCount - likesCount) <= SHOWEDCOUNTOFLIKES) {
                        likesCount = fullCount;
                    }

                    if(currentCount > likesCount) {
                        currentCount--;
                    } else {
                        if(resultsLikes.size() <= likesCount) {
                            String userId = dataSnapshot.getKey();
                            String name = "", profileImageUrl = "default", songUrl = "", songUrl2 = "noSong",
                                    songUrl3 = "noSong", songName = "My Track #1", songName2 = "My Track #2", songName3 = "My Track #3",
                                    style = "";

                            // Missing fields keep their defaults: "default" image, empty name and
                            // style, "My Track #n" titles and "noSong" for second and third URLs.
                            Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                            if(map.get("name") != null) {
                                name = map.get("name").toString();
                            }
                            if(map.get("profileImageUrl") != null && !map.get("profileImageUrl").toString().equals("default")) {
                                profileImageUrl = map.get("profileImageUrl").toString();
                            }
                            if(map.get("style") != null) {
                                style = map.get("style").toString();
                            }
                            if(map.get("songName") != null) {
                                songName = map.get("songName").toString();
                            }
                            if(map.get("songName2") != null) {
                                songName2 = map.get("songName2").toString();
                            }
                            if(map.get("songName3") != null) {
                                songName3 = map.get("songName3").toString();
                            }

                            // songsCount is stored as a long and defaults to 1. A second URL is
                            // read only for 2 or 3 songs and a third only for 3, so a two-song
                            // musician keeps songUrl3 at "noSong".
                            long songsCount = 1;
                            if(map.get("songsCount") != null) {
                                songsCount = (long) map.get("songsCount");
                            }
                            if(map.get("songUrl") != null) {
                                songUrl = map.get("songUrl").toString();
                            }
                            if(songsCount == 2) {
                                if(map.get("songUrl2") != null) {
                                    songUrl2 = map.get("songUrl2").toString();
                                }
                            }
                            if(songsCount == 3) {
                                if(map.get("songUrl3") != null) {
                                    songUrl2 = map.get("songUrl2").toString();
                                    songUrl3 = map.get("songUrl3").toString();
                                }
                            }

                            LikesObjects obj = new LikesObjects(userId, name, profileImageUrl, isMatch, "Musician", songUrl, songUrl2, songUrl3,
                                    songName, songName2, songName3, style, songsCount);
                            resultsLikes.add(obj);
                            mLikesAdapter.notifyDataSetChanged();
                        }

                        // The last needed row has arrived. The list is reversed to newest first,
                        // and the progress bar gives way to the list after 300 ms. The scroll is
                        // posted so it runs after the newly visible rows are laid out.
                        if(resultsLikes.size() == likesCount) {
                            Collections.reverse(resultsLikes);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    spinner.setEnabled(true);
                                    mNestedScroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mNestedScroll.scrollTo(0, currentPosition);
                                        }
                                    });
                                }
                            }, 300);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Style-mode counterpart of FetchMatchInformation. Every existing musician counts toward
     * stylesLikesCount, but only those whose stored style equals selectedStyle become rows; a
     * missing style never matches. When the count reaches the query's entry count, it shows either
     * the empty text or the reversed list.
     */
    private void FetchMatchInformation_Styles(String key, boolean isMatch, long childrenCount) {
        DatabaseReference musicianDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(key);
        musicianDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    stylesLikesCount++;
                    if(selectedStyle.equals(dataSnapshot.child("style").getValue())) {
                        String userId = dataSnapshot.getKey();
                        String name = "", profileImageUrl = "default", songUrl = "", songUrl2 = "noSong", songUrl3 = "noSong",
                                songName = "My Track #1", songName2 = "My Track #2", songName3 = "My Track #3", style = "";

                        Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                        if(map.get("name") != null) {
                            name = map.get("name").toString();
                        }
                        if(map.get("profileImageUrl") != null && !map.get("profileImageUrl").toString().equals("default")) {
                            profileImageUrl = map.get("profileImageUrl").toString();
                        }
                        if(map.get("style") != null) {
                            style = map.get("style").toString();
                        }
                        if(map.get("songName") != null) {
                            songName = map.get("songName").toString();
                        }
                        if(map.get("songName2") != null) {
                            songName2 = map.get("songName2").toString();
                        }
                        if(map.get("songName3") != null) {
                            songName3 = map.get("songName3").toString();
                        }

                        long songsCount = 1;
                        if(map.get("songsCount") != null) {
                            songsCount = (long) map.get("songsCount");
                        }
                        if(map.get("songUrl") != null) {
                            songUrl = map.get("songUrl").toString();
                        }
                        if(songsCount == 2) {
                            if(map.get("songUrl2") != null) {
                                songUrl2 = map.get("songUrl2").toString();
                            }
                        }
                        if(songsCount == 3) {
                            if(map.get("songUrl3") != null) {
                                songUrl2 = map.get("songUrl2").toString();
                                songUrl3 = map.get("songUrl3").toString();
                            }
                        }

                        LikesObjects obj = new LikesObjects(userId, name, profileImageUrl, isMatch, "Musician", songUrl, songUrl2, songUrl3,
                                songName, songName2, songName3, style, songsCount);
                        resultsLikes.add(obj);
                        mLikesAdapter.notifyDataSetChanged();
                    }
                    if(stylesLikesCount == childrenCount) {
                        if(resultsLikes.size() == 0) {
                            mProgressBar.setVisibility(View.GONE);
                            mNoLikes.setVisibility(View.VISIBLE);
                            spinner.setEnabled(true);
                        } else {
                            Collections.reverse(resultsLikes);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setEnabled(true);
                                    mProgressBar.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    mNestedScroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mNestedScroll.scrollTo(0, currentPosition);
                                        }
                                    });
                                }
                            }, 300);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Returns the field itself, so the adapter and this activity share one list.
     */
    private List<LikesObjects> getDataSetLikes() {
        return resultsLikes;
    }

    /**
     * Plays another song of the loaded musician, called from the track arrows. Only the song name
     * changes, and the old player is released first. The new player starts only if mPlayFlag is
     * true, so switching while paused loads the new song paused at 0 seconds. A null URL leaves no
     * player at all.
     */
    public void changeTrack(String url, String songName) {
        notNullMediaPlayer();

        // Turn on the progressBar
        mSeekBar.setEnabled(true);

        // And write the song name
        mSongName.setText(songName);

        if(url != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        mSeekBar.setProgress(0);
                        mSeekBar.setMax(player.getDuration() / 1000); // In seconds
                        if(mPlayFlag) {
                            player.start();
                        }
                    }
                });
            } catch (IOException e) {
                // A song address the player cannot open leaves the row stopped.
                notNullMediaPlayer();
                ((LikesViewHolders)mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(lastPosition))).mLikesPlay.setImageResource(R.drawable.playbutton);
                mPlayFlag = false;
            }
        }
    }

    /**
     * Sets up the arrows for a newly loaded row. It resets currentTrackNum to 1 and replaces both
     * arrow listeners, which capture this likeObject and songsCount, so the arrows act on the last
     * loaded row. One song hides the arrows. With three songs, next goes 1→2 (songUrl2) and then
     * 2→3 (songUrl3, next greyed); another next does nothing because currentTrackNum equals
     * songsCount.
     */
    private void changeTrackButtons(int position, LikesObjects likeObject, ImageButton b) {
        currentTrackNum = 1;
        long songsCount = likeObject.getSongsCount();

        if(songsCount > 1) {
            mSongsCountImage.setVisibility(View.VISIBLE);
            mNextTrack.setVisibility(View.VISIBLE);
            mPreviousTrack.setVisibility(View.VISIBLE);

            mNextTrack.setImageResource(R.drawable.nexttrack);
            mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
            if(songsCount == 2) {
                mSongsCountImage.setImageResource(R.drawable.image1in2);
            }
            if(songsCount == 3) {
                mSongsCountImage.setImageResource(R.drawable.image1in3);
            }
        } else {
            mSongsCountImage.setVisibility(View.GONE);
            mNextTrack.setVisibility(View.GONE);
            mPreviousTrack.setVisibility(View.GONE);
        }

        mNextTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only counts of 2 and 3 are handled; any other count greater than 1 shows the
                // arrows, but their clicks change nothing.
                if(songsCount == 2) {
                    if(currentTrackNum < songsCount) {
                        currentTrackNum++;
                        if(currentTrackNum == 2) {
                            mSongsCountImage.setImageResource(R.drawable.image2in2);
                            mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                            mPreviousTrack.setImageResource(R.drawable.previoustrack);
                            changeTrack(likeObject.getSongUrl2(), likeObject.getSongName2());
                        }
                    }
                }
                if(songsCount == 3) {
                    if(currentTrackNum < songsCount) {
                        currentTrackNum++;
                        if(currentTrackNum == 2) {
                            mSongsCountImage.setImageResource(R.drawable.image2in3);
                            mNextTrack.setImageResource(R.drawable.nexttrack);
                            mPreviousTrack.setImageResource(R.drawable.previoustrack);
                            changeTrack(likeObject.getSongUrl2(), likeObject.getSongName2());
                        }
                        if(currentTrackNum == 3) {
                            mSongsCountImage.setImageResource(R.drawable.image3in3);
                            mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                            mPreviousTrack.setImageResource(R.drawable.previoustrack);
                            changeTrack(likeObject.getSongUrl3(), likeObject.getSongName3());
                        }
                    }
                }
            }
        });

        mPreviousTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of next: with three songs, previous goes 3→2 and then 2→1, greying itself
                // at track 1.
                if(songsCount == 2) {
                    if(currentTrackNum > 1) {
                        currentTrackNum--;
                        if(currentTrackNum == 1) {
                            mSongsCountImage.setImageResource(R.drawable.image1in2);
                            mNextTrack.setImageResource(R.drawable.nexttrack);
                            mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                            changeTrack(likeObject.getSongUrl(), likeObject.getSongName());
                        }
                    }
                }
                if(songsCount == 3) {
                    if(currentTrackNum > 1) {
                        currentTrackNum--;
                        if(currentTrackNum == 1) {
                            mSongsCountImage.setImageResource(R.drawable.image1in3);
                            mNextTrack.setImageResource(R.drawable.nexttrack);
                            mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                            changeTrack(likeObject.getSongUrl(), likeObject.getSongName());
                        }
                        if(currentTrackNum == 2) {
                            mSongsCountImage.setImageResource(R.drawable.image2in3);
                            mNextTrack.setImageResource(R.drawable.nexttrack);
                            mPreviousTrack.setImageResource(R.drawable.previoustrack);
                            changeTrack(likeObject.getSongUrl2(), likeObject.getSongName2());
                        }
                    }
                }
            }
        });
    }

    /**
     * Menu handler. It animates the tapped view, releases the player and opens the target screen
     * with userType. finish() removes this screen from the back stack; the three handlers below
     * follow the same pattern.
     */
    public void goToSettings(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
        notNullMediaPlayer();
        Intent i = new Intent(LikesActivity.this, SettingsActivity.class);
        i.putExtra("userType", userType);
        startActivity(i);
        finish();
    }

    public void goToMain(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
        notNullMediaPlayer();
        Intent i = new Intent(LikesActivity.this, MainActivity.class);
        i.putExtra("userType", userType);
        startActivity(i);
        finish();
    }

    public void goToMessages(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
        notNullMediaPlayer();
        Intent i = new Intent(LikesActivity.this, MessagesActivity.class);
        i.putExtra("userType", userType);
        startActivity(i);
        finish();
    }

    public void goToRatings(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(LikesActivity.this, R.anim.imageanim));
        notNullMediaPlayer();
        Intent i = new Intent(LikesActivity.this, RatingsActivity.class);
        i.putExtra("userType", userType);
        startActivity(i);
        finish();
    }

    /**
     * Gain constants are positive and loss constants negative, so the sign decides resume or
     * pause. Nothing happens unless mPlayFlag is true, so a track the user paused stays paused
     * when focus returns. A loss pauses without clearing mPlayFlag, which lets the next gain
     * resume it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer != null && mPlayFlag) {
            if (focusChange > 0) { // resume back the player * ♫ ♪・UNPAUSE
                mediaPlayer.start();
            } else { // Pause playback * ♫ ♪・PAUSE
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Releases the player and finishes the screen without calling the superclass.
     */
    @Override
    public void onBackPressed() {
        notNullMediaPlayer();
        finish();
    }

    /**
     * The seek bar runnable, the player and the audio focus end with the screen, however it is
     * left.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        notNullMediaPlayer();
        if(mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
    }
}
