/*
 * Runs the main swipe screen: it loads other musicians' cards from the "Index" node of the
 * realtime database in windows of numeric keys, plays the top card's track with a MediaPlayer, and
 * on a like or dislike writes connection, chat-key and rating data under "Users" before moving to
 * the next card. After the sign-in check, checkUserType (or getListener) settles on Musician or
 * Listener, stores the time-zone offset and calls getOtherMusicianV2, whose callback fills
 * rowItems and starts the first track through nextSong. Element 0 of rowItems is the card whose
 * track plays, mediaPlayer is rebuilt for each track, and mPlayFlag carries the play or pause
 * choice from one track to the next. A once-a-second handler tick advances listenedSeconds and
 * passedSeconds, and each swipe path checks them, so a card can only leave after enough listening.
 * Leaving for another screen releases the player first, and the goTo methods also save the
 * visualizer toggle.
 */
package com.valrenia.youmus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.chibde.visualizer.BarVisualizer;
import com.valrenia.youmus.Additional.AppRater;
import com.valrenia.youmus.Additional.CustomDialogClass;
import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.Cards.Cards;
import com.valrenia.youmus.Cards.arrayAdapter;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Messages.MessagesActivity;
import com.valrenia.youmus.Ratings.RatingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

/**
 * Implementing OnAudioFocusChangeListener lets initComponents pass the activity itself to
 * requestAudioFocus, so focus changes arrive in onAudioFocusChange, which pauses or resumes the
 * current player.
 */
public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Static, so getUserType() returns whatever the last MainActivity set. It starts as the
     * "userType" extra and is then overwritten by checkUserType() or getListener() from the
     * database.
     */
    private static String UserType;

    private ImageButton mLikes, mMessages;
    private LinearLayout mLinearLayout, mLinearLayoutPlayer;
    private View mView, mBorderUp;
    private SeekBar mSeekBar;

    /**
     * Created during construction on the main thread, so it posts to the main looper. It carries
     * the one-second playback tick and the delayed first nextSong, and onDestroy clears both with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();

    /**
     * Cards added in the current load. Each loader stops adding once it reaches its cap, and
     * reloadMusiciansList sets it back to 0 before a new load.
     */
    private long showedCount = 0;
    /**
     * The window bounds are inclusive keys of "Index", 60 wide, and move by DELTA_FOR_PERFORM, so
     * the windows 1..60, 61..120 and so on never overlap. check counts spinner selection
     * callbacks, so the spinner listener can skip the first one.
     */
    private int startAtOtherMusicians = 1, endAtOtherMusicians = 60, check = 0;

    private TextView mCurrentTime, mFullTime;

    private ImageView mSongsCountImage;
    private ImageButton mPlay, mNextTrack, mPreviousTrack;
    private TextView mSongName, mSongStyle;
    private ProgressBar mProgressBar;
    private MediaPlayer mediaPlayer;

    private Spinner spinner;

    private AudioManager mAudioManager;

    /**
     * currentTrackNum is the 1-based position inside the current card's tracks. listenedSeconds
     * counts ticks while the player is actually playing, and passedSeconds counts every tick. Only
     * threadForMediaPlayer resets all three, so switching tracks within a card keeps the time
     * already counted for that card.
     */
    private int currentTrackNum, listenedSeconds = 0, passedSeconds = 0;
    /**
     * lastKey holds the chat key read back from an existing like, so the same key is written on
     * both sides instead of a new one.
     */
    private String currentTrackUrl, selectedStyle, lastKey;

    private String currentUserId;
    private DatabaseReference usersDb, currentUsersDb, mylikesDb;
    private FirebaseAuth mAuth;
    private FirebaseUser user;
    /**
     * The list shown by array_Adapter. Index 0 is the top card: nextSong plays it and
     * removeFirstObjectInAdapter removes it. Every change here is followed by
     * notifyDataSetChanged.
     */
    private List<Cards> rowItems;
    private arrayAdapter array_Adapter;
    private SwipeFlingAdapterView flingContainer;
    private ImageButton like, dislike;

    private OnSwipeTouchListener onSwipeTouchListener;

    public String NotUserType;
    private Date currentTime = Calendar.getInstance().getTime();

    /**
     * Upper bounds on cards added per load: the first for the unfiltered loader, the second for
     * the style-filtered one.
     */
    private static final long SHOWEDCOUNTOFCARDS = 30, SHOWEDCOUNTOFCARDS_STYLES = 30;
    /**
     * The swipe gate passes when listenedSeconds > 7, or listenedSeconds is above half the track
     * length in whole seconds, or passedSeconds > 25. Example: for a 10 s track, 10000 / 1000 *
     * 0.5 = 5.0, so 6 seconds of playback are enough. For a 4-minute track the 7-second rule
     * applies first.
     */
    private static final long SECONDS_NEED_TO_LISTEN = 7, SECONDS_NEED_TO_PASSED = 25;
    private static final double MIN_TRACK_PERCENTAGE_TO_LISTEN = 0.5;
    /**
     * Together with the two constants below, this decides when userIndex is written: only when
     * -index % 10 <= 2 and -index > 10. Example: index -21.0 gives 21.0 % 10 = 1.0 and 21 > 10, so
     * it is written. Index -12.5 gives 2.5, so it is not.
     */
    private static final long INDEX_UPDATE_LIMIT_FREQUENCY = 2;
    private static final long MOD_INDEX_UPDATE_LIMIT_FREQUENCY = 10;
    private static final long MIN_INDEX_FOR_CALCULATION = 10;
    /**
     * Both weights feed index = round(((swipes + boosts) * 0.5 + rating * 0.5) * 100) / 100, which
     * keeps two decimals. Example: swipes -1, boosts 0, rating -40 gives (-0.5 - 20) * 100 =
     * -2050, so the index is -20.5.
     */
    private static final double SWIPES_COEFFICIENT = 0.5;
    private static final double RATING_COEFFICIENT = 0.5;
    /**
     * The step added to both window bounds when a window gives too few cards or the deck runs
     * empty.
     */
    private static final int DELTA_FOR_PERFORM = 60;

    /**
     * The last current position split into minutes and seconds by calculateCurrentTrackTime.
     */
    private int sek;
    private int min;

    /**
     * loaded turns true in loadingCardsIsFinishedCondition and false at each reload. It keeps
     * onAdapterAboutToEmpty from starting a second load while one is running.
     */
    private boolean loaded = false;
    /**
     * first is false until the first track of a load has been started. It is reset in
     * reloadMusiciansList.
     */
    private boolean first = false;
    /**
     * The user's play or pause choice. A new or switched track only starts playing when it is
     * true, and the play button flips it even with no player loaded, so the choice waits for the
     * next prepared track.
     */
    private boolean mPlayFlag = false;
    /**
     * Whether card visualizers are drawn at alpha 0.5 or hidden at 0. It is read from the
     * "visualizer" preferences and written back only by the goTo methods.
     */
    private boolean barVisualizatorEnabled = true;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private AudioWaveView mWave;
    /**
     * Waveform data for mWave. Each track load refills it with random values, and the prepared
     * listener hands it to mWave once the track is ready.
     */
    private byte result[];

    /**
     * Static access for other screens, returning whatever value the last MainActivity left in
     * UserType.
     */
    public static String getUserType() {
        return UserType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these steps matters. The auth check sets currentUserId before the database
        // paths are built, and onSwipeListener() creates onSwipeTouchListener before
        // initComponents() attaches it to the layouts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // user can be null here. If it is, the auth check below finishes the activity before user
        // is read.
        user = FirebaseAuth.getInstance().getCurrentUser();
        mAuth = FirebaseAuth.getInstance();

        //Check current user id if already is logged if not go back to login page
        checkCurrentUserIdExisting();
        // checkCurrentUserIdExisting calls finish() when no one is signed in, which makes
        // isFinishing() true. Returning here keeps the database paths from being built with a null
        // currentUserId.
        if (isFinishing()) return;

        //Get user type, listener or musician
        getUserTypeFromExtras();

        onSwipeListener();

        //Initialize all components
        initComponents();

        //Check if user is a musician or a listener
        checkUserType();

        //Loading ProgressBar
        progressBarOnInit();

        //player
        playButtonListener();

        // Connects the SeekBar and the waveform to seeking in the current player.
        rewindBySeekBar();

        // Starts the one-second tick. It reposts itself until onDestroy removes it.
        rewindByMediaPlayerPlaying();

        //Swipe cards
        flingContainerMethods();
        // Sets both card click listeners on the adapter: the image tap for the info dialog and the
        // visualizer tap for the toggle.
        flingContainerOnClickListener();

        AppRater.app_launched(this);
    }

    /**
     * Builds the swipe gesture listener that initComponents attaches to both layouts: a right
     * swipe opens LikesActivity and a left swipe opens MessagesActivity, each with the current
     * UserType.
     */
    private void onSwipeListener() {
        onSwipeTouchListener = new OnSwipeTouchListener(MainActivity.this) {
            public void onSwipeRight() {
                // The player is released before navigation, so its audio stops and the play icon
                // shows the stopped state.
                notNullMediaPlayer();
                mPlay.setImageResource(R.drawable.playbutton);
                Intent intent = new Intent(MainActivity.this, LikesActivity.class);
                intent.putExtra("userType", UserType);
                startActivity(intent);
                // The transition slides in the same direction as the swipe. Unlike the goTo
                // methods, these paths do not save the visualizer toggle.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
            public void onSwipeLeft() {
                notNullMediaPlayer();
                mPlay.setImageResource(R.drawable.playbutton);
                Intent intent = new Intent(MainActivity.this, MessagesActivity.class);
                intent.putExtra("userType", UserType);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        };
    }

    /**
     * Without a signed-in user, this goes back to the login choice screen, and onCreate stops.
     */
    private void checkCurrentUserIdExisting() {
        // getCurrentUser is read again rather than taken from the user field. The uid stored here
        // is part of every Users path built later.
        if (mAuth.getCurrentUser() != null) {
            currentUserId = mAuth.getCurrentUser().getUid();
        }
        else {
            // Any exception from signOut is swallowed so the user still reaches the login choice
            // screen. CLEAR_TOP removes screens above it if it is already on the stack.
            try {
                mAuth.signOut();
            }
            catch (Exception ignored) {}
            Toast.makeText(MainActivity.this, "You are not logged in!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(MainActivity.this, ChooseLoginRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void initComponents() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream. Later focus changes come to
        // onAudioFocusChange, and onDestroy abandons the focus.
        mAudioManager.requestAudioFocus(MainActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        rowItems = new ArrayList<>();

        usersDb = FirebaseDatabase.getInstance().getReference().child("Users");

        // TextView only scrolls a marquee ellipsize while selected, so long song names can scroll
        // if the layout uses one.
        mSongName = findViewById(R.id.songName); mSongName.setSelected(true);
        mSongStyle = findViewById(R.id.songStyle);
        mSeekBar = findViewById(R.id.seekbar);
        mPlay = findViewById(R.id.play);
        mNextTrack = findViewById(R.id.nexttrack);
        mPreviousTrack = findViewById(R.id.previoustrack);
        mSongsCountImage = findViewById(R.id.songsCountImage);
        mCurrentTime = findViewById(R.id.currenttime);
        mFullTime = findViewById(R.id.fulltime);
        mProgressBar = findViewById(R.id.progressBar2);

        spinner = findViewById(R.id.styleSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.styleListForMain, R.layout.simple_spinner_item_for_main);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_for_main);
        // The listener is set before the adapter. Its check counter skips the first selection
        // callback, so only a real change of style reloads the cards.
        spinnerChangeItem();
        spinner.setAdapter(adapter);

        mLinearLayout = findViewById(R.id.linearLayout);
        mLinearLayoutPlayer = findViewById(R.id.linearLayoutPlayer);
        mView = findViewById(R.id.view);
        mBorderUp = findViewById(R.id.borderMenu);

        // Both layouts pass their touches to the same swipe listener, so a swipe on either one
        // navigates.
        mLinearLayout.setOnTouchListener(onSwipeTouchListener);
        mLinearLayoutPlayer.setOnTouchListener(onSwipeTouchListener);

        mLikes = findViewById(R.id.likes);
        mMessages = findViewById(R.id.messages);

        // The adapter is built over rowItems. Loaders and swipe handlers change rowItems and then
        // call notifyDataSetChanged.
        array_Adapter = new arrayAdapter(this, R.layout.item, rowItems );

        like = findViewById(R.id.like);
        dislike = findViewById(R.id.dislike);
        flingContainer = findViewById(R.id.frame);
        flingContainer.setAdapter(array_Adapter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBorderUp.setVisibility(View.VISIBLE);
        }

        mWave = findViewById(R.id.wave);
        prefs = getApplicationContext().getSharedPreferences("visualizer", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // The toggle defaults to true when "is_visible" has never been saved.
        barVisualizatorEnabled = prefs.getBoolean("is_visible", true);
    }

    private void getUserTypeFromExtras() {
        try {
            // With no extras, getExtras() returns null and the NullPointerException is swallowed.
            // UserType then keeps the static value from before, until checkUserType replaces it.
            UserType = getIntent().getExtras().getString("userType");
        }
        catch (NullPointerException ignored) {}
    }

    private void flingContainerOnClickListener() {
        array_Adapter.setOnItemClickListener(new arrayAdapter.OnitemClickListener() {
            @Override
            public void onItemClick(ImageView view, View view2, Cards obj) {
                String info = obj.getInfo();
                // Loaders set info to "" when a musician has no aboutMe, and for those cards no
                // dialog opens.
                if (!info.equals("")) {
                    CustomDialogClass cdd = new CustomDialogClass(MainActivity.this, info);
                    cdd.show();
                }
            }
        });

        // A second listener of another interface type, for taps on the card's visualizer. It flips
        // barVisualizatorEnabled and sets the alpha to match, and later tracks use the flag when
        // they attach a visualizer.
        array_Adapter.setOnItemClickListener(new arrayAdapter.OnitemClickListener2() {
            @Override
            public void onItemClick2(BarVisualizer barVisualizer, View view2, Cards obj) {
                if (barVisualizatorEnabled) {
                    barVisualizer.setAlpha(0.0f);
                    barVisualizatorEnabled = false;
                }
                else {
                    barVisualizer.setAlpha(0.5f);
                    barVisualizatorEnabled = true;
                }
            }
        });
    }

    private void flingContainerMethods() {
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // The fling view calls this when the top card leaves. The card is dropped only if
                // the swipe gate passes, after its visualizer is released. Otherwise rowItems
                // stays as it is and notifyDataSetChanged redraws the same top card with a toast.
                if (mediaPlayer != null) {
                    if (listenedSeconds > SECONDS_NEED_TO_LISTEN ||
                            listenedSeconds > mediaPlayer.getDuration() / 1000 * MIN_TRACK_PERCENTAGE_TO_LISTEN ||
                            passedSeconds > SECONDS_NEED_TO_PASSED) {
                        Log.d("LIST", "removed object!");
                        try {
                            rowItems.get(0).getBarVisualizer().release();
                        }
                        catch (Exception ignored) {}
                        rowItems.remove(0);
                        array_Adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.listen_music, Toast.LENGTH_SHORT).show();
                        array_Adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.listen_music, Toast.LENGTH_SHORT).show();
                    array_Adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLeftCardExit(Object object) {
                if (mediaPlayer != null) {
                    // The same gate as in removeFirstObjectInAdapter, over the same fields, so a
                    // card that was not removed also writes nothing here.
                    if (listenedSeconds > SECONDS_NEED_TO_LISTEN ||
                            listenedSeconds > mediaPlayer.getDuration() / 1000 * MIN_TRACK_PERCENTAGE_TO_LISTEN ||
                            passedSeconds > SECONDS_NEED_TO_PASSED) {
                        // currentMusicianDataBase and currentListenerDataBase point at the current
                        // user's own record under each type. Only the one matching UserType is
                        // read.
                        Cards obj = (Cards) object;
                        final String userId = obj.getUserId();
                        final DatabaseReference currentMusicianDataBase = usersDb.child("Musician").child(currentUserId);
                        final DatabaseReference currentListenerDataBase = usersDb.child("Listener").child(currentUserId);
                        // UserType must be set by now, either from the extra or from checkUserType
                        // or getListener. Values other than "Musician" or "Listener" skip both
                        // writes but still move to the next card.
                        if (UserType.equals("Musician")) {
                            // A musician's dislike marks the current user under the other
                            // musician's connections/nope, which keeps that card out of later
                            // loads. It then updates the current user's swipe count, youms and
                            // index from the snapshot read here.
                            currentMusicianDataBase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                                    usersDb.child("Musician").child(userId).child("connections").child("nope").child(currentUserId).setValue(true);
                                    currentUserSwipesCountIncrement(dataSnapshot);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                        else if (UserType.equals("Listener")) {
                            // A listener's dislike is written on both sides at once, then the
                            // listener's youms grows by 5 if the node exists. A missing youms is
                            // left absent.
                            usersDb.child("Musician").child(userId).child("connections").child("nope").child(currentUserId).setValue(true);
                            usersDb.child("Listener").child(currentUserId).child("connections").child("nope").child(userId).setValue(true);
                            currentListenerDataBase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.child("youms").getValue(Integer.class) != null) {
                                        int changeRating = dataSnapshot.child("youms").getValue(Integer.class) + 5;
                                        usersDb.child("Listener").child(currentUserId).child("youms").setValue(changeRating);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                        // removeFirstObjectInAdapter has already dropped the swiped card under the
                        // same gate, so nextSong prepares the card now on top.
                        // continueMediaPlayerPlaying then takes over the prepared callback when
                        // mPlayFlag is true.
                        notNullMediaPlayer();
                        nextSong();
                        continueMediaPlayerPlaying();
                    }
                }
            }

            // A like. It follows the same gate and the same next-card steps as onLeftCardExit, but
            // writes a chat key and raises the liked musician's rating.
            public void onRightCardExit(Object object) {
                if (mediaPlayer != null) {
                    if (listenedSeconds > SECONDS_NEED_TO_LISTEN ||
                            listenedSeconds > mediaPlayer.getDuration() / 1000 * MIN_TRACK_PERCENTAGE_TO_LISTEN ||
                            passedSeconds > SECONDS_NEED_TO_PASSED) {
                        Cards obj = (Cards) object;
                        final String userId = obj.getUserId();
                        // push().getKey() makes a new unique child key on the client without
                        // writing anything. It becomes the chat id only if no earlier key exists
                        // for this pair.
                        final String key = FirebaseDatabase.getInstance().getReference().child("Chat").push().getKey();
                        final DatabaseReference currentMusicianDataBase = usersDb.child("Musician").child(currentUserId);
                        final DatabaseReference swipedUserDataBase = usersDb.child("Musician").child(userId);
                        final DatabaseReference currentListenerDataBase = usersDb.child("Listener").child(currentUserId);
                        // The musician branch reads the current user's record, updates the swipe
                        // count, and records the like under mylikes/yeps with a timestamp in
                        // milliseconds and isMatch false.
                        if (UserType.equals("Musician")) {
                            currentMusicianDataBase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                                    currentUserSwipesCountIncrement(dataSnapshot);
                                    Date currentTime = Calendar.getInstance().getTime();
                                    usersDb.child("Musician").child(currentUserId).child("mylikes").child("yeps").child(userId).child("time").setValue(currentTime.getTime());
                                    usersDb.child("Musician").child(currentUserId).child("mylikes").child("yeps").child(userId).child("isMatch").setValue(false);
                                    // connections/yeps/<userId> on the current user exists only if
                                    // the other musician liked this user first. In that case their
                                    // ChatId is reused, so both likes share one chat key.
                                    // Otherwise the new key starts the pair.
                                    if (dataSnapshot.child("connections").child("yeps").child(userId).child("ChatId").getValue() == null) {
                                        usersDb.child("Musician").child(userId).child("connections").child("yeps").child(currentUserId).child("ChatId").setValue(key);
                                        usersDb.child("Musician").child(currentUserId).child("mylikes").child("yeps").child(userId).child("ChatId").setValue(key);
                                        // Here the current user's connections/yeps/<userId> has no
                                        // ChatId, so isConnectionMatch finds a match only if that
                                        // node holds other data.
                                        isConnectionMatch(userId, key);
                                    }
                                    else {
                                        if (dataSnapshot.child("connections").child("yeps").child(userId).child("ChatId").getValue() != null) {
                                            // The key from the earlier like is written to the
                                            // other musician's connections and mylikes and to the
                                            // current user's mylikes, so all three entries carry
                                            // one chat id before the match check.
                                            lastKey = dataSnapshot.child("connections").child("yeps").child(userId).child("ChatId").getValue().toString();
                                            usersDb.child("Musician").child(userId).child("connections").child("yeps").child(currentUserId).child("ChatId").setValue(lastKey);
                                            usersDb.child("Musician").child(userId).child("mylikes").child("yeps").child(currentUserId).child("ChatId").setValue(lastKey);
                                            usersDb.child("Musician").child(currentUserId).child("mylikes").child("yeps").child(userId).child("ChatId").setValue(lastKey);
                                            isConnectionMatch(userId, lastKey);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                            // A second read, running alongside the first, loads the liked
                            // musician's record so their rating can drop by 2 and their youms grow
                            // by 10.
                            swipedUserDataBase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    userRatingIncrementByLike(dataSnapshot, userId);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                        else if (UserType.equals("Listener")) {
                            // The listener branch writes the new key on both sides and a timestamp
                            // on the listener's side, then updates the liked musician's rating.
                            // isConnectionMatch is not called here, so listener likes never create
                            // a match.
                            swipedUserDataBase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                                    Date currentTime = Calendar.getInstance().getTime();
                                    usersDb.child("Musician").child(userId).child("connections").child("yeps").child(currentUserId).child("ChatId").setValue(key);
                                    usersDb.child("Listener").child(currentUserId).child("connections").child("yeps").child(userId).child("ChatId").setValue(key);
                                    usersDb.child("Listener").child(currentUserId).child("connections").child("yeps").child(userId).child("time").setValue(currentTime.getTime());
                                    userRatingIncrementByLike(dataSnapshot, userId);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                            // As in a dislike, the listener earns 5 youms for each swipe that
                            // passes the gate.
                            currentListenerDataBase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.child("youms").getValue(Integer.class) != null) {
                                        int changeRating = dataSnapshot.child("youms").getValue(Integer.class) + 5;
                                        usersDb.child("Listener").child(currentUserId).child("youms").setValue(changeRating);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                        notNullMediaPlayer();
                        nextSong();
                        continueMediaPlayerPlaying();
                    }
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // The reload only runs once the deck is empty and the last load has finished.
                // reloadMusiciansList sets loaded back to false, so a second callback while
                // loading does nothing.
                if (itemsInAdapter == 0 && loaded) {
                    // The window moves past the keys already read, so the next load starts at
                    // unseen musicians.
                    startAtOtherMusicians = startAtOtherMusicians + DELTA_FOR_PERFORM;
                    endAtOtherMusicians = endAtOtherMusicians + DELTA_FOR_PERFORM;
                    notNullMediaPlayer();
                    progressBarOnInit();
                    reloadMusiciansList();
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                // scrollProgressPercent is negative while the card moves left and positive while
                // it moves right. Example: -0.4 gives listenmusic2 alpha 0.4 and listenmusic alpha
                // 0.
                View view = flingContainer.getSelectedView();
                if (mediaPlayer != null) {
                    // The exact opposite of the swipe gate. Before enough listening, only the
                    // "listen to the music" hints fade in. After it, the like and dislike overlays
                    // follow the drag and the hints are hidden.
                    if (listenedSeconds <= SECONDS_NEED_TO_LISTEN &&
                            !(listenedSeconds > mediaPlayer.getDuration() / 1000 * MIN_TRACK_PERCENTAGE_TO_LISTEN) &&
                            passedSeconds <= SECONDS_NEED_TO_PASSED) {
                        // Exceptions such as a null selected view or a missing child are
                        // swallowed, so a drag never crashes the screen.
                        try {
                            view.findViewById(R.id.listenmusic2).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                            view.findViewById(R.id.listenmusic).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                        } catch (Exception ignored) {
                        }
                    }
                    else {
                        try {
                            view.findViewById(R.id.cardViewminus).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                            view.findViewById(R.id.cardViewplus).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                            view.findViewById(R.id.listenmusic2).setAlpha(0);
                            view.findViewById(R.id.listenmusic).setAlpha(0);
                        } catch (Exception ignored) {
                        }
                    }
                }
                else {
                    try {
                        view.findViewById(R.id.listenmusic2).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                        view.findViewById(R.id.listenmusic).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Starts a fresh load for the current window and spinner style. It hides both layouts, empties
     * the deck and clears first and loaded, so the first card found starts playback and the loader
     * shows the deck when it finishes.
     */
    private void reloadMusiciansList() {
        showedCount = 0;
        selectedStyle = spinner.getSelectedItem().toString();
        first = false;
        mLinearLayout.setVisibility(View.GONE);
        mLinearLayoutPlayer.setVisibility(View.GONE);
        rowItems.clear();
        array_Adapter.notifyDataSetChanged();
        loaded = false;
        //Get other musicians
        if (spinner.getSelectedItemId() != 0) {
            getOtherMusicianV2_Style();
        }
        else {
            getOtherMusicianV2();
        }
    }

    private void spinnerChangeItem() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every callback is counted, and the first one is ignored. From the second on, a
                // new style resets the window to 1..60 before reloading.
                check++;
                if (check > 1) {
                    startAtOtherMusicians = 1; endAtOtherMusicians = 60;
                    notNullMediaPlayer();
                    progressBarOnInit();
                    reloadMusiciansList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void continueMediaPlayerPlaying() {
        // Only acts when the user wants playback. MediaPlayer keeps one prepared listener, so this
        // replaces the one loadCurrentTrack just set and always starts the new track.
        if (mediaPlayer != null && mPlayFlag) {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mPlay.setImageResource(R.drawable.pausebarscolor);
                    mPlay.setEnabled(true);
                    mSeekBar.setProgress(0);
                    calculateFullTrackTime(mp);
                    mCurrentTime.setVisibility(View.VISIBLE);
                    mFullTime.setVisibility(View.VISIBLE);
                    mWave.setRawData(result);
                    // The top card's visualizer is released and then attached to the new audio
                    // session. Both steps swallow exceptions, so a card without a visualizer only
                    // loses the visual effect.
                    try {
                        rowItems.get(0).getBarVisualizer().release();
                    } catch (Exception ignored) {
                    }
                    try {
                        rowItems.get(0).getBarVisualizer().setPlayer(mediaPlayer.getAudioSessionId());
                        if (barVisualizatorEnabled) {
                            rowItems.get(0).getBarVisualizer().setAlpha(0.5f);
                        }
                        else {
                            rowItems.get(0).getBarVisualizer().setAlpha(0.0f);
                        }
                    }
                    catch (Exception ignored) {}
                    // The bar works in whole seconds, matching the position the tick writes into
                    // it.
                    mSeekBar.setMax(mp.getDuration() / 1000);
                    mp.start();
                }
            });
        }
    }

    private void progressBarOnInit() {
        mProgressBar.setVisibility(View.VISIBLE);
        // MULTIPLY with white keeps the drawable's own colours.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    private void rewindByMediaPlayerPlaying() {
        // Called from onCreate on the main thread, so the first tick runs at once. Each run posts
        // itself again 1000 ms later on handler until onDestroy clears it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a playing track moves the bar, the wave, the time text and listenedSeconds.
                // passedSeconds grows on every tick, even when paused or with no player.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000;
                    mSeekBar.setProgress(mCurrentPosition);
                    try {
                        // The wave takes a percentage. Example: 45 s into a 180 s track gives 45 *
                        // 100 / 180 = 25. A track under one second makes the divisor 0, and the
                        // ArithmeticException is swallowed.
                        mWave.setProgress((mCurrentPosition * 100) / (mediaPlayer.getDuration() / 1000));
                    } catch (Exception ignored) {
                    }
                    calculateCurrentTrackTime(mCurrentPosition);
                    listenedSeconds++;
                }
                passedSeconds++;
                handler.postDelayed(this, 1000);
            }
        });
    }

    private void rewindBySeekBar() {
        mWave.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onStartTracking(float v) {

            }

            @Override
            public void onStopTracking(float v) {

            }

            @Override
            public void onProgressChanged(float v, boolean byUser) {
                // The waveform reports a percentage, which is turned back into milliseconds.
                // Example: 25 on a 180000 ms track seeks to 45000 ms. Only user drags seek, so the
                // tick's own setProgress does not trigger a seek.
                if (mediaPlayer != null) {
                    if (byUser) {
                        mediaPlayer.seekTo((int) (v * mediaPlayer.getDuration() / 100f));
                    }
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null) {
                    // SeekBar progress is in seconds, so it is multiplied by 1000 for seekTo. Tick
                    // updates have fromUser false and are ignored. With no player the bar is
                    // pinned back to 0.
                    if (fromUser) {
                        mediaPlayer.seekTo(progress * 1000);
                        calculateCurrentTrackTime(progress);
                    }
                } else if (mediaPlayer == null) {
                    seekBar.setProgress(0);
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

    /**
     * Prepares a newly shown card. Its first track plays, the swipe counters restart from zero,
     * the old player is released and the widgets are reset before loadCurrentTrack builds the new
     * player.
     */
    private void threadForMediaPlayer(final String url, final Cards currentCard) {
        mCurrentTime.setVisibility(View.INVISIBLE);
        mFullTime.setVisibility(View.INVISIBLE);
        // A new card always starts at its first track, and the gate must be earned again on each
        // card.
        currentTrackNum = 1;
        listenedSeconds = 0;
        passedSeconds = 0;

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
        mSongName.setText(currentCard.getSongName());

        try {

            // An empty array first clears the old waveform. The new one is only shown when the
            // prepared callback sets it.
            result = new byte[0];
            mWave.setRawData(result);

            Random generator = new Random();
            byte[] values = new byte[6000];
            for (int i = 0; i < values.length; i++) {
                // nextInt(120) gives 0..119, so each value is 6..125, which fits in a signed byte.
                // The 6000 values are random and do not come from the audio.
                values[i] = (byte) (generator.nextInt(120) + 6);
            }
            result = values;

            loadCurrentTrack(currentCard);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches tracks within the same card. Unlike threadForMediaPlayer, it keeps currentTrackNum,
     * which the buttons already set, and the listening counters, so time spent on the card still
     * counts toward the swipe gate.
     */
    private void threadForMediaPlayerChange(String url, String name, Cards currentCard) {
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
        mSongName.setText(name);
        try {

            result = new byte[0];
            mWave.setRawData(result);

            Random generator = new Random();
            byte[] values = new byte[6000];
            for (int i = 0; i < values.length; i++) {
                values[i] = (byte) (generator.nextInt(120) + 6);
            }
            result = values;

            changeTrack(url, name, currentCard);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats whole seconds as m:ss. Example: 75 gives min 1 and sek 15, so "1:15". 65 gives
     * "1:05" and 7 gives "0:07". Integer division already floors, so Math.floor changes nothing.
     */
    private void calculateCurrentTrackTime(int positionInSeconds) {
        min = (int) Math.floor(positionInSeconds / 60);
        sek = positionInSeconds - min * 60;
        if (positionInSeconds >= 60) {
            if (sek < 10) {
                mCurrentTime.setText(min + ":" + "0" + Integer.toString(sek));
            }
            else {
                mCurrentTime.setText(min + ":" + Integer.toString(sek));
            }
        }
        else if (positionInSeconds < 10) {
            mCurrentTime.setText("0:" + "0" + Integer.toString(positionInSeconds));
        }
        else {
            mCurrentTime.setText("0:" + Integer.toString(positionInSeconds));
        }
    }

    private void playButtonListener() {
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a player, the button starts or pauses it. Without one, it only flips
                // mPlayFlag and the icon, and the next prepared track reads that flag to decide
                // whether to start.
                if (mediaPlayer != null) {
                    if (!mPlayFlag) {
                        mPlay.setImageResource(R.drawable.pausebarscolor);
                        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                        mPlay.startAnimation(anim);
                        mediaPlayer.start();
                        mPlayFlag = true;
                    }
                    else {
                        mediaPlayer.pause();
                        mPlay.setImageResource(R.drawable.playbutton);
                        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                        mPlay.startAnimation(anim);
                        mPlayFlag = false;
                    }
                }
                else {
                    if (!mPlayFlag) {
                        mPlay.setImageResource(R.drawable.pausebarscolor);
                        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                        mPlay.startAnimation(anim);
                        mPlayFlag = true;
                    }
                    else {
                        mPlay.setImageResource(R.drawable.playbutton);
                        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                        mPlay.startAnimation(anim);
                        mPlayFlag = false;
                    }
                }
            }
        });
    }

    /**
     * Takes a snapshot of the current musician's own record. userSwipesCount, userRating and
     * boostsCount must all be present: getValue returns null for a missing child, and unboxing it
     * into int throws.
     */
    private void currentUserSwipesCountIncrement(DataSnapshot dataSnapshot) {
        // Each swipe lowers the stored userSwipesCount by 1, and the index is computed from the
        // lowered value.
        int swipesCount = dataSnapshot.child("userSwipesCount").getValue(Integer.class) - 1;
        int rating = dataSnapshot.child("userRating").getValue(Integer.class);
        if (dataSnapshot.child("youms").getValue(Integer.class) != null) {
            int changeRating = dataSnapshot.child("youms").getValue(Integer.class) + 5;
            usersDb.child("Musician").child(currentUserId).child("youms").setValue(changeRating);
        }
        int boostsCount;
        boostsCount = dataSnapshot.child("boostsCount").getValue(Integer.class);
        double indexForModifyingLimitation;
        // Example: stored swipes 0 becomes -1, boosts 0 and rating -40 give index -20.5. Then 20.5
        // % 10 = 0.5 <= 2 and 20.5 > 10, so userIndex is written.
        double index = ((double) Math.round(((swipesCount + boostsCount) * SWIPES_COEFFICIENT + rating * RATING_COEFFICIENT) * 100)) / 100;
        usersDb.child("Musician").child(currentUserId).child("userSwipesCount").setValue(swipesCount);
        indexForModifyingLimitation = -1 * index;
        if (indexForModifyingLimitation % MOD_INDEX_UPDATE_LIMIT_FREQUENCY <= INDEX_UPDATE_LIMIT_FREQUENCY
                && indexForModifyingLimitation > MIN_INDEX_FOR_CALCULATION) {
            usersDb.child("Musician").child(currentUserId).child("userIndex").setValue(index);
        }
    }

    /**
     * Takes a snapshot of the liked musician. Their userRating drops by 2 and their youms grows by
     * 10 if present, and the index is computed from the lowered rating. The same three children
     * must be present as in currentUserSwipesCountIncrement.
     */
    private void userRatingIncrementByLike(DataSnapshot dataSnapshot, String userId) {
        int swipesCount = dataSnapshot.child("userSwipesCount").getValue(Integer.class);
        int rating = dataSnapshot.child("userRating").getValue(Integer.class) - 2;
        if (dataSnapshot.child("youms").getValue(Integer.class) != null) {
            int changeRating = dataSnapshot.child("youms").getValue(Integer.class) + 10;
            usersDb.child("Musician").child(userId).child("youms").setValue(changeRating);
        }
        int boostsCount;
        boostsCount = dataSnapshot.child("boostsCount").getValue(Integer.class);
        double indexForModifyingLimitation;
        double index = ((double) Math.round(((swipesCount + boostsCount) * SWIPES_COEFFICIENT + rating * RATING_COEFFICIENT) * 100)) / 100;
        usersDb.child("Musician").child(userId).child("userRating").setValue(rating);
        indexForModifyingLimitation = -1 * index;
        if (indexForModifyingLimitation % MOD_INDEX_UPDATE_LIMIT_FREQUENCY <= INDEX_UPDATE_LIMIT_FREQUENCY
                && indexForModifyingLimitation > MIN_INDEX_FOR_CALCULATION) {
            usersDb.child("Musician").child(userId).child("userIndex").setValue(index);
        }
    }

    /**
     * Runs only for musicians. It reads connections/yeps/<userId> on the current user, which
     * exists only when the other musician has liked this user, and only then records the match.
     */
    private void isConnectionMatch(final String userId, final String lastKey) {
        if (UserType.equals("Musician")) {
            DatabaseReference currentConnectionDb = usersDb.child(UserType).child(currentUserId).child("connections").child("yeps").child(userId);
            currentConnectionDb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Toast.makeText(MainActivity.this, "New Connection", Toast.LENGTH_SHORT).show();
                        // dataSnapshot.getKey() is the other musician's id, the last path segment.
                        // Both mylikes entries get isMatch true, both sides get
                        // matches/<id>/ChatId with the shared key, and both uncheckedMatches flags
                        // are set so the likes icon shows unchecked.
                        usersDb.child("Musician").child(dataSnapshot.getKey()).child("mylikes").child("yeps").child(currentUserId).child("isMatch").setValue(true);
                        usersDb.child("Musician").child(currentUserId).child("mylikes").child("yeps").child(dataSnapshot.getKey()).child("isMatch").setValue(true);
                        usersDb.child("Musician").child(dataSnapshot.getKey()).child("connections").child("matches").child(currentUserId).child("ChatId").setValue(lastKey);
                        usersDb.child("Musician").child(currentUserId).child("connections").child("matches").child(dataSnapshot.getKey()).child("ChatId").setValue(lastKey);
                        usersDb.child("Musician").child(dataSnapshot.getKey()).child("uncheckedMatches").setValue(true);
                        usersDb.child("Musician").child(currentUserId).child("uncheckedMatches").setValue(true);
                        matchRatingIncrement(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Re-reads both musicians' records and applies the same update to each: userRating minus 1,
     * youms plus 5 if present, and the index test. The two reads run independently, and each
     * writes only to its own user.
     */
    private void matchRatingIncrement(final DataSnapshot userDataSnapshot) {
        DatabaseReference currentUserDb = usersDb.child("Musician").child(currentUserId);
        DatabaseReference userDb = usersDb.child("Musician").child(userDataSnapshot.getKey());
        currentUserDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int rating = dataSnapshot.child("userRating").getValue(Integer.class) - 1;
                int swipesCount = dataSnapshot.child("userSwipesCount").getValue(Integer.class);
                if (dataSnapshot.child("youms").getValue(Integer.class) != null) {
                    int changeRating = dataSnapshot.child("youms").getValue(Integer.class) + 5;
                    usersDb.child("Musician").child(currentUserId).child("youms").setValue(changeRating);
                }
                int boostsCount;
                boostsCount = dataSnapshot.child("boostsCount").getValue(Integer.class);
                double indexForModifyingLimitation;
                double index = ((double) Math.round(((swipesCount + boostsCount) * SWIPES_COEFFICIENT + rating * RATING_COEFFICIENT) * 100)) / 100;
                usersDb.child("Musician").child(currentUserId).child("userRating").setValue(rating);
                indexForModifyingLimitation = -1 * index;
                if (indexForModifyingLimitation % MOD_INDEX_UPDATE_LIMIT_FREQUENCY <= INDEX_UPDATE_LIMIT_FREQUENCY
                        && indexForModifyingLimitation > MIN_INDEX_FOR_CALCULATION) {
                    usersDb.child("Musician").child(currentUserId).child("userIndex").setValue(index);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        userDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int rating = dataSnapshot.child("userRating").getValue(Integer.class) - 1;
                int swipesCount = dataSnapshot.child("userSwipesCount").getValue(Integer.class);
                if (dataSnapshot.child("youms").getValue(Integer.class) != null) {
                    int changeRating = dataSnapshot.child("youms").getValue(Integer.class) + 5;
                    usersDb.child("Musician").child(userDataSnapshot.getKey()).child("youms").setValue(changeRating);
                }
                int boostsCount;
                boostsCount = dataSnapshot.child("boostsCount").getValue(Integer.class);
                double indexForModifyingLimitation;
                double index = ((double) Math.round(((swipesCount + boostsCount) * SWIPES_COEFFICIENT + rating * RATING_COEFFICIENT) * 100)) / 100;
                usersDb.child("Musician").child(userDataSnapshot.getKey()).child("userRating").setValue(rating);
                indexForModifyingLimitation = -1 * index;
                if (indexForModifyingLimitation % MOD_INDEX_UPDATE_LIMIT_FREQUENCY <= INDEX_UPDATE_LIMIT_FREQUENCY
                        && indexForModifyingLimitation > MIN_INDEX_FOR_CALCULATION) {
                    usersDb.child("Musician").child(userDataSnapshot.getKey()).child("userIndex").setValue(index);
                }
                // For the other musician, userIndex is written again without the frequency test,
                // so their stored index always takes the new value.
                usersDb.child("Musician").child(userDataSnapshot.getKey()).child("userIndex").setValue(index);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds a player for one of the card's extra tracks. The prepared callback moves the card's
     * visualizer to the new session and fills the times, bar and wave. It starts playback only if
     * mPlayFlag is set, without seeking.
     */
    public void changeTrack(String url, String name, final Cards currentCard) {
        notNullMediaPlayer();
        mSeekBar.setEnabled(true);
        mSeekBar.setProgress(0);
        mCurrentTime.setText("0:00");
        mSongName.setText(name);

        // A null url leaves no player, and the swipe gate then keeps failing until another track
        // loads.
        if (url != null) {
            notNullMediaPlayer();
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mPlay.setEnabled(true);
                    try {
                        currentCard.getBarVisualizer().release();
                    } catch (Exception ignored) {}
                    try {
                        currentCard.getBarVisualizer().setPlayer(mediaPlayer.getAudioSessionId());
                        if (barVisualizatorEnabled) {
                            currentCard.getBarVisualizer().setAlpha(0.5f);
                        } else {
                            currentCard.getBarVisualizer().setAlpha(0.0f);
                        }
                    } catch (Exception ignored) {}
                    calculateFullTrackTime(mp);
                    mCurrentTime.setVisibility(View.VISIBLE);
                    mFullTime.setVisibility(View.VISIBLE);
                    mSeekBar.setMax(mp.getDuration() / 1000);
                    mWave.setRawData(result);
                    if (mPlayFlag) {
                        mp.start();
                    }
                }
            });
        }
    }

    /**
     * Plays the card at index 0 and rebinds the track buttons to it. An empty deck turns off the
     * controls, releases the player and shows the no-users state.
     */
    public void nextSong() {
        if (!rowItems.isEmpty()) {
            Cards currentCard;
            currentCard = rowItems.get(0);
            long songsCount = currentCard.getSongsCount();

            threadForMediaPlayer(currentCard.getSongUrl(), currentCard);
            setSongsCountImage(songsCount);
            // Both button listeners capture this card and its songsCount. setOnClickListener
            // replaces the previous listener, so the buttons only ever act on the current card.
            nextTrackButton(songsCount, currentCard);
            previousTrackButton(songsCount, currentCard);
        }
        else {
            currentTrackUrl = "";
            mPlay.setImageResource(R.drawable.playbutton);
            mPlay.setEnabled(false);
            mSeekBar.setEnabled(false);
            notNullMediaPlayer();
            setNoUsersCondition();
        }
    }

    private void loadCurrentTrack(final Cards currentCard) {
        currentTrackUrl = currentCard.getSongUrl();
        mSeekBar.setEnabled(true);
        mSeekBar.setProgress(0);
        mCurrentTime.setText("0:00");
        mSongName.setText(currentCard.getSongName().toString());
        mSongStyle.setText(currentCard.getSongStyle().toString());

        // currentTrackUrl comes straight from the card. A null value leaves no player and no
        // visualizer.
        if (currentTrackUrl != null) {
            notNullMediaPlayer();
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(currentTrackUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mPlay.setEnabled(true);
                    try {
                        currentCard.getBarVisualizer().release();
                    } catch (Exception ignored) {}
                    try {
                        currentCard.getBarVisualizer().setPlayer(mediaPlayer.getAudioSessionId());
                        if (barVisualizatorEnabled) {
                            currentCard.getBarVisualizer().setAlpha(0.5f);
                        } else {
                            currentCard.getBarVisualizer().setAlpha(0.0f);
                        }
                    } catch (Exception ignored) {}
                    mSeekBar.setMax(mp.getDuration() / 1000);
                    calculateFullTrackTime(mp);
                    mCurrentTime.setVisibility(View.VISIBLE);
                    mFullTime.setVisibility(View.VISIBLE);
                    mWave.setRawData(result);
                    // When the user wants playback, the track starts from 0 with the pause icon.
                    // Otherwise it stays prepared and the play button starts it.
                    if (mPlayFlag) {
                        mPlay.setImageResource(R.drawable.pausebarscolor);
                        mp.seekTo(0);
                        mp.start();
                    }
                }
            });
        }
    }

    private void setSongsCountImage(long songsCount) {
        mSongsCountImage.setVisibility(View.VISIBLE);
        // For 2 or 3 tracks, the "1 of n" image shows and next is active. A single track shows the
        // single image with both arrows inactive. Previous is always inactive because a card
        // starts on track 1.
        if (songsCount > 1) {
            mSongsCountImage.setVisibility(View.VISIBLE);
            mNextTrack.setVisibility(View.VISIBLE);
            mNextTrack.setImageResource(R.drawable.nexttrack);
            mPreviousTrack.setVisibility(View.VISIBLE);
            mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
            if (songsCount == 2) {
                mSongsCountImage.setImageResource(R.drawable.image1in2);
            }
            if (songsCount == 3) {
                mSongsCountImage.setImageResource(R.drawable.image1in3);
            }
        }
        else {
            mSongsCountImage.setImageResource(R.drawable.image1sel);
            mNextTrack.setVisibility(View.VISIBLE);
            mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
            mPreviousTrack.setVisibility(View.VISIBLE);
            mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
        }
    }

    private void previousTrackButton(final long songsCount, final Cards currentCard) {
        mPreviousTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                mPreviousTrack.startAnimation(anim);
                // Steps back only while currentTrackNum > 1 and switches the image, arrows and
                // track. Example: on track 3 of 3 it moves to 2, loads songUrl2 and turns both
                // arrows active.
                if (songsCount == 2 && currentTrackNum > 1) {
                    currentTrackNum = currentTrackNum - 1;
                    if (currentTrackNum == 1) {
                        mSongsCountImage.setImageResource(R.drawable.image1in2);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                        threadForMediaPlayerChange(currentCard.getSongUrl(), currentCard.getSongName(), currentCard);
                    }
                }
                if (songsCount == 3 && currentTrackNum > 1) {
                    currentTrackNum = currentTrackNum - 1;
                    if (currentTrackNum == 1) {
                        mSongsCountImage.setImageResource(R.drawable.image1in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack_notactive);
                        threadForMediaPlayerChange(currentCard.getSongUrl(), currentCard.getSongName(), currentCard);
                    }
                    if (currentTrackNum == 2) {
                        mSongsCountImage.setImageResource(R.drawable.image2in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(currentCard.getSongUrl2(), currentCard.getSongName2(), currentCard);
                    }
                }
            }
        });
    }

    private void nextTrackButton(final long songsCount, final Cards currentCard) {
        mNextTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                mNextTrack.startAnimation(anim);
                // Steps forward only while currentTrackNum < songsCount. Example: on track 1 of 2
                // it moves to 2, loads songUrl2 and makes next inactive.
                if (songsCount == 2 && currentTrackNum < songsCount) {
                    currentTrackNum = currentTrackNum + 1;
                    if (currentTrackNum == 2) {
                        mSongsCountImage.setImageResource(R.drawable.image2in2);
                        mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(currentCard.getSongUrl2(), currentCard.getSongName2(), currentCard);
                    }
                }
                // With three tracks, moving to 2 keeps next active, and moving to 3 loads songUrl3
                // and makes next inactive.
                if (songsCount == 3 && currentTrackNum < songsCount) {
                    currentTrackNum = currentTrackNum + 1;
                    if (currentTrackNum == 2) {
                        mSongsCountImage.setImageResource(R.drawable.image2in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(currentCard.getSongUrl2(), currentCard.getSongName2(), currentCard);
                    }
                    if (currentTrackNum == 3) {
                        mSongsCountImage.setImageResource(R.drawable.image3in3);
                        mNextTrack.setImageResource(R.drawable.nexttrack_notactive);
                        mPreviousTrack.setImageResource(R.drawable.previoustrack);
                        threadForMediaPlayerChange(currentCard.getSongUrl3(), currentCard.getSongName3(), currentCard);
                    }
                }
            }
        });
    }

    /**
     * Formats the prepared track's length the same way as the current time. Example: 185000 ms
     * gives 185 s, so "3:05". sek is always below 60 here, so the inner test always passes.
     */
    private void calculateFullTrackTime(MediaPlayer mp) {
        int millis = mp.getDuration();
        int seconds = millis / 1000;
        if (seconds < 60) {
            if (seconds < 10) {
                mFullTime.setText("0:" + "0" + Integer.toString(seconds));
            }
            else {
                mFullTime.setText("0:" + Integer.toString(seconds));
            }
        }
        else {
            int min = (int) Math.floor(seconds / 60);
            int sek = seconds - min * 60;
            if (sek < 60) {
                if (sek < 10) {
                    mFullTime.setText(min + ":" + "0" + sek);
                } else {
                    mFullTime.setText(min + ":" + sek);
                }
            }
        }
    }

    /**
     * Stop, reset and release, then null. Afterwards every mediaPlayer != null check sees no
     * track, so the swipe gate fails with a toast until another track is prepared.
     */
    private void notNullMediaPlayer() {
        //Stop and release MediaPlayer for next track
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void checkUserType() {
        final DatabaseReference musicianDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(currentUserId);
        musicianDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A Musician record counts only if it has a userType child. Otherwise the Listener
                // record is tried.
                if (dataSnapshot.exists() && dataSnapshot.child("userType").getValue() != null) {
                    UserType = "Musician";
                    NotUserType = "Listener";
                    // Date.getTimezoneOffset returns minutes, UTC minus local time, so UTC+3 is
                    // stored as -180. currentTime was captured when the activity was created.
                    int timeZoneOffset = currentTime.getTimezoneOffset();
                    usersDb.child(UserType).child(currentUserId).child("timeZoneOffset").setValue(timeZoneOffset);
                    // Both paths load the same unfiltered cards. The spinner starts at position 0,
                    // which also means all styles.
                    unchekedMessagesAndMatches();
                    getOtherMusicianV2();
                }
                else {
                    getListener();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    private void getListener() {
        DatabaseReference listenerDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Listener").child(currentUserId);
        listenerDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If neither record has a userType, nothing is loaded and the progress bar stays
                // visible.
                if (dataSnapshot.exists() && dataSnapshot.child("userType").getValue() != null) {
                    UserType = "Listener";
                    NotUserType = "Musician";
                    int timeZoneOffset = currentTime.getTimezoneOffset();
                    usersDb.child(UserType).child(currentUserId).child("timeZoneOffset").setValue(timeZoneOffset);
                    unchekedMessagesAndMatches();
                    getOtherMusicianV2();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    private void unchekedMessagesAndMatches() {
        // UserType is already set here. The reference is stored in the field because the callback
        // writes recentToken through it.
        currentUsersDb = FirebaseDatabase.getInstance().getReference().child("Users").child(UserType).child(currentUserId);
        currentUsersDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    currentUsersDb.child("recentToken").setValue(token);
                    // The values are cast straight to boolean, so these children must hold
                    // booleans. The icons only switch to their unread or unchecked versions and
                    // are never switched back here.
                    if (dataSnapshot.child("unreadMessages").getValue() != null) {
                        if ((boolean) dataSnapshot.child("unreadMessages").getValue()) {
                            mMessages.setImageResource(R.drawable.chatbubbleswithellipsis_unread);
                        }
                    }
                    if (dataSnapshot.child("uncheckedMatches").getValue() != null) {
                        if ((boolean) dataSnapshot.child("uncheckedMatches").getValue()) {
                            mLikes.setImageResource(R.drawable.likeblackheartbutton_uncheck);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Reads one window of "Index" and adds qualifying musicians as cards until SHOWEDCOUNTOFCARDS
     * is reached. If a non-empty window leaves the deck short, it moves the window and queries
     * again from its own callback, so one load can chain several reads.
     */
    private void getOtherMusicianV2() {
        Log.i("OtherMusicians", "Get");
        final DatabaseReference cardsDatabaseReference = FirebaseDatabase.getInstance().getReference().child("Index");
        Query query;
        // Keys that are integers are ordered numerically, so the window "1".."60" holds the
        // keys 1..60, which the loop below reads.
        query = cardsDatabaseReference.orderByKey().startAt(String.valueOf(startAtOtherMusicians)).endAt(String.valueOf(endAtOtherMusicians));
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.i("OtherMusicians", "Get Connected");
                if (dataSnapshot.exists()) {
                    // Every key in the window is probed as a string. Missing keys are skipped, so
                    // gaps in the numbering cost nothing but a lookup.
                    for (long i = startAtOtherMusicians; i <= endAtOtherMusicians; i++) {
                        if (showedCount < SHOWEDCOUNTOFCARDS) {
                            String otherUser = String.valueOf(i);
                            if (dataSnapshot.child(otherUser).getValue() != null) {
                                Map map = (Map) dataSnapshot.child(otherUser).getValue();
                                // A musician is skipped if it is the current user, if the current
                                // user already liked or disliked it (the yeps or nope child), or
                                // if its songUrl is "noSong".
                                if (!map.get("userId").equals(user.getUid())
                                        && !dataSnapshot.child(otherUser).child("connections").child("yeps").hasChild(currentUserId)
                                        && !dataSnapshot.child(otherUser).child("connections").child("nope").hasChild(currentUserId)
                                        && !map.get("songUrl").equals("noSong"))
                                {
                                    showedCount++;

                                    // Defaults for fields the record may lack. Missing extra URLs
                                    // stay "noSong".
                                    String prImageUrl = "default", sName = "My Track #1", sName2 = "My Track #2", sName3 = "My Track #3";
                                    String style = "My style", songUrl2 = "noSong", songUrl3 = "noSong", info = "";

                                    if (!map.get("profileImageUrl").equals("default")) {
                                        prImageUrl = map.get("profileImageUrl").toString();
                                    }
                                    if (map.get("songName") != null) {
                                        sName = map.get("songName").toString();
                                    }
                                    if (map.get("songName2") != null) {
                                        sName2 = map.get("songName2").toString();
                                    }
                                    if (map.get("songName3") != null) {
                                        sName3 = map.get("songName3").toString();
                                    }
                                    long songsCount = 1;
                                    if (map.get("songsCount") != null) {
                                        // The database returns whole numbers as Long, so this cast
                                        // needs songsCount to be stored as a whole number.
                                        songsCount = (long) map.get("songsCount");
                                    }
                                    if (map.get("style") != null) {
                                        style = map.get("style").toString();
                                    }
                                    String sUrl = map.get("songUrl").toString();
                                    if (songsCount == 2 && map.get("songUrl2") != null) {
                                        songUrl2 = map.get("songUrl2").toString();
                                    }
                                    // A three-track record reads both songUrl2 and songUrl3, so
                                    // both must be present.
                                    if (songsCount == 3 && map.get("songUrl3") != null) {
                                        songUrl2 = map.get("songUrl2").toString();
                                        songUrl3 = map.get("songUrl3").toString();
                                    }
                                    if (map.get("aboutMe") != null) {
                                        info = map.get("aboutMe").toString();
                                    }

                                    // Date.getYear() is the year minus 1900, so getYear() - 100 +
                                    // 2000 is the full year. getMonth() is 0-based, hence the + 1.
                                    int curYear = currentTime.getYear() - 100 + 2000;
                                    int curMonth = currentTime.getMonth() + 1;
                                    int curDay = currentTime.getDate();
                                    // dateOfBirth must hold year, month and day as values whose
                                    // text parses as integers. Example: with curYear - userYear =
                                    // 20 and a birthday on day 20 of the current month, day 19
                                    // gives 19.
                                    Map map1 = (Map) dataSnapshot.child(otherUser).child("dateOfBirth").getValue();
                                    int userYear = Integer.parseInt(map1.get("year").toString());
                                    int userMonth = Integer.parseInt(map1.get("month").toString());
                                    int userDay = Integer.parseInt(map1.get("day").toString());
                                    int trueAge;
                                    // The user counts as one year older from their birthday on.
                                    if (curMonth > userMonth) {
                                        trueAge = curYear - userYear;
                                    }
                                    else {
                                        if (curMonth == userMonth) {
                                            if (curDay >= userDay) {
                                                trueAge = curYear - userYear;
                                            }
                                            else {
                                                trueAge = curYear - userYear - 1;
                                            }
                                        }
                                        else {
                                            trueAge = curYear - userYear - 1;
                                        }
                                    }

                                    // Age is passed to the card as text. The card's fields come in
                                    // this order: id, name, image, age, three names, style, three
                                    // URLs, count, info.
                                    Cards item = new Cards(map.get("userId").toString(), map.get("name").toString(), prImageUrl, Integer.toString(trueAge), sName, sName2, sName3, style, sUrl, songUrl2, songUrl3, songsCount, info);
                                    rowItems.add(item);
                                    array_Adapter.notifyDataSetChanged();
                                    Log.i("Number", "is " + i);
                                    // The first card of a load schedules nextSong 2000 ms later.
                                    // first only becomes true when that runs.
                                    if (!first) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                nextSong();
                                                first = true;
                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        }
                    }
                }
                // The checks after the loop decide what happens next. Reaching the cap finishes
                // the load. An empty window ends it, with the no-users state if nothing was found.
                // A non-empty window that left the deck short moves on to the next window.
                if (showedCount < SHOWEDCOUNTOFCARDS) {
                    if (!dataSnapshot.exists()) {
                        if (showedCount == 0) {
                            setNoUsersCondition();
                        }
                        else {
                            loadingCardsIsFinishedCondition();
                        }
                    }
                    else {
                        startAtOtherMusicians = startAtOtherMusicians + DELTA_FOR_PERFORM;
                        endAtOtherMusicians = endAtOtherMusicians + DELTA_FOR_PERFORM;
                        getOtherMusicianV2();
                    // The deck stays hidden while more windows are fetched.
                    // loadingCardsIsFinishedCondition shows it again.
                    flingContainer.setVisibility(View.GONE);
                    }
                }
                else {
                    loadingCardsIsFinishedCondition();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The same window walk as getOtherMusicianV2, with two changes: cards must also have a style
     * equal to selectedStyle, and the first matching card starts playing at once instead of after
     * a delay.
     */
    private void getOtherMusicianV2_Style() {
        Log.i("OtherMusicians", "Get Style");
        final DatabaseReference cardsDatabaseReference = FirebaseDatabase.getInstance().getReference().child("Index");
        Query query;
        query = cardsDatabaseReference.orderByKey().startAt(String.valueOf(startAtOtherMusicians)).endAt(String.valueOf(endAtOtherMusicians));
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.i("OtherMusicians", "Get Style Connected");
                if (dataSnapshot.exists()) {
                    for (long i = startAtOtherMusicians; i <= endAtOtherMusicians; i++) {
                        if (showedCount < SHOWEDCOUNTOFCARDS_STYLES) {
                            String otherUser = String.valueOf(i);
                            if (dataSnapshot.child(otherUser).getValue() != null) {
                                Map map = (Map) dataSnapshot.child(otherUser).getValue();
                                // selectedStyle comes from the spinner text, so it must equal the
                                // record's style string exactly. Records without a style never
                                // match.
                                if (!map.get("userId").equals(user.getUid())
                                        && !dataSnapshot.child(otherUser).child("connections").child("yeps").hasChild(currentUserId)
                                        && !dataSnapshot.child(otherUser).child("connections").child("nope").hasChild(currentUserId)
                                        && !map.get("songUrl").equals("noSong")
                                        && selectedStyle.equals(map.get("style")))
                                {
                                    showedCount++;

                                    String prImageUrl = "default", sName = "My Track #1", sName2 = "My Track #2", sName3 = "My Track #3";
                                    String style = "My style", songUrl2 = "noSong", songUrl3 = "noSong", info = "";

                                    if (!map.get("profileImageUrl").equals("default")) {
                                        prImageUrl = map.get("profileImageUrl").toString();
                                    }
                                    if (map.get("songName") != null) {
                                        sName = map.get("songName").toString();
                                    }
                                    if (map.get("songName2") != null) {
                                        sName2 = map.get("songName2").toString();
                                    }
                                    if (map.get("songName3") != null) {
                                        sName3 = map.get("songName3").toString();
                                    }
                                    long songsCount = 1;
                                    if (map.get("songsCount") != null) {
                                        songsCount = (long) map.get("songsCount");
                                    }
                                    if (map.get("style") != null) {
                                        style = map.get("style").toString();
                                    }
                                    String sUrl = map.get("songUrl").toString();
                                    if (songsCount == 2 && map.get("songUrl2") != null) {
                                        songUrl2 = map.get("songUrl2").toString();
                                    }
                                    if (songsCount == 3 && map.get("songUrl3") != null) {
                                        songUrl2 = map.get("songUrl2").toString();
                                        songUrl3 = map.get("songUrl3").toString();
                                    }
                                    if (map.get("aboutMe") != null) {
                                        info = map.get("aboutMe").toString();
                                    }

                                    int curYear = currentTime.getYear() - 100 + 2000;
                                    int curMonth = currentTime.getMonth() + 1;
                                    int curDay = currentTime.getDate();
                                    Map map1 = (Map) dataSnapshot.child(otherUser).child("dateOfBirth").getValue();
                                    int userYear = Integer.parseInt(map1.get("year").toString());
                                    int userMonth = Integer.parseInt(map1.get("month").toString());
                                    int userDay = Integer.parseInt(map1.get("day").toString());
                                    int trueAge;
                                    if (curMonth > userMonth) {
                                        trueAge = curYear - userYear;
                                    }
                                    else {
                                        if (curMonth == userMonth) {
                                            if (curDay >= userDay) {
                                                trueAge = curYear - userYear;
                                            }
                                            else {
                                                trueAge = curYear - userYear - 1;
                                            }
                                        }
                                        else {
                                            trueAge = curYear - userYear - 1;
                                        }
                                    }

                                    Cards item = new Cards(map.get("userId").toString(), map.get("name").toString(), prImageUrl, Integer.toString(trueAge), sName, sName2, sName3, style, sUrl, songUrl2, songUrl3, songsCount, info);
                                    rowItems.add(item);
                                    Log.i("Number", "is " + i);
                                    array_Adapter.notifyDataSetChanged();
                                    if (!first) {
                                        nextSong();
                                        first = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Same ending as the unfiltered loader: an empty window ends the load, and a short
                // non-empty one chains the next window.
                if (showedCount < SHOWEDCOUNTOFCARDS_STYLES) {
                    if (!dataSnapshot.exists()) {
                        if (showedCount == 0) {
                            setNoUsersCondition();
                        } else {
                            loadingCardsIsFinishedCondition();
                        }
                    } else {
                        startAtOtherMusicians = startAtOtherMusicians + DELTA_FOR_PERFORM;
                        endAtOtherMusicians = endAtOtherMusicians + DELTA_FOR_PERFORM;
                        getOtherMusicianV2_Style();
                        flingContainer.setVisibility(View.GONE);
                    }
                } else {
                    loadingCardsIsFinishedCondition();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    //No matched users condition
    private void setNoUsersCondition() {
        // Hides all playback widgets and the loading bar but keeps the player area, so the message
        // shows in place of the song name and style.
        mSeekBar.setVisibility(View.GONE);
        mWave.setVisibility(View.GONE);
        mCurrentTime.setVisibility(View.GONE);
        mFullTime.setVisibility(View.GONE);
        mLinearLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLinearLayoutPlayer.setVisibility(View.VISIBLE);
        mView.setVisibility(View.VISIBLE);
        mSongName.setText(R.string.no_users);
        mSongStyle.setText("Wait for new musicians");
        mSongsCountImage.setVisibility(View.GONE);
        mNextTrack.setVisibility(View.INVISIBLE);
        mPreviousTrack.setVisibility(View.INVISIBLE);
    }

    //Users matched finished loading condition
    private void loadingCardsIsFinishedCondition() {
        // Shows the deck and the player and sets loaded, which lets onAdapterAboutToEmpty fetch
        // the next window once the deck runs out.
        mProgressBar.setVisibility(View.GONE);
        mLinearLayout.setVisibility(View.VISIBLE);
        mLinearLayoutPlayer.setVisibility(View.VISIBLE);
        mView.setVisibility(View.VISIBLE);
        mWave.setVisibility(View.VISIBLE);
        flingContainer.setVisibility(View.VISIBLE);
        loaded = true;
    }

    //Dislike button method
    public void onDislikeButtonClick(View view) {
        // Uses the same gate as a swipe. When it passes and a card is present, the dislike overlay
        // is shown in full and selectLeft flings the top card, which then goes through
        // removeFirstObjectInAdapter and onLeftCardExit.
        if (mediaPlayer != null) {
            if (listenedSeconds > SECONDS_NEED_TO_LISTEN ||
                    listenedSeconds > mediaPlayer.getDuration() / 1000 * MIN_TRACK_PERCENTAGE_TO_LISTEN ||
                    passedSeconds > SECONDS_NEED_TO_PASSED) {
                if (!rowItems.isEmpty()) {
                    flingContainer.getSelectedView().findViewById(R.id.cardViewminus).setAlpha(1.0f);
                    Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                    view.startAnimation(anim);
                    flingContainer.getTopCardListener().selectLeft();
                }
            }
            else Toast.makeText(MainActivity.this, R.string.listen_music, Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(MainActivity.this, R.string.listen_music, Toast.LENGTH_SHORT).show();
    }

    //Like button method
    public void onLikeButtonClick(View view) {
        // Mirrors the dislike button: the like overlay is shown in full and selectRight flings the
        // card through the same callbacks as a right swipe.
        if (mediaPlayer != null) {
            if (listenedSeconds > SECONDS_NEED_TO_LISTEN ||
                    listenedSeconds > mediaPlayer.getDuration() / 1000 * MIN_TRACK_PERCENTAGE_TO_LISTEN ||
                    passedSeconds > SECONDS_NEED_TO_PASSED) {
                if (!rowItems.isEmpty()) {
                    flingContainer.getSelectedView().findViewById(R.id.cardViewplus).setAlpha(1.0f);
                    Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
                    view.startAnimation(anim);
                    flingContainer.getTopCardListener().selectRight();
                }
            }
            else Toast.makeText(MainActivity.this, R.string.listen_music, Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(MainActivity.this, R.string.listen_music, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each goTo method releases the player, saves the visualizer toggle with commit, which writes
     * at once, and then starts the next screen with UserType. The saved value is what the next
     * MainActivity reads in initComponents.
     */
    public void goToSettings(View view) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
        view.startAnimation(anim);
        notNullMediaPlayer();
        editor.putBoolean("is_visible", barVisualizatorEnabled);
        editor.commit();
        mPlay.setImageResource(R.drawable.playbutton);
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        intent.putExtra("userType", UserType);
        startActivity(intent);
        finish();
    }

    public void goToLikes(View view) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
        view.startAnimation(anim);
        notNullMediaPlayer();
        editor.putBoolean("is_visible", barVisualizatorEnabled);
        editor.commit();
        mPlay.setImageResource(R.drawable.playbutton);
        Intent intent = new Intent(MainActivity.this, LikesActivity.class);
        intent.putExtra("userType", UserType);
        startActivity(intent);
        finish();
    }

    public void goToMessages(View view) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
        view.startAnimation(anim);
        notNullMediaPlayer();
        editor.putBoolean("is_visible", barVisualizatorEnabled);
        editor.commit();
        mPlay.setImageResource(R.drawable.playbutton);
        Intent intent = new Intent(MainActivity.this, MessagesActivity.class);
        intent.putExtra("userType", UserType);
        startActivity(intent);
        finish();
    }

    public void goToRatings(View view) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageanim);
        view.startAnimation(anim);
        notNullMediaPlayer();
        editor.putBoolean("is_visible", barVisualizatorEnabled);
        editor.commit();
        mPlay.setImageResource(R.drawable.playbutton);
        Intent intent = new Intent(MainActivity.this, RatingsActivity.class);
        intent.putExtra("userType", UserType);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only acts while the user wants playback. Focus-loss codes are negative and gain codes
        // are positive, so any loss pauses and a regain resumes the same player.
        if (mediaPlayer != null && mPlayFlag) {
            if (focusChange <= 0) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The player is released before finishing, so audio does not continue after the screen
        // closes. The handler tick is removed in onDestroy.
        notNullMediaPlayer();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The tick and a pending first-track load stop, and audio focus is given back.
        handler.removeCallbacksAndMessages(null);
        // mAudioManager is null when onCreate returned at the sign-in check, because
        // initComponents never ran.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(MainActivity.this);
        }
        super.onDestroy();
    }
}
