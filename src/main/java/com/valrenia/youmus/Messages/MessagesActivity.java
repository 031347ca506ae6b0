/*
 * Lists the signed-in user's chats, newest last message first, and offers swipes and buttons to
 * move to other screens. onCreate checks sign-in, reads the userType extra and connects a
 * RecyclerView to the resultsMessages list. It then starts getCheckStatus, which clears the unread
 * flag and reads the time zone and match badge, and getUserActiveChatsV2, which reads the Chat
 * node. For each chat, FetchMessageInformation rereads the user's own node,
 * getUserTypeAndSetObject looks up the other user, and getObject builds a row from the user's
 * node. Rows arrive in callback order; once every chat is added or dropped, the list is sorted and
 * the spinner is hidden.
 */
package com.valrenia.youmus.Messages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.ChooseLoginRegistrationActivity;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.MainActivity;
import com.valrenia.youmus.R;
import com.valrenia.youmus.Ratings.RatingsActivity;
import com.valrenia.youmus.SettingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessagesActivity extends AppCompatActivity {

    ProgressBar mProgressBar;
    TextView mNoMessages;
    private RecyclerView mRecyclerView;
    NestedScrollView mNestedScroll;
    private MessagesAdapter mMessagesAdapter;
    private RecyclerView.LayoutManager mMessagesLayoutManager;

    ImageButton mLikes;
    View mBorderUp;

    /**
     * Children of the user's Chat node from the last read of that node.
     */
    Iterable allMessages;
    String currentUserId;
    String chatId;
    String name;
    String profileImageUrl;
    String time;
    String currentDate;
    String userType;
    boolean isMatch;
    boolean isRead;
    String key;
    String lastUserMessage;
    /**
     * Number of chats still expected. getObject lowers it for each dropped chat, so it meets the
     * size of resultsMessages once every chat is handled.
     */
    long messagesCount;
    /**
     * Stays 0 until getCheckStatus reads a stored value from the user's node.
     */
    int timeZoneOffset = 0;
    /**
     * Taken once, when the activity is created; every comparison with today uses this instant.
     */
    Date currentTime = Calendar.getInstance().getTime();


    DatabaseReference chatDbV2;
    DatabaseReference currentUsersDb;

    /**
     * The adapter shows this same list object, so adding to it and notifying the adapter updates
     * the rows.
     */
    private ArrayList<MessagesObjects> resultsMessages = new ArrayList<MessagesObjects>();

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mProgressBar = findViewById(R.id.progressBar2);

        // With no signed-in user, the screen signs out (ignoring any exception), shows a toast and
        // opens the login screen with CLEAR_TOP. It then finishes and returns before any view or
        // database setup.
        if(FirebaseAuth.getInstance().getCurrentUser() == null) {
            try {
                FirebaseAuth.getInstance().signOut();
            }catch (Exception e){

            }
            Toast.makeText(this,"You are not logged in!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this,ChooseLoginRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            mBorderUp = findViewById(R.id.borderMenu);
            // The border view is shown only on versions below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBorderUp.setVisibility(View.VISIBLE);
            }

            // Swiping left opens ratings and swiping right opens the main screen. Both forward
            // userType and close this screen.
            OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(MessagesActivity.this) {
                public void onSwipeLeft() {
                    Intent intent = new Intent(MessagesActivity.this, RatingsActivity.class);
                    intent.putExtra("userType", userType);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }

                public void onSwipeRight() {
                    Intent intent = new Intent(MessagesActivity.this, MainActivity.class);
                    intent.putExtra("userType", userType);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    finish();
                }
            };

            // userType chooses the branch under Users for the user's own reads and writes, so it
            // is set before the database helpers run.
            userType = getIntent().getExtras().getString("userType");
            mRecyclerView = findViewById(R.id.recyclerview);
            mNestedScroll = findViewById(R.id.nestedScroll);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);

            mMessagesLayoutManager = new LinearLayoutManager(MessagesActivity.this);
            mMessagesAdapter = new MessagesAdapter(getDataSetMessages(), MessagesActivity.this);
            mRecyclerView.setLayoutManager(mMessagesLayoutManager);
            mRecyclerView.setAdapter(mMessagesAdapter);

            // One swipe listener goes on the RecyclerView (through the adapter), the scroll view
            // and the empty-list text, so a swipe over any of them navigates.
            mMessagesAdapter.setOnItemTouchListener(onSwipeTouchListener);
            mNestedScroll.setOnTouchListener(onSwipeTouchListener);

            mLikes = findViewById(R.id.likes);
            mNoMessages = findViewById(R.id.no_messages);


            mNoMessages.setOnTouchListener(onSwipeTouchListener);
            // Order matters. getCheckStatus sets currentUsersDb, which FetchMessageInformation
            // uses later. progressBarOnInit sets chatDbV2, which getUserActiveChatsV2 reads at
            // once.
            getCheckStatus();
            progressBarOnInit();
            getUserActiveChatsV2();
        }

    private void progressBarOnInit(){
        // Besides showing the spinner, this points chatDbV2 at Users/<userType>/<uid>/Chat.
        chatDbV2 = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId).child("Chat");
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
    }

    private void getCheckStatus(){
        currentUsersDb = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId);
        // Opening this screen always writes unreadMessages as false, before the node is read.
        currentUsersDb.child("unreadMessages").setValue(false);
        // A one-time read of the user's node. It takes timeZoneOffset as an Integer when present.
        // When uncheckedMatches is true it switches the likes button to its unchecked icon;
        // otherwise the icon is left alone. A cancelled read changes nothing.
        currentUsersDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    if(dataSnapshot.child("timeZoneOffset").getValue() != null){
                        timeZoneOffset = dataSnapshot.child("timeZoneOffset").getValue(Integer.class);
                    }
                    if(dataSnapshot.child("uncheckedMatches").getValue() != null && (boolean)dataSnapshot.child("uncheckedMatches").getValue()){
                        mLikes.setImageResource(R.drawable.likeblackheartbutton_uncheck);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back only closes this screen; it does not open another one.
        finish();
    }

    private void getUserActiveChatsV2(){
        // A one-time read of the Chat node. If there are no chats, or the read is cancelled, the
        // no-messages text appears and the spinner hides. Otherwise the children go on for
        // loading.
        chatDbV2.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    Log.i("ConnectedAfterSort", "Connected After Sort");
                    allMessages = dataSnapshot.getChildren();
                    messagesCount = dataSnapshot.getChildrenCount();
                    FetchMessageInformation(allMessages, messagesCount);
                }else{
                    mNoMessages.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                mNoMessages.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rereads the user's whole node. getObject takes each chat's details from this snapshot under
     * Chat/<chatId>. The chat children supply only their key and oppositeUserId.
     */
    private void FetchMessageInformation(final Iterable allMessages, long messagesCount){
        Log.i("NotConnected", "No");
        currentUsersDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.i("Connected", "Yes");
                if(dataSnapshot.exists()){

                    for(Object chatsObject : allMessages){
                        DataSnapshot chatsSnapshot = (DataSnapshot) chatsObject;
                            chatId = chatsSnapshot.getKey().toString();
                            Log.i("Connected", chatId);

                            key = chatsSnapshot.child("oppositeUserId").getValue().toString();
                            // Date.getYear counts years from 1900, so subtracting 100 and adding
                            // 2000 gives the full year. getMonth is zero-based, hence the +1. Day
                            // 7 of month index 2 gives "7/3/" followed by the year, unpadded, in
                            // the same form that getObject builds for lastDate.
                            int year = currentTime.getYear() - 100 + 2000;
                            int month = currentTime.getMonth() + 1;
                            currentDate = currentTime.getDate() + "/" + month + "/" + year;

                            // chatId and key are passed as arguments because the next pass of the
                            // loop overwrites those fields before the lookups return.
                            getUserTypeAndSetObject(dataSnapshot, chatId, key);
                    }
                }
            }

                @Override
                public void onCancelled (@NonNull DatabaseError databaseError){

                }
            });
    }

    /**
     * Looks the other user up under Musician first, then under Listener; if neither exists, or a
     * lookup is cancelled, getObject gets no name and leaves the chat out.
     */
    private void getUserTypeAndSetObject(final DataSnapshot chatsSnapshot, final String chatId, final String key) {
        FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each path through these callbacks ends in exactly one getObject call, so every
                // chat is counted once toward messagesCount.
                if(dataSnapshot.exists()) {
                    String name = dataSnapshot.child("name").getValue().toString();
                    String profileImageUrl = dataSnapshot.child("profileImageUrl").getValue().toString();
                    getObject(chatsSnapshot, name, profileImageUrl, chatId, key);
                }else{
                    FirebaseDatabase.getInstance().getReference().child("Users").child("Listener").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                            if (!dataSnapshot2.exists()) {
                                getObject(chatsSnapshot, null, null, chatId, key);
                                return;
                            }
                            String name = dataSnapshot2.child("name").getValue().toString();
                            String profileImageUrl = dataSnapshot2.child("profileImageUrl").getValue().toString();
                            getObject(chatsSnapshot, name, profileImageUrl, chatId, key);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            getObject(chatsSnapshot, null, null, chatId, key);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                getObject(chatsSnapshot, null, null, chatId, key);
            }
        });
    }

        /**
         * chatsSnapshot is the current user's node, not the chat child. The method reads
         * connections/matches/<key> and Chat/<chatId>/lastMessage from it. The lastMessage fields
         * are read with getValue().toString() or unboxing, so a missing field throws.
         */
        private void getObject(DataSnapshot chatsSnapshot, String name, String profileImageUrl, String chatId, String key){

            // The chat counts as a match when the other user's id appears under
            // connections/matches.
            boolean isMatch = chatsSnapshot.child("connections").child("matches").child(key).exists();

            // Holds the chat's unreadMessages flag: true only when that value is present and true.
            boolean isRead = chatsSnapshot.child("Chat").child(chatId).child("unreadMessages").getValue() != null && (boolean)chatsSnapshot.child("Chat").child(chatId).child("unreadMessages").getValue();
            long lastTimeInSec = Long.parseLong(chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("lastMessageInSeconds").getValue().toString());

            int lastTimeHours = Integer.parseInt(chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("hours").getValue().toString());
            int lastTimeZone = chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("timezoneOffset").getValue(Integer.class);
            // Integer division by 60. With a stored offset of 180 and our 60 the difference is 2,
            // so hour 10 shows as 12; a difference of 90 gives only 1.
            int differenceWithLastTimeZone = (lastTimeZone - timeZoneOffset)/60;
            lastTimeHours = lastTimeHours + differenceWithLastTimeZone;
            // If the shift passes midnight either way the stored hour is used unshifted instead of
            // wrapping to another day.
            if(lastTimeHours >= 24 || lastTimeHours < 0){
                lastTimeHours = Integer.parseInt(chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("hours").getValue().toString());
            }
            int lastTimeMinutes = Integer.parseInt(chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("minutes").getValue().toString());
            String lastMinutes = String.valueOf(lastTimeMinutes);
            // Minutes are padded to two digits, so 5 becomes "05"; hours are not padded.
            if(lastTimeMinutes < 10){
                lastMinutes = "0"+lastTimeMinutes;
            }
            // The stored year and month use the same Date counting as currentDate (years from
            // 1900, zero-based month), so the same conversion applies.
            int year = Integer.parseInt(chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("year").getValue().toString()) - 100 + 2000;
            int month = Integer.parseInt(chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("month").getValue().toString()) + 1;
            String lastDate = chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("time").child("date").getValue().toString() + "/" + month + "/" + year;


            // If the last message was sent today, only the time is shown, for example "9:05".
            // Otherwise the day/month/year string stays.
            if(currentDate.equals(lastDate)){
                lastDate = lastTimeHours + ":" + lastMinutes;
            }

        String lastMessage = chatsSnapshot.child("Chat").child(chatId).child("lastMessage").child("text").getValue().toString();

        MessagesObjects obj = new MessagesObjects(key, name, profileImageUrl, lastMessage, lastDate, isMatch, isRead, lastTimeInSec);
        // A chat whose other user could not be read comes without a name; it is left out, and the
        // list completes without it.
        if (name != null) {
            resultsMessages.add(obj);
        } else {
            messagesCount--;
        }
        // The adapter is notified after each chat arrives, so rows appear in arrival order until
        // the sort.
        mMessagesAdapter.notifyDataSetChanged();

        // Sorting waits until every chat is in or left out.
        if(resultsMessages.size() == messagesCount){
            // The comparator compares o2 with o1, which sorts by descending seconds: the most
            // recent last message comes first.
            Collections.sort(resultsMessages, new Comparator<MessagesObjects>() {
                @Override
                public int compare(MessagesObjects o1, MessagesObjects o2) {
                    return Long.valueOf(o2.getLastMessageTimeInSec()).compareTo(o1.getLastMessageTimeInSec());
                }
            });
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private List<MessagesObjects> getDataSetMessages() {
        // Returns the live field, which the adapter then shares.
        return resultsMessages;
    }

    /**
     * Each goTo method animates the tapped view, opens its screen with userType, and closes this
     * one; only the target screen differs.
     */
    public void goToSettings(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("userType",userType);
        startActivity(intent);
        finish();
        return;
    }

    public void goToMain(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("userType",userType);
        startActivity(intent);
        finish();
        return;
    }

    public void goToLikes(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent intent = new Intent(this, LikesActivity.class);
        intent.putExtra("userType", userType);
        startActivity(intent);
        finish();
        return;
    }

    public void goToRatings(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent intent = new Intent(this, RatingsActivity.class);
        intent.putExtra("userType", userType);
        startActivity(intent);
        finish();
        return;
    }
}
