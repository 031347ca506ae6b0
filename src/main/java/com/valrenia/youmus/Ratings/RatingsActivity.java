/*
 * Shows a leaderboard read from the Firebase "Rating" node, with an optional style filter picked
 * in a spinner. Musicians viewing the unfiltered list also see their own position, name and rating
 * above it. Ratings are stored negated, so an ascending orderByChild returns the best first, and
 * each value is negated back before display. Loads go through listenForRatings, which keeps one
 * child listener filling resultsRatings, the same list the RatingsAdapter renders. Row taps open a
 * SoundCloud page, a website or the profile screen, and a right swipe or the bottom buttons move
 * to other screens and finish this one.
 */
package com.valrenia.youmus.Ratings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.ChooseLoginRegistrationActivity;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.MainActivity;
import com.valrenia.youmus.Messages.MessagesActivity;
import com.valrenia.youmus.ProfileActivity;
import com.valrenia.youmus.R;
import com.valrenia.youmus.SettingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RatingsActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mRatingsAdapter;
    private RecyclerView.LayoutManager mRatingsLayoutManager;
    private ImageButton mLikes;
    private ImageButton mMessages;
    private ProgressBar mProgressBar;
    private NestedScrollView mNestedScroll;
    private LinearLayout mLayout;

    private TextView mPosition, mName, mRating;
    private ImageView mImage;
    private View mBorder;
    private DatabaseReference userDb;
    /**
     * Counts spinner selection callbacks; only those after the first act, because onCreate already
     * starts the load for the starting selection.
     */
    private int check = 0;
    private String selectedStyle;
    /**
     * Position in the style spinner, where 0 means no filter; it comes from the launching intent
     * and is passed on to the profile screen.
     */
    private int selectedStyleIndex;
    private String userType;
    private Spinner spinner;
    private DatabaseReference currentUsersDb;
    /** The rows' query and its listener, removed when a new list starts or the screen ends. */
    private Query ratingsQuery;
    private ChildEventListener ratingsListener;

    /**
     * Shared with the adapter as the same list object through getDataSetLikes, so clearing or
     * adding here followed by notifyDataSetChanged redraws the rows.
     */
    private ArrayList<RatingsObjects> resultsRatings = new ArrayList<RatingsObjects>();
    private String currentUserId;
    private View mBorderUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratings);

        // Everything below needs the user id, so without a signed-in user the screen leaves at
        // once through the else branch.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            // A right swipe on the list or the scroll area goes to the messages screen, keeping
            // the user type, with a left-to-right slide, and closes this screen.
            OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(RatingsActivity.this){
                @Override
                public void onSwipeRight() {
                    Intent myIntent = new Intent(RatingsActivity.this, MessagesActivity.class);
                    myIntent.putExtra("userType", userType);
                    RatingsActivity.this.startActivity(myIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    finish();
                }
            };

            // The launching intent must carry extras; getInt returns 0 for a missing index, which
            // selects the unfiltered list.
            userType = getIntent().getExtras().getString("userType");
            selectedStyleIndex = getIntent().getExtras().getInt("selectedStyleIndex");

            mRecyclerView = findViewById(R.id.recyclerview);
            mNestedScroll = findViewById(R.id.nestedScroll);

            // With nested scrolling off, the list does not scroll on its own and moves with the
            // enclosing NestedScrollView instead.
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);

            mRatingsLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mRatingsLayoutManager);
            // The adapter is given resultsRatings itself, so later loads fill the rows in place.
            mRatingsAdapter = new RatingsAdapter(getDataSetLikes(), this);
            mRecyclerView.setAdapter(mRatingsAdapter);
            ((RatingsAdapter) mRatingsAdapter).setOnItemTouchListener(onSwipeTouchListener);

            mNestedScroll.setOnTouchListener(onSwipeTouchListener);

            mLayout = findViewById(R.id.linearLayoutPlayer);
            mBorder = findViewById(R.id.view);
            mPosition = findViewById(R.id.position);
            mName = findViewById(R.id.name);
            mRating = findViewById(R.id.rating);
            mImage = findViewById(R.id.image);
            mProgressBar = findViewById(R.id.progressBar2);

            mLikes = findViewById(R.id.likes);
            mMessages = findViewById(R.id.messages);

            // Listeners never see the own-rating row.
            if (userType.equals("Listener")) {
                mLayout.setVisibility(View.GONE);
                mBorder.setVisibility(View.GONE);
            }

            mBorderUp = findViewById(R.id.borderMenu);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBorderUp.setVisibility(View.VISIBLE);
            }

            spinner = findViewById(R.id.styleSpinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.styleListForMain, R.layout.simple_spinner_item_for_main);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_for_main);
            // The selection listener is attached before the adapter and the initial setSelection;
            // the check counter turns its first call into a no-op.
            spinnerChangeItem();
            spinner.setAdapter(adapter);
            // A nonzero index means a style filter; filtered lists hide a musician's own row,
            // while the unfiltered list shows it once rows arrive.
            if (selectedStyleIndex != 0 ) {
                spinner.setSelection(selectedStyleIndex);
                // selectedStyle must be set before the filtered load starts, since each arriving
                // child is compared with it.
                selectedStyle = spinner.getSelectedItem().toString();

                if (userType.equals("Musician")) {
                    mLayout.setVisibility(View.GONE);
                    mBorder.setVisibility(View.GONE);
                }

                getUsersRatings_Styles();
            } else {
                getUsersRatings();
            }

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);

            getCheckStatus();
            getCurrentUserRating();

            // Each call registers a handler of a different listener type with the adapter, one for
            // each kind of tap inside a row.
            goToSoundcloudProfile();
            goToWebpage();
            goToUserProfile();

        } else {
            // Sign-out errors are ignored; the user is then sent to the login choice screen and
            // this one closes.
            try{FirebaseAuth.getInstance().signOut();} catch (Exception e) {}
            Toast toast = Toast.makeText(this, "You are not logged in!", Toast.LENGTH_SHORT);
            toast.show();
            Intent myIntent = new Intent(this, ChooseLoginRegistrationActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }

    private void getCheckStatus() {
        currentUsersDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId);
        // One-time read of the user's own node: the messages and likes icons switch to their
        // marked variants only when unreadMessages or uncheckedMatches is true, and a missing or
        // false flag leaves the default icons.
        currentUsersDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.child("unreadMessages").getValue() != null) {
                        boolean unreadMessages = (Boolean) dataSnapshot.child("unreadMessages").getValue();
                        if (unreadMessages) {
                            mMessages.setImageResource(R.drawable.chatbubbleswithellipsis_unread);
                        }
                    }
                    if (dataSnapshot.child("uncheckedMatches").getValue() != null) {
                        boolean uncheckedMatches = (Boolean) dataSnapshot.child("uncheckedMatches").getValue();
                        if (uncheckedMatches) {
                            mLikes.setImageResource(R.drawable.likeblackheartbutton_uncheck);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    private void getCurrentUserRating() {
        // Only musicians have an own-rating row; for everyone else its views are hidden in the
        // else branch.
        if (userType.equals("Musician")) {
            userDb = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(currentUserId);
            // A one-time read, so the row does not update while the screen stays open.
            userDb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String userName = "";
                    Map<String,Object> map = (Map<String,Object>) dataSnapshot.getValue();
                    // A missing name shows as empty, and the image is loaded only when the URL is
                    // not the literal "default", otherwise the layout's image stays.
                    if(map.get("name")!= null){
                        userName = map.get("name").toString();
                    }
                    if(!map.get("profileImageUrl").equals("default")){
                        String profileImageUrl = map.get("profileImageUrl").toString();
                        Glide.with(RatingsActivity.this).load(profileImageUrl).into(mImage);
                    }

                    // userRating and ratingPosition each default to 0 when absent.
                    int rating = 0;
                    if(map.get("userRating")!= null){
                        rating = dataSnapshot.child("userRating").getValue(Integer.class);
                    }

                    int position = 0;
                    if(dataSnapshot.child("ratingPosition").getValue()!= null){
                        position = dataSnapshot.child("ratingPosition").getValue(Integer.class);
                    }

                    // The stored rating is negated, like those in the Rating node: a stored -42
                    // shows as 42, and position 7 shows as "7.".
                    rating = -1 * rating;
                    mPosition.setText(position + ".");
                    mName.setText(userName);
                    mRating.setText(rating + "");
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        } else {
            mPosition.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            mRating.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            mLayout.setVisibility(View.GONE);
            mBorder.setVisibility(View.GONE);
        }
    }

    private void spinnerChangeItem() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                check = check + 1;
                if (check > 1) {
                    // Both index and text are refreshed before reloading, because the filtered
                    // listener reads selectedStyle as children arrive and the profile tap passes
                    // the index on.
                    selectedStyleIndex = spinner.getSelectedItemPosition();
                    selectedStyle = spinner.getSelectedItem().toString();
                    // ArrayAdapter ids equal positions, so id 0 is the first entry, which selects
                    // the unfiltered list.
                    if (!(spinner.getSelectedItemId() == (0)))
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
                        // Old rows are cleared and redrawn empty before the new load, and
                        // listenForRatings then detaches the previous listener so its children
                        // cannot be appended to the new list.
                        resultsRatings.clear();
                        mRatingsAdapter.notifyDataSetChanged();
                        getUsersRatings_Styles();
                        if (userType.equals("Musician")) {
                            mLayout.setVisibility(View.GONE);
                            mBorder.setVisibility(View.GONE);
                        }
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
                        resultsRatings.clear();
                        mRatingsAdapter.notifyDataSetChanged();
                        getUsersRatings();
                        // Going back to the unfiltered list re-shows a musician's own row at once.
                        if (userType.equals("Musician")) {
                            mLayout.setVisibility(View.VISIBLE);
                            mBorder.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void getUsersRatings() {
        DatabaseReference matchedUsersDb = FirebaseDatabase.getInstance().getReference().child("Rating");
        // The 100 best are fetched: ratings are stored negated, so ascending order puts the highest
        // first.
        Query query = matchedUsersDb.orderByChild("rating").limitToFirst(100);
        // Each added child that has both profileImageUrl and style becomes one row, in the order
        // the query delivers them.
        listenForRatings(query, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    // Keeps the shared list at no more than 100 rows.
                    if (resultsRatings.size() < 100) {
                        // Children missing either field are skipped and do not count toward the
                        // 100.
                        if ((dataSnapshot.child("profileImageUrl").getValue() != null) && (dataSnapshot.child("style").getValue() != null))
                        {
                            Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                            // userId must be present on every child that passes the check above,
                            // unlike the optional fields below, which default to empty.
                            String likeId = map.get("userId").toString();
                            String name = "";
                            if (map.get("name") != null) {
                                name = map.get("name").toString();
                            }
                            String soundcloudId = "";
                            if (map.get("soundcloudId") != null) {
                                soundcloudId = map.get("soundcloudId").toString();
                            }
                            String webpage = "";
                            if (map.get("webpage") != null) {
                                webpage = map.get("webpage").toString();
                            }
                            String style = "";
                            if( map.get("style") != null ){
                                style = map.get("style").toString();
                            }
                            // Stays the literal "default" when the stored URL is "default", so the
                            // sentinel reaches the row object unchanged.
                            String profileImageUrl = "default";
                            if (!map.get("profileImageUrl").equals("default")) {
                                profileImageUrl = map.get("profileImageUrl").toString();
                            }
                            int rating = 0;
                            if (dataSnapshot.child("rating").getValue() != null) {
                                rating = dataSnapshot.child("rating").getValue(Integer.class);
                            }
                            // Negating restores the displayed value: a stored -42 becomes 42, and
                            // a missing rating stays 0.
                            rating = -1 * rating;
                            RatingsObjects obj = new RatingsObjects(rating, likeId, name, profileImageUrl, soundcloudId, webpage, style, false);
                            resultsRatings.add(obj);
                            // Rows are redrawn after every accepted child, so the list grows as
                            // data arrives.
                            mRatingsAdapter.notifyDataSetChanged();
                        }
                    }
                    // The progress bar hides on the first delivered child, accepted or not, and a
                    // musician's own row appears together with the list.
                    mProgressBar.setVisibility(View.GONE);
                    if (userType.equals("Musician")) {
                        mLayout.setVisibility(View.VISIBLE);
                        mBorder.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    private void getUsersRatings_Styles() {
        DatabaseReference matchedUsersDb = FirebaseDatabase.getInstance().getReference().child("Rating");
        // The style filter is applied here on the client, so up to 2000 children, best first, are
        // read to collect at most 100 matches.
        Query query = matchedUsersDb.orderByChild("rating").limitToFirst(2000);
        // Keeps the first 100 children whose style equals selectedStyle, best first, and builds
        // each row the same way as the unfiltered load.
        listenForRatings(query, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    // Once 100 rows are held, further children are still delivered up to the query
                    // limit but ignored: if the 100th match is the 500th child, the other 1500
                    // still arrive.
                    if (resultsRatings.size() < 100) {
                        // Matching compares against selectedStyle as it stands when each child
                        // arrives; a new selection first removes this listener.
                        if (dataSnapshot.child("profileImageUrl").getValue() != null && dataSnapshot.child("style").getValue() != null && dataSnapshot.child("style").getValue().equals(selectedStyle))
                        {
                            Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                            String likeId = map.get("userId").toString();
                            String name = "";
                            if (map.get("name") != null) {
                                name = map.get("name").toString();
                            }
                            String soundcloudId = "";
                            if (map.get("soundcloudId") != null) {
                                soundcloudId = map.get("soundcloudId").toString();
                            }
                            String webpage = "";
                            if (map.get("webpage") != null) {
                                webpage = map.get("webpage").toString();
                            }
                            String style = "";
                            if( map.get("style") != null ){
                                style = map.get("style").toString();
                            }
                            String profileImageUrl = "default";
                            if (!map.get("profileImageUrl").equals("default")) {
                                profileImageUrl = map.get("profileImageUrl").toString();
                            }
                            int rating = 0;
                            if (dataSnapshot.child("rating").getValue() != null) {
                                rating = dataSnapshot.child("rating").getValue(Integer.class);
                            }
                            rating = -1 * rating;
                            RatingsObjects obj = new RatingsObjects(rating, likeId, name, profileImageUrl, soundcloudId, webpage, style, true);
                            resultsRatings.add(obj);
                            mRatingsAdapter.notifyDataSetChanged();
                        }
                    }
                    // Filtered lists hide the own-rating row for every user type.
                    mProgressBar.setVisibility(View.GONE);
                    mLayout.setVisibility(View.GONE);
                    mBorder.setVisibility(View.GONE);
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    private void listenForRatings(Query query, ChildEventListener listener) {
        // The previous listener is detached from its own query before the new one is attached, so
        // only one load at a time writes into resultsRatings; ratingsListener is null only before
        // the first load.
        if (ratingsListener != null) {
            ratingsQuery.removeEventListener(ratingsListener);
        }
        ratingsQuery = query;
        // addChildEventListener returns the listener passed in, so the stored query and listener
        // pair can later be removed together.
        ratingsListener = query.addChildEventListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops callbacks from touching views and the shared list after the
        // screen is gone.
        if (ratingsListener != null) {
            ratingsQuery.removeEventListener(ratingsListener);
        }
    }

    private List<RatingsObjects> getDataSetLikes() {
        // Returns the field itself, so the adapter and this activity work on one list.
        return resultsRatings;
    }

    public void goToMain(View v) {
        // Each of the four navigation handlers animates the tapped view, passes userType on and
        // finishes, so this screen leaves the back stack.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("userType", userType);
        startActivity(myIntent);
        finish();
        return;
    }

    public void goToSettings(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent myIntent = new Intent(this, SettingsActivity.class);
        myIntent.putExtra("userType", userType);
        startActivity(myIntent);
        finish();
        return;
    }

    public void goToLikes(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent myIntent = new Intent(this, LikesActivity.class);
        myIntent.putExtra("userType", userType);
        startActivity(myIntent);
        finish();
        return;
    }

    public void goToMessages(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent myIntent = new Intent(this, MessagesActivity.class);
        myIntent.putExtra("userType", userType);
        startActivity(myIntent);
        finish();
        return;
    }

    private void goToSoundcloudProfile() {
        ((RatingsAdapter) mRatingsAdapter).setOnItemClickListener(new RatingsAdapter.OnitemClickListener() {
            @Override
            public void onItemClick(ImageButton i, View v, RatingsObjects object, int position) {
                String scID = object.getSoundcloudId();
                // The stored SoundCloud id is appended to the site root as a path.
                String url = "https://soundcloud.com/"+scID;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    private void goToWebpage() {
        ((RatingsAdapter) mRatingsAdapter).setOnItemClickListener(new RatingsAdapter.OnitemClickListener3() {
            @Override
            public void onItemClick(ImageButton i, View v, RatingsObjects object, int position) {
                String www = object.getWebpage();
                if (!www.contains("http")) {
                    www = "http://" + www;
                }
                String url = www;
                // startActivity throws when no app can open the URL; any exception here shows a
                // toast instead of leaving the screen.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(RatingsActivity.this, "Error", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without starting another one.
        finish();
    }

    private void goToUserProfile() {
        ((RatingsAdapter) mRatingsAdapter).setOnItemClickListener(new RatingsAdapter.OnitemClickListener2() {
            @Override
            public void onItemClick(ImageView i, View v, RatingsObjects object, int position) {
                // A rating of 0 opens an explanatory dialog instead of the profile.
                if ( object.getRating() != 0 ){
                    i.startAnimation(AnimationUtils.loadAnimation(RatingsActivity.this, R.anim.imageanim));
                    v.startAnimation(AnimationUtils.loadAnimation(RatingsActivity.this, R.anim.textanim));
                    Intent intent = new Intent(RatingsActivity.this, ProfileActivity.class);
                    Bundle b = new Bundle();
                    b.putString("likeId", object.getUserId());
                    b.putString("name", object.getName());
                    b.putString("userType", userType);
                    // The current filter index travels with the profile extras, together with the
                    // myPage and fromRatings flags.
                    b.putInt("selectedStyleIndex", selectedStyleIndex);
                    b.putBoolean("myPage", true);
                    b.putBoolean("fromRatings", true);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(RatingsActivity.this);
                    alert.setTitle(R.string.look_profile_no_song_header_ratings);
                    alert.setMessage(R.string.look_profile_no_song_ratings);
                    alert.setCancelable(true);
                    alert.setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK only closes the dialog, which the back key can also
                                    // cancel since it is cancelable.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            }
        });
    }
}
