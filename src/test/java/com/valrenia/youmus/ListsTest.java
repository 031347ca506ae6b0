/*
 * Seeds the database through helpers that write records in the shapes the app writes them (liked
 * for one-way likes, match for mutual ones with a ChatId, said for messages, at for stored dates).
 * It opens screens with AppTest's launch or the chat helper, and advances the main looper with run
 * so timed work and listeners fire. Results are read back as text, with rows joined by "|" and
 * fields by spaces, and compared as single strings. signUp leaves its new account signed in, so a
 * test that signs up several users acts as the last one unless it signs back in.
 */
package com.valrenia.youmus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.valrenia.youmus.Chat.UserChatActivity;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Messages.MessagesActivity;
import com.valrenia.youmus.Ratings.RatingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Likes, Messages and Chat screens, and the navigation between Likes, Messages and Ratings. */
public class ListsTest extends AppTest {

    // Navigation: menu buttons and horizontal flings.
    @Test
    public void buttonsAndFlingsNavigate() {
        // The signed-in listener gives each screen a current user; nav launches each screen with
        // the "Listener" extra and expects it carried on.
        user("Listener", signUp(), "Lena");
        // Arguments are the screen, the screen a rightward fling opens, the one a leftward fling
        // opens, then pairs of button id and target name.
        nav(LikesActivity.class, "Settings", "Main", R.id.main, "Main", R.id.messages, "Messages", R.id.ratings, "Ratings", R.id.settings, "Settings");
        nav(MessagesActivity.class, "Main", "Ratings", R.id.main, "Main", R.id.likes, "Likes", R.id.ratings, "Ratings", R.id.settings, "Settings");
        // A leftward fling on Ratings is expected to start nothing.
        nav(RatingsActivity.class, "Messages", null, R.id.main, "Main", R.id.likes, "Likes", R.id.messages, "Messages", R.id.settings, "Settings");
    }

    // Likes list: newest first, match badge, style filter, uncheckedMatches cleared.
    @Test
    public void likesListNewestFirstWithBadgesAndStyleFilter() {
        String me = signUp();
        // uncheckedMatches is set so the test can see that opening Likes clears it.
        user("Musician", me, "Me", "uncheckedMatches", true);
        // Like times 1000, 2000 and 3000 make Nina newest and Olga oldest; only Mark's like is a
        // match.
        liked(me, "u1", "Olga", "Rock", 1000, false);
        liked(me, "u2", "Mark", "Pop", 2000, true);
        liked(me, "u3", "Nina", "Rock", 3000, false);
        LikesActivity a = launch(LikesActivity.class, "Musician");
        run(1000);
        // Newest first gives Nina, Mark, Olga; the asterisk is Mark's visible match badge.
        assertEquals("Nina|Mark*|Olga", likeRows(a));
        assertEquals(false, value("Users/Musician/" + me + "/uncheckedMatches"));
        RecyclerView list = a.findViewById(R.id.recyclerview);
        list.getChildAt(2).findViewById(R.id.play).performClick(); // Olga's track, then Mark has no style
        root().child("Users/Musician/u2/style").removeValue();
        Spinner styles = a.findViewById(R.id.styleSpinner);
        styles.setSelection(1, false); // Rock (the one-argument form would fire twice under Robolectric)
        run(1000);
        // With Rock chosen Mark drops out and the rest keep newest-first order.
        assertEquals("Nina|Olga", likeRows(a));
        list.getChildAt(0).findViewById(R.id.play).performClick();
        // A row of the filtered list still plays: its button turns to the pause drawable.
        assertEquals(R.drawable.pausebarscolor, image(list.getChildAt(0).findViewById(R.id.play)));
        styles.setSelection(5, false); // Jazz: none
        run(1000);
        // The empty-list view appears when the filter leaves no rows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_likes).getVisibility());
    }

    // Likes player rows: play, switch rows while playing, next/previous on a two-song row, pause.
    @Test
    public void likesRowsPlaySwitchAndPause() {
        // d2 lasts 90 s and each other track 60 s, so the seek bar maximum tells which track is
        // loaded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                ds.equals(DataSource.toDataSource("http://t/d2")) ? 90000 : TRACK_MS, 0));
        String me = signUp();
        user("Musician", me, "Me");
        liked(me, "duo", "Duo", "Pop", 1000, false, "songUrl", "http://t/d1", "songName", "D one",
                "songUrl2", "http://t/d2", "songName2", "D two", "songsCount", 2);
        liked(me, "solo", "Solo", "Pop", 2000, false, "songUrl", "http://t/s1", "songName", "S one");
        LikesActivity a = launch(LikesActivity.class, "Musician");
        run(1000);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // Solo sits in the top row because its like time, 2000, is newer than Duo's 1000.
        ImageButton solo = list.getChildAt(0).findViewById(R.id.play), duo = list.getChildAt(1).findViewById(R.id.play);
        SeekBar seek = a.findViewById(R.id.seekbar);
        TextView song = a.findViewById(R.id.songName);

        solo.performClick();
        run(2500);
        // A maximum of 60 for a 60000 ms track shows that the seek bar counts whole seconds.
        assertEquals("S one Solo 60", song.getText() + " " + text(a, R.id.artistName) + " " + seek.getMax());
        // After 2.5 s of playback at least one second has been counted.
        assertTrue(seek.getProgress() >= 1);
        // Solo has no songsCount, so its row offers no next track.
        assertEquals(View.GONE, a.findViewById(R.id.nexttrack).getVisibility());
        assertEquals(R.drawable.pausebarscolor, image(solo));

        duo.performClick();
        run(1000);
        assertEquals("D one Duo", song.getText() + " " + text(a, R.id.artistName));
        // Starting another row resets the previous row's button to play.
        assertEquals(R.drawable.playbutton, image(solo));
        assertEquals(R.drawable.pausebarscolor, image(duo));
        // image1in2 marks the first of Duo's two songs.
        assertEquals(R.drawable.image1in2, image(a.findViewById(R.id.songsCountImage)));

        a.findViewById(R.id.nexttrack).performClick();
        run(3000);
        // Next loads d2, whose 90 s give a maximum of 90.
        assertEquals("D two 90", song.getText() + " " + seek.getMax());
        assertTrue(seek.getProgress() >= 2);
        assertEquals(R.drawable.image2in2, image(a.findViewById(R.id.songsCountImage)));
        a.findViewById(R.id.previoustrack).performClick();
        run(1000);
        // Previous returns to d1 and its 60 s.
        assertEquals("D one 60", song.getText() + " " + seek.getMax());

        // Tapping the playing row again pauses it.
        duo.performClick();
        run(1000);
        int at = seek.getProgress();
        run(3000);
        assertEquals(R.drawable.playbutton, image(duo));
        // Three more seconds leave the progress unchanged, so playback has stopped.
        assertEquals(at, seek.getProgress());
    }

    // Messages list: rows, order, the tap into the chat, unreadMessages cleared; a chat with a deleted
    // account is left out.
    @Test
    public void messagesListRowsOrderAndTap() throws Exception {
        // A 7 by 5 all-red PNG in a temp file serves as Anna's picture; the loop visits all 35
        // pixels, column i % 7 and row i / 7.
        File picture = File.createTempFile("anna", ".png");
        BufferedImage red = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 35; i++) {
            red.setRGB(i % 7, i / 7, 0xFF0000);
        }
        ImageIO.write(red, "png", picture);
        String me = signUp();
        // The reader's time zone offset is 0; unreadMessages is set so the test can see the list
        // clear it.
        user("Musician", me, "Me", "timeZoneOffset", 0, "unreadMessages", true);
        user("Musician", "anna", "Anna", "profileImageUrl", picture.getPath());
        user("Listener", "bob", "Bob");
        match(me, "anna", "ca");
        LocalDate today = LocalDate.now();
        said(me, "bob", "cb", "bob", "See you", at(2020, 3, 5, 18, 30, 0), 1000);
        // "gone" has no user record, so this chat must be left out of the list.
        said(me, "gone", "cg", "gone", "Bye", at(2019, 1, 2, 8, 0, 0), 500);
        // Dated today, so the list shows only its time.
        said(me, "anna", "ca", "anna", "Hello there, how are you doing today?",
                at(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 9, 5, 0), 2000);
        launch(MainActivity.class, "Musician").finish();
        MessagesActivity a = launch(MessagesActivity.class, "Musician");
        run(1000);
        // Anna's chat comes first by lastMessageInSeconds 2000 over Bob's 1000; her text is cut
        // after 18 characters and followed by "...", and Bob's older message shows day/month/year
        // without zero padding.
        assertEquals("Anna Hello there, how a... 9:05|Bob See you 5/3/2020",
                rows(a, R.id.messagesName, R.id.messagesLast, R.id.messagesTime));
        assertEquals(false, value("Users/Musician/" + me + "/unreadMessages"));
        RecyclerView list = a.findViewById(R.id.recyclerview);
        ImageView image = list.getChildAt(0).findViewById(R.id.messagesImage);
        // Glide fills the 56 dp square with Anna's red picture, not the default avatar.
        Bitmap shown = glided(image, b -> {
            // Each Glide picture polled must be 56 pixels wide; polling stops once its centre
            // pixel is red.
            assertEquals(56, b.getWidth());
            return b.getPixel(28, 28) == Color.RED;
        });
        assertEquals(Color.RED, shown.getPixel(28, 28));
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        // The extras carry Anna's uid, her name, the viewer's type and the match flag.
        assertEquals("anna Anna Musician true", chat.getStringExtra("likeId") + " " + chat.getStringExtra("name")
                + " " + chat.getStringExtra("userType") + " " + chat.getBooleanExtra("isMatch", false));
    }

    // Chat: messages of this ChatId, own on the right, the other's moved by time zone and wrapped; send.
    @Test
    public void chatShowsAndSendsMessages() {
        String me = signUp();
        user("Musician", me, "Me", "timeZoneOffset", 0);
        user("Musician", "ola", "Ola");
        match(me, "ola", "c1");
        // This message sits in another ChatId, c2, so it must not appear in the chat with Ola.
        said(me, "zed", "c2", "zed", "Not this chat", at(2024, 3, 5, 10, 0, 0), 1);
        UserChatActivity a = chat("ola", "Ola");
        assertEquals("Ola", text(a, R.id.chatwith));
        EditText input = a.findViewById(R.id.chatMessage);
        input.setText("Hi Ola");
        a.findViewById(R.id.sendMessage).performClick();
        idle();
        // A sent message clears the input.
        assertEquals("", input.getText().toString());
        // Both copies of chat c1 are checked, each pointing at the other user.
        for (String[] side : new String[][] {{me, "ola"}, {"ola", me}}) {
            String c = "Users/Musician/" + side[0] + "/Chat/c1/";
            assertEquals(side[1], value(c + "oppositeUserId"));
            assertEquals("Hi Ola", value(c + "lastMessage/text"));
            assertEquals(me, value(c + "lastMessage/createdByUser"));
            // The chat node without lastMessage holds the pushed messages; exactly one must match
            // the sent text, the author and a stored time map.
            Map<?, ?> node = (Map<?, ?>) value(c.substring(0, c.length() - 1));
            node.remove("lastMessage");
            int sent = 0;
            for (Object m : node.values()) {
                sent += m instanceof Map && "Hi Ola".equals(((Map<?, ?>) m).get("text")) && me.equals(((Map<?, ?>) m).get("createdByUser"))
                        && ((Map<?, ?>) m).get("time") instanceof Map ? 1 : 0;
            }
            assertEquals(1, sent);
        }
        // The recipient gets unread flags both on the chat and on the user record.
        assertEquals(true, value("Users/Musician/ola/Chat/c1/unreadMessages"));
        assertEquals(true, value("Users/Musician/ola/unreadMessages"));

        // 23:07 at offset -120 (GMT+2), read at offset 0, shows as 23:07 - 2 h = 21:07 on the same
        // day; the text breaks at the last space within 28 characters, after "that".
        said(me, "ola", "c1", "ola", "This is a long reply that must wrap nicely", at(2024, 3, 5, 23, 7, -120), 5);
        run(500);
        assertEquals("Hi Ola|This is a long reply that\nmust wrap nicely 21:07 5/3/2024", rows(a, R.id.message)
                + " " + text(((RecyclerView) a.findViewById(R.id.recyclerview)).getChildAt(1), R.id.time));
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // Own messages sit on the right, the other user's on the left.
        assertEquals(Gravity.RIGHT, side(list.getChildAt(0)));
        assertEquals(Gravity.LEFT, side(list.getChildAt(1)));
        // With the chat open, the arriving reply leaves c1 marked read for the reader.
        assertEquals(false, value("Users/Musician/" + me + "/Chat/c1/unreadMessages"));
    }

    // Rule: likes come in pages of 40, newest first, the next page when the list is scrolled to the bottom.
    @Test
    public void likesPageByFortyAtTheBottom() {
        String me = signUp();
        user("Musician", me, "Me");
        // Like times 1001 to 1121 make N121 the newest and N1 the oldest.
        for (int i = 1; i <= 121; i++) {
            liked(me, "u" + i, "N" + i, "Pop", 1000 + i, false);
        }
        LikesActivity a = launch(LikesActivity.class, "Musician");
        RecyclerView list = a.findViewById(R.id.recyclerview);
        NestedScrollView scroll = a.findViewById(R.id.nestedScroll);
        // Each pass checks the loaded count, then scrolls the content to its bottom to ask for the
        // next page: 40, 80, then the last 41.
        for (int shown : new int[] {40, 80, 121}) {
            run(1000);
            assertEquals(shown, list.getAdapter().getItemCount());
            assertEquals("N121", text(list.getChildAt(0), R.id.likesName));
            // The last of n shown rows is N(122 - n); for example, 40 rows end at N82.
            assertEquals("N" + (122 - shown), text(list.getChildAt(shown - 1), R.id.likesName));
            scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        }
    }

    // Rule: chat lines wrap at 28 characters, at the last space or hard when there is none.
    @Test
    public void wrapStringAt28() {
        // Exactly 28 characters fit unchanged.
        assertEquals("abcdefghij abcdefghij abcdef", UserChatActivity.wrapString("abcdefghij abcdefghij abcdef", 28));
        // 29 characters break at the last space, after the second block.
        assertEquals("abcdefghij abcdefghij\nabcdefg", UserChatActivity.wrapString("abcdefghij abcdefghij abcdefg", 28));
        String word = "0123456789012345678901234567890123456789";
        // A 40-character word with no space breaks hard after 28.
        assertEquals(word.substring(0, 28) + "\n" + word.substring(28), UserChatActivity.wrapString(word, 28));
    }

    // Rule: times move by the difference of the sender's and the reader's offsets, across days,
    // months and years.
    @Test
    public void chatTimesMoveByTimeZone() {
        String me = signUp();
        user("Musician", me, "Me", "timeZoneOffset", 0);
        user("Musician", "ola", "Ola");
        user("Musician", "ivo", "Ivo");
        match(me, "ola", "c1");
        LocalDate d = LocalDate.now();
        // 1:30 at GMT+3 (offset -180) moves back 3 h to 22:30 on 29 Feb 2024, crossing into the
        // leap day.
        said(me, "ola", "c1", "ola", "leap", at(2024, 3, 1, 1, 30, -180), 3);
        // 22:07 at GMT-5 (offset 300) moves on 5 h to 3:07 on 1 Jan 2025, crossing the year.
        said(me, "ola", "c1", "ola", "new year", at(2024, 12, 31, 22, 7, 300), 4);
        // The same move from today's 22:07 lands on tomorrow, so the date is shown.
        said(me, "ola", "c1", "ola", "late", at(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 22, 7, 300), 2);
        // Ivo's chat is only for the messages list: 9:05 at offset -120 shows as 7:05.
        said(me, "ivo", "c2", "ivo", "early", at(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 9, 5, -120), 1);
        UserChatActivity c = chat("ola", "Ola");
        LocalDate next = d.plusDays(1);
        assertEquals("22:30 29/2/2024|3:07 1/1/2025|3:07 " + next.getDayOfMonth() + "/" + next.getMonthValue() + "/" + next.getYear(),
                rows(c, R.id.time));
        MessagesActivity m = launch(MessagesActivity.class, "Musician");
        run(1000);
        // c1 comes before c2 by lastMessageInSeconds, 2 over 1.
        assertEquals("22:07|7:05", rows(m, R.id.messagesTime));
    }

    // Rule: no likes, no chats, an empty message and a chat with no ChatId; a style can still be
    // picked, and the Likes screen leaves nothing running.
    @Test
    public void emptyInputs() {
        String me = signUp();
        user("Musician", me, "Me");
        // The same uid has a record under both user types, so both Likes variants are tried.
        user("Listener", me, "Me");
        for (String type : new String[] {"Musician", "Listener"}) {
            ActivityController<LikesActivity> c = Robolectric.buildActivity(LikesActivity.class,
                    new Intent().putExtra("userType", type)).setup();
            // With no likes the empty view shows at once.
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.no_likes).getVisibility());
            Spinner styles = c.get().findViewById(R.id.styleSpinner);
            styles.setSelection(1, false);
            run(1000);
            // Picking a style on an empty list leaves the spinner usable.
            assertTrue(styles.isEnabled());
            c.pause().stop().destroy(); // nothing of the screen is left to run
            run(2000);
            // The test expects the main looper to report no further scheduled task once the screen
            // is gone.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
        assertEquals(View.VISIBLE, launch(MessagesActivity.class, "Musician").findViewById(R.id.no_messages).getVisibility());
        user("Musician", "ola", "Ola");
        match(me, "ola", "c1");
        UserChatActivity c = chat("ola", "Ola");
        // Sending with an empty input writes no chat on either side and no unread flag.
        c.findViewById(R.id.sendMessage).performClick();
        idle();
        assertNull(value("Users/Musician/" + me + "/Chat"));
        assertNull(value("Users/Musician/ola/Chat"));
        assertNull(value("Users/Musician/ola/unreadMessages"));
        // Ivo has no match with the user, so there is no ChatId and sending writes nothing.
        user("Musician", "ivo", "Ivo");
        c = chat("ivo", "Ivo");
        ((EditText) c.findViewById(R.id.chatMessage)).setText("Hi Ivo");
        c.findViewById(R.id.sendMessage).performClick();
        idle();
        assertNull(value("Users/Musician/" + me + "/Chat"));
        assertNull(value("Users/Musician/ivo/Chat"));
    }

    // Rule: a chat that was left no longer marks new messages read.
    @Test
    public void leftChatStopsMarkingMessagesRead() {
        String me = signUp();
        user("Musician", me, "Me");
        user("Musician", "ola", "Ola");
        match(me, "ola", "c1");
        // The same extras as the chat helper, but without isMatch.
        Intent i = new Intent().putExtra("likeId", "ola").putExtra("name", "Ola").putExtra("userType", "Musician");
        ActivityController<UserChatActivity> open = Robolectric.buildActivity(UserChatActivity.class, i).setup();
        run(500);
        open.get().onBackPressed();
        open.pause().stop().destroy();
        said(me, "ola", "c1", "ola", "Still there?", at(2024, 3, 5, 10, 0, 0), 9);
        // A new message arrives and the unread flag is set by hand; half a second later it is
        // still set, so the closed chat no longer clears it.
        root().child("Users/Musician/" + me + "/Chat/c1/unreadMessages").setValue(true);
        run(500);
        assertEquals(true, value("Users/Musician/" + me + "/Chat/c1/unreadMessages"));
    }

    // The earlier message comes from GMT-5 (offset 300), the later one from GMT+3
    // (offset -180); the later one comes first.
    @Test
    public void chatsFromSendersInOtherZonesSortByWhenSent() {
        // A known address lets the test sign back in as this user after send signs up the two
        // senders.
        String email = UUID.randomUUID() + "@youmus.test";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user("Musician", me, "Me", "timeZoneOffset", 0);
        // West sends first and East second.
        send(me, "West", 300);
        send(me, "East", -180);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        idle();
        MessagesActivity a = launch(MessagesActivity.class, "Musician");
        run(1000);
        // East, the later message, is listed first.
        assertEquals("East|West", rows(a, R.id.messagesName));
    }

    /**
     * Signs up a new sender, who becomes the current user, matches it with to under ChatId "c" +
     * name, and sends "from " + name through the chat screen.
     */
    private void send(String to, String name, int offset) {
        String uid = signUp();
        user("Musician", uid, name, "timeZoneOffset", offset);
        match(uid, to, "c" + name);
        UserChatActivity c = chat(to, "Me");
        ((EditText) c.findViewById(R.id.chatMessage)).setText("from " + name);
        c.findViewById(R.id.sendMessage).performClick();
        idle();
    }

    /**
     * Each check gets a freshly launched screen, so one navigation cannot hide the next started
     * activity.
     */
    private void nav(Class<? extends Activity> screen, String right, String left, Object... buttons) {
        for (int i = 0; i < buttons.length; i += 2) {
            Activity a = launch(screen, "Listener");
            a.findViewById((Integer) buttons[i]).performClick();
            // Target names gain the "Activity" suffix; the userType extra must pass through
            // unchanged.
            assertEquals(buttons[i + 1] + "Activity Listener", next(a));
        }
        for (String to : new String[] {right, left}) {
            Activity a = launch(screen, "Listener");
            // A positive dx is used for the rightward target and a negative one for the leftward
            // target.
            fling(a.findViewById(R.id.nestedScroll), to == right ? 300 : -300);
            assertEquals(to == null ? null : to + "Activity Listener", next(a));
        }
    }

    /**
     * The finger moves 300 px across in 20 ms with 4 px vertical drift, so the movement is fast
     * and almost wholly horizontal.
     */
    private static void fling(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 302, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 304, 0));
        idle();
    }

    /**
     * Strips the package to leave the simple class name, then appends the userType extra.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("userType");
    }

    /**
     * Unlike idle, moves the looper clock on by ms and runs the tasks that come due in that time.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Opens the chat as a Musician with isMatch true and gives it half a second to load.
     */
    private static UserChatActivity chat(String likeId, String name) {
        Intent i = new Intent().putExtra("likeId", likeId).putExtra("name", name)
                .putExtra("userType", "Musician").putExtra("isMatch", true);
        UserChatActivity c = Robolectric.buildActivity(UserChatActivity.class, i).setup().get();
        run(500);
        return c;
    }

    /** A musician record and the like of it as MainActivity writes it. */
    private static void liked(String me, String uid, String name, String style, long time, boolean isMatch, Object... more) {
        // style goes first, then the extra pairs.
        Object[] pairs = new Object[more.length + 2];
        pairs[0] = "style";
        pairs[1] = style;
        System.arraycopy(more, 0, pairs, 2, more.length);
        user("Musician", uid, name, pairs);
        // The like is written under the viewer's mylikes/yeps, keyed by the liked uid, with ChatId
        // "chat" + uid.
        String like = "Users/Musician/" + me + "/mylikes/yeps/" + uid + "/";
        root().child(like + "time").setValue(time);
        root().child(like + "isMatch").setValue(isMatch);
        root().child(like + "ChatId").setValue("chat" + uid);
    }

    /** Two musicians who liked each other, as MainActivity's like and match write it. */
    private static void match(String a, String b, String chatId) {
        // Writes the like, the connection and the match in both directions, all with the same
        // ChatId.
        for (String[] p : new String[][] {{a, b}, {b, a}}) {
            String u = "Users/Musician/" + p[0] + "/";
            root().child(u + "mylikes/yeps/" + p[1] + "/time").setValue(1000L);
            root().child(u + "mylikes/yeps/" + p[1] + "/isMatch").setValue(true);
            root().child(u + "mylikes/yeps/" + p[1] + "/ChatId").setValue(chatId);
            root().child(u + "connections/yeps/" + p[1] + "/ChatId").setValue(chatId);
            root().child(u + "connections/matches/" + p[1] + "/ChatId").setValue(chatId);
        }
    }

    /** A message in owner's chat as UserChatActivity writes it: the message, lastMessage, oppositeUserId. */
    private static void said(String owner, String other, String chatId, String from, String text, Map<String, Object> time, long inSec) {
        String c = "Users/Musician/" + owner + "/Chat/" + chatId + "/";
        Map<String, Object> m = new HashMap<>();
        m.put("createdByUser", from);
        m.put("text", text);
        m.put("time", time);
        // oppositeUserId names the other user; lastMessageInSeconds is put into the map after the
        // push and written with lastMessage, by which the messages list is ordered.
        root().child(c + "oppositeUserId").setValue(other);
        root().child(c).push().setValue(m);
        m.put("lastMessageInSeconds", inSec);
        root().child(c + "lastMessage").setValue(m);
    }

    /** A java.util.Date as the database stores it, taken in a zone with this offset (minutes, as getTimezoneOffset()). */
    private static Map<String, Object> at(int year, int month, int day, int hours, int minutes, int offset) {
        // Fields follow java.util.Date: year minus 1900, month from 0, day of week with Sunday as
        // 0 (DayOfWeek value 7 % 7).
        LocalDateTime t = LocalDateTime.of(year, month, day, hours, minutes);
        Map<String, Object> m = new HashMap<>();
        m.put("year", year - 1900);
        m.put("month", month - 1);
        m.put("date", day);
        m.put("day", t.getDayOfWeek().getValue() % 7);
        m.put("hours", hours);
        m.put("minutes", minutes);
        m.put("seconds", 0);
        m.put("timezoneOffset", offset);
        // The epoch time reads the wall time as being at UTC minus offset minutes: offset -120
        // gives +02:00, so 23:07 there is 21:07 UTC.
        m.put("time", t.toEpochSecond(ZoneOffset.ofTotalSeconds(-offset * 60)) * 1000);
        return m;
    }

    /**
     * Names joined by "|", with "*" where the match badge is visible.
     */
    private static String likeRows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recyclerview);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(i > 0 ? "|" : "").append(text(row, R.id.likesName))
                    .append(row.findViewById(R.id.matchesImage).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return out.toString();
    }

    /**
     * Fields of a row are joined by spaces and rows by "|", with no separator before the first
     * field.
     */
    private static String rows(Activity a, int... ids) {
        RecyclerView list = a.findViewById(R.id.recyclerview);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                out.append(out.length() == 0 ? "" : id == ids[0] ? "|" : " ").append(text(list.getChildAt(i), id));
            }
        }
        return out.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Keeps only the horizontal part of the message box's gravity.
     */
    private static int side(View row) {
        return ((RelativeLayout) row.findViewById(R.id.messageBox)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /**
     * The resource id that the view's drawable was created from.
     */
    private static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }
}
