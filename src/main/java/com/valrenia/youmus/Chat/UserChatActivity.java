/*
 * Shows a one-to-one chat between the signed-in user and the user whose id arrives as likeId, and
 * sends new messages. onCreate builds the views and the fixed database references.
 * getOtherUserType then reads which Users branch holds the other user and the viewer's
 * timeZoneOffset, builds the other user's references, and calls getUserImage and getChatId.
 * getChatId finds the chat id, narrows both Chat references to it and calls getChatMessages, whose
 * child listener fills resultsChat, the list the adapter shows. sendMessage depends on that chain
 * having finished and writes each message into both users' copies of the chat.
 */
package com.valrenia.youmus.Chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class UserChatActivity extends AppCompatActivity {
    private View mBorderUp;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mChatAdapter;
    private RecyclerView.LayoutManager mChatLayoutManager;
    /**
     * ChatId stays null until getChatId finds it, and sendMessage does nothing until then.
     * otherUserType stays null until the first database read returns, so goToUserProfile ignores
     * clicks until then.
     */
    private String currentUserId, likeId, userType, otherUserType, name, ChatId = null;
    /**
     * mDatabaseChat starts at the current user's whole Chat node and getChatId narrows it to one
     * chat; mDatabaseOtherUserChat, mDatabaseNewMessages and mDatabaseUserImg are null until
     * getOtherUserType builds them.
     */
    DatabaseReference mDatabaseChat, mDatabaseUser, mDatabaseOtherUser,
            mDatabaseNewMessages, mDatabaseOtherUserChat, mDatabaseUserConnections, mDatabaseUserImg;
    private NestedScrollView mScrollBar;
    private boolean isMatch;
    private ProgressBar mProgressBar;
    private EditText mChatMessage;
    private ImageButton mSendButton;
    private ImageView mImage;
    private TextView mChatWith;
    /**
     * The viewer's offset in minutes, read from their own user node; it stays 0 when that node has
     * none, so other users' times are then shifted by their full stored offset.
     */
    private int timeZoneOffset = 0;
    /**
     * The same list object is handed to the adapter through getDataSetChat, so adding to it and
     * calling notifyDataSetChanged is how messages reach the screen.
     */
    private ArrayList<UserChatObjects> resultsChat = new ArrayList<UserChatObjects>();
    /**
     * Kept so onDestroy can detach this exact listener from the reference it was added to.
     */
    private ChildEventListener mChatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_chat);

        // likeId is the other user's id and selects both ChatId lookups and the other user's
        // nodes; userType selects the current user's branch under Users.
        likeId = getIntent().getExtras().getString("likeId");
        name = getIntent().getExtras().getString("name");
        userType = getIntent().getExtras().getString("userType");
        isMatch = getIntent().getExtras().getBoolean("isMatch");

        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // The chat id for this pair may sit in two places, mylikes/yeps and connections/yeps;
        // getChatId reads the first and falls back to the second.
        mDatabaseUser = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId).child("mylikes").child("yeps").child(likeId).child("ChatId");
        mDatabaseUserConnections = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId).child("connections").child("yeps").child(likeId).child("ChatId");
        mDatabaseChat = FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId).child("Chat");
        // Only the Musician branch is looked up here; getOtherUserType treats a missing node as a
        // Listener.
        mDatabaseOtherUser = FirebaseDatabase.getInstance().getReference().child("Users").child("Musician").child(likeId);

        mChatMessage = findViewById(R.id.chatMessage);
        mSendButton = findViewById(R.id.sendMessage);

        mChatWith = findViewById(R.id.chatwith);
        mImage = findViewById(R.id.chatProfileImageUrl);
        mScrollBar = findViewById(R.id.nestedScroll);
        mChatWith.setText(name.toString());

        mRecyclerView = findViewById(R.id.recyclerview);
        // Scrolling is handled by the enclosing NestedScrollView, so the code scrolls mScrollBar
        // rather than the list itself.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);
        mChatLayoutManager = new LinearLayoutManager(UserChatActivity.this);
        mRecyclerView.setLayoutManager(mChatLayoutManager);
        mChatAdapter = new UserChatAdapter(getDataSetChat(), UserChatActivity.this);
        mRecyclerView.setAdapter(mChatAdapter);

        mProgressBar = findViewById(R.id.progressBar2);
        // The spinner stays visible until getChatMessages hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        mBorderUp = findViewById(R.id.borderMenu);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            mBorderUp.setVisibility(View.VISIBLE);
        }

        // getOtherUserType starts the asynchronous chain that ends in loading messages; the three
        // calls after it only attach listeners and post a delayed scroll, so they do not wait for
        // it.
        getOtherUserType();
        goToUserProfile();
        scrollBarDownOnInit();
        sendButtonReaction();
    }

    private void sendButtonReaction(){
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //animation
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.imageanim));
                sendMessage();
                // This runs right away, before the child listener adds the sent message, so it
                // scrolls to the bottom of what is already shown.
                mScrollBar.fullScroll(mScrollBar.FOCUS_DOWN);
            }
        });
    }

    private void scrollBarDownOnInit() {
        // Runs once; messages that the listener adds after the 400 ms have passed are not scrolled
        // to by this.
        mScrollBar.postDelayed(new Runnable() {
            @Override
            //executes the '.fullScroll(View FOCUS_DOWN) after 400ms
            public void run() {
                mScrollBar.fullScroll(mScrollBar.FOCUS_DOWN);
            }
        }, 400);
    }

    private void goToUserProfile(){
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            //when clicked on profile photo --> switch to user profile
            public void onClick(View v) {
                // Before the type read returns, otherUserType is null and the click does nothing;
                // a Listener's profile is never opened from here.
                if(otherUserType != null){
                    if(otherUserType.equals("Musician")) {
                        Intent intent = new Intent(v.getContext(), ProfileActivity.class);
                        Bundle extras = new Bundle();
                        // The extras are the ones this screen received, with myPage added as
                        // false.
                        extras.putString("likeId", likeId);
                        extras.putString("name", name);
                        extras.putString("userType", userType);
                        extras.putBoolean("isMatch", isMatch);
                        extras.putBoolean("myPage", false);
                        intent.putExtras(extras);
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    private void getOtherUserType(){
        mDatabaseOtherUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Existence under Users/Musician/likeId alone decides the type, so an absent user
                // also becomes Listener.
                if(dataSnapshot.exists()) {
                    otherUserType = "Musician";
                    //change this to actually match and check for user type
                } else {
                    otherUserType = "Listener";
                }
               // This read needs otherUserType, so it runs only inside the first callback; the
               // references built in it are what getUserImage, getChatId and sendMessage later
               // use.
               FirebaseDatabase.getInstance().getReference().child("Users").child(userType).child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.child("timeZoneOffset").getValue() != null) {
                            timeZoneOffset = dataSnapshot.child("timeZoneOffset").getValue(Integer.class);
                        }
                        mDatabaseOtherUserChat = FirebaseDatabase.getInstance().getReference().child("Users").child(otherUserType).child(likeId).child("Chat");
                        mDatabaseNewMessages = FirebaseDatabase.getInstance().getReference().child("Users").child(otherUserType).child(likeId);
                        mDatabaseUserImg = FirebaseDatabase.getInstance().getReference().child("Users").child(otherUserType).child(likeId).child("profileImageUrl");
                        // getUserImage and getChatId start only here, after every other-user
                        // reference exists.
                        getUserImage();
                        getChatId();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // finish() ends this screen, which leads to onDestroy removing the chat listener.
        finish();
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The chat listener marks the chat read on every new message, so it ends with the screen.
        if (mChatListener != null) {
            // mDatabaseChat is not reassigned after getChatMessages attaches the listener, so this
            // removes it from the same narrowed reference.
            mDatabaseChat.removeEventListener(mChatListener);
        }
    }

    private void getUserImage(){
        mDatabaseUserImg.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing image node leaves the view as the layout set it. The value default
                // selects the bundled avdefault drawable, and any other value is passed to Glide
                // as given.
                if (dataSnapshot.exists()){
                    if(!dataSnapshot.getValue().toString().equals("default")) {
                        // Glide is given the application rather than the activity, so the load is
                        // not bound to this screen's lifecycle.
                        Glide.with(getApplication()).load(dataSnapshot.getValue()).into(mImage);
                    } else {
                        Glide.with(getApplication()).load(R.drawable.avdefault).into(mImage);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Breaks input into lines of at most length characters at spaces, cutting hard where a stretch
     * has no space; shorter input is returned unchanged. Example with length 8 and hello world
     * foo: from index 8 it steps back to the space at 5 and emits hello. From 13 it steps back to
     * the space at 11 and emits world. Because 11 + 8 passes the end, it appends foo, giving three
     * lines.
     */
    public static String wrapString(String input, int length) {
        if (input.length() > length) {
            int idx = 0;
            String output = "";
            int spaceIdx = length;
            while (true) {
                // step back to the last space within the current line
                while (input.charAt(spaceIdx) != ' ' && spaceIdx > idx) {
                    spaceIdx--;
                }
                if (spaceIdx == idx) {
                    // With no space found, it cuts exactly length characters after idx, splitting
                    // a word.
                    spaceIdx = idx + length;
                }
                output += input.substring(idx, spaceIdx).trim() + "\n";
                int nextIdx = spaceIdx + length;
                // If what follows this break fits on one line, it is appended without a trailing
                // newline and the loop ends.
                if (nextIdx >= input.length()) {
                    return output + input.substring(spaceIdx).trim();
                }
                // The next line starts at the space just used; trim drops that space from the
                // output.
                idx = spaceIdx;
                spaceIdx = nextIdx;
            }
        }
        return input;
    }

    /**
     * Writes the text into both users' copies of the chat and marks the other user unread; the
     * message appears on this screen only when the child listener from getChatMessages reports it
     * back.
     */
    private void sendMessage(){
        // Until the chat id is found there is no chat to write to, and the text stays in the box.
        if (ChatId == null) {
            return;
        }
        String sendMessageToFireBase = mChatMessage.getText().toString();
        if (!sendMessageToFireBase.isEmpty()) {
            mDatabaseChat.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A chat node with no children yet gets oppositeUserId on both sides, so each
                    // copy points at the other user.
                    if (!dataSnapshot.hasChildren()){
                        mDatabaseChat.child("oppositeUserId").setValue(likeId);
                        mDatabaseOtherUserChat.child("oppositeUserId").setValue(currentUserId);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            Date currentTime = Calendar.getInstance().getTime();
            // The moment of sending in epoch milliseconds, the same in every time zone, so the
            // Messages list orders chats by it; it is stored only on lastMessage, not on the
            // message itself.
            long currentTimeInSeconds = currentTime.getTime();

            // push creates a new key on each side; the two copies get different keys but the same
            // content.
            DatabaseReference newMessageDb = mDatabaseChat.push();
            DatabaseReference otherNewMessageDb = mDatabaseOtherUserChat.push();

            Map newMessage = new HashMap();
            newMessage.put("createdByUser", currentUserId);
            newMessage.put("text", sendMessageToFireBase);
            // getChatMessages reads this value back through its year, month, date, hours, minutes
            // and timezoneOffset children, which hold the sender's local clock values.
            newMessage.put("time", currentTime);

            // lastMessage repeats the message and adds the epoch value described above; the child
            // listener skips this key by name.
            Map lastMessage = new HashMap();
            lastMessage.put("createdByUser", currentUserId);
            lastMessage.put("text", sendMessageToFireBase);
            lastMessage.put("time", currentTime);
            lastMessage.put("lastMessageInSeconds", currentTimeInSeconds);


            newMessageDb.setValue(newMessage);
            otherNewMessageDb.setValue(newMessage);
            mDatabaseChat.child("lastMessage").setValue(lastMessage);
            mDatabaseOtherUserChat.child("lastMessage").setValue(lastMessage);
            // Two unread flags are raised for the other user, one on their copy of this chat and
            // one on their user node; the flag on the chat copy is cleared by their own
            // getChatMessages.
            mDatabaseOtherUserChat.child("unreadMessages").setValue(true);
            mDatabaseNewMessages.child("unreadMessages").setValue(true);

        }
        // An empty input is cleared too.
        mChatMessage.setText(null);
    }

    private void getChatId(){
        mDatabaseUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ChatId = dataSnapshot.getValue().toString();
                    // This reassigns the field, so sendMessage writes into this chat only after
                    // this point; before that it sends nothing.
                    mDatabaseChat = mDatabaseChat.child(ChatId);
                    mDatabaseOtherUserChat = mDatabaseOtherUserChat.child(ChatId);
                    getChatMessages();
                } else {
                    // This is the fallback to the connections entry. If neither place holds an id,
                    // ChatId stays null, no listener is attached and sends do nothing.
                    mDatabaseUserConnections.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                ChatId = dataSnapshot.getValue().toString();
                                mDatabaseChat = mDatabaseChat.child(ChatId);
                                mDatabaseOtherUserChat = mDatabaseOtherUserChat.child(ChatId);
                                getChatMessages();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void getChatMessages(){
        // Firebase first reports every existing child, then each new one, so this one listener
        // loads both history and live messages. The chat node also holds oppositeUserId and
        // unreadMessages, which have no text and are skipped by the checks below.
        mChatListener = mDatabaseChat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                //because onChildAdded happens everytime a child is added within the database,
                // we need to make sure that the dataSnapshot has data in it that we need
                if (dataSnapshot.exists()) {
                    String message = null;
                    String createdByUser = null;

                    if (dataSnapshot.child("text").getValue() != null) {
                        message = dataSnapshot.child("text").getValue().toString();
                    }

                    if (dataSnapshot.child("createdByUser").getValue() != null) {
                        createdByUser = dataSnapshot.child("createdByUser").getValue().toString();
                    }

                    // lastMessage carries text and createdByUser too, so its key is excluded by
                    // name.
                    if (message != null && createdByUser != null && !dataSnapshot.getKey().equals("lastMessage")) {
                        Boolean currentUser = false;
                        if (createdByUser.equals(currentUserId)) {
                            currentUser = true;
                        }

                        DataSnapshot time = dataSnapshot.child("time");
                        Integer hoursValue = parseIntValue(time.child("hours"));
                        Integer dateValue = parseIntValue(time.child("date"));
                        Integer minutesValue = parseIntValue(time.child("minutes"));
                        Integer yearValue = parseIntValue(time.child("year"));
                        Integer monthValue = parseIntValue(time.child("month"));
                        Integer timezoneOffsetValue = parseIntValue(time.child("timezoneOffset"));

                        // A message whose time lacks a needed field is not shown; the current
                        // user's own messages need no timezoneOffset because they are shown
                        // unshifted.
                        if (hoursValue != null && dateValue != null && minutesValue != null
                                && yearValue != null && monthValue != null
                                && (currentUser || timezoneOffsetValue != null)) {
                            int timeHours = hoursValue;
                            int timeDate = dateValue;
                            if (!currentUser) {
                                // The sender's stored timezoneOffset is in minutes, so dividing by
                                // 60 gives hours; for example 120 stored against a local value of
                                // 0 adds 2 hours. The calendar carries the shift across days,
                                // months and years, both ways.
                                int timeZoneDiff = (timezoneOffsetValue - timeZoneOffset)/60;
                                Calendar shifted = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                // Calendar is lenient by default, so an hour past 23 or below 0
                                // rolls over: hour 23 on day 31 of month 11 plus 2 becomes hour 1
                                // on day 1 of month 0 of the next year. Minutes are set to 0 here
                                // and never shifted, and the integer division drops any part of an
                                // hour.
                                shifted.set(yearValue + 1900, monthValue, dateValue, timeHours + timeZoneDiff, 0);
                                timeHours = shifted.get(Calendar.HOUR_OF_DAY);
                                timeDate = shifted.get(Calendar.DAY_OF_MONTH);
                                monthValue = shifted.get(Calendar.MONTH);
                                yearValue = shifted.get(Calendar.YEAR) - 1900;
                            }
                            int timeMinutes = minutesValue;
                            String timeMinutesCorrect = "";
                            // Pads to two digits, so 5 minutes shows as 05.
                            if (timeMinutes < 10) {
                                timeMinutesCorrect = "0" + timeMinutes;
                            } else {
                                timeMinutesCorrect = "" + timeMinutes;
                            }
                            // This equals yearValue + 1900, turning the years-since-1900 count
                            // back into a full year.
                            int timeYear = yearValue - 100 + 2000;
                            int timeMonth = monthValue + 1; //January 0, February 1, etc.

                            // Hours are not padded, so 9 hours and 5 minutes show as 9:05,
                            // followed by day/month/year.
                            String timeString = timeHours + ":" + timeMinutesCorrect + " " + timeDate + "/" + timeMonth + "/" + timeYear;

                            int wrapChatAt = 28;
                            // Only the displayed text is wrapped; the message stored in the
                            // database keeps its original form.
                            String wrappedMessage = wrapString(message, wrapChatAt);

                            UserChatObjects newChat = new UserChatObjects(wrappedMessage, currentUser, timeString);
                            resultsChat.add(newChat);
                            // Every row is rebound for each message, including each one in the
                            // initial history.
                            mChatAdapter.notifyDataSetChanged();
                        }
                    }

                    // Runs for every reported child, including the skipped ones, keeping the
                    // current user's copy of this chat marked read while the screen is open.
                    // Writing it adds an unreadMessages child, which comes back here without text
                    // and is ignored.
                    mDatabaseChat.child("unreadMessages").setValue(false);
                }
                // Hidden after the first child event of any kind.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                //from ChildEventListener

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //from ChildEventListener

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //from ChildEventListener

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //from ChildEventListener

            }
        });
        if (resultsChat.isEmpty()){
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a snapshot value into an Integer through its text form: 7 stored as a number gives 7,
     * while a missing value or one like 7.5 gives null, which makes the caller skip the message.
     */
    private static Integer parseIntValue(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<UserChatObjects> getDataSetChat(){
        return resultsChat;
    }

    /**
     * These public methods take a View so they can serve as click handlers. Each passes userType
     * on and finishes this screen, so onDestroy also detaches the chat listener.
     */
    public void goToSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("userType", userType);
        startActivity(intent);
        finish();
        return;
    }

    public void goToMain(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("userType", userType);
        startActivity(intent);
        finish();
        return;
    }

    public void goToLikes(View view) {
        Intent intent = new Intent(this, LikesActivity.class);
        intent.putExtra("userType", userType);
        startActivity(intent);
        finish();
        return;
    }

    public void goToMessages(View view) {
        // Only this navigation target plays the click animation.
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.imageanim));
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("userType", userType);
        startActivity(intent);
        finish();
        return;
    }

}
