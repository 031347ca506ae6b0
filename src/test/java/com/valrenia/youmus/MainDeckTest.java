/*
 * Exercises MainActivity under Robolectric: each test seeds user records with the inherited
 * helpers, launches the activity for a role, runs the main looper, then checks the result. It
 * reads back the deck through the SwipeFlingAdapterView's adapter, and also the database values
 * the activity wrote, the drawables on its buttons, the intents it started, its dialogs and the
 * "apprater" shared preferences. The helper musician() gives every seeded musician a song URL and
 * a userIndex ahead of any extra pairs. swipe() sends a down, move, move, up sequence to a view.
 */
package com.valrenia.youmus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.valrenia.youmus.Additional.CustomDialogClass;
import com.valrenia.youmus.Cards.Cards;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Messages.MessagesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main deck (MainActivity): cards, style filter, card info, Main's swipes, the rate prompt, and the deck's rules. */
public class MainDeckTest extends AppTest {

    /** A musician with a track whose Index key follows its userIndex. */
    private static void musician(String uid, long index, Object... pairs) {
        // Arrays.copyOf pads the four default entries with nulls up to 4 + pairs.length, and
        // arraycopy then fills that tail. For example, ("name", "Ann") gives songUrl, its URL,
        // userIndex, 1, name, Ann. A caller's songUrl pair comes after the default one, and
        // deckSkipsSelfLikedPassedAndSongless expects that later value to take effect.
        Object[] all = Arrays.copyOf(new Object[] {"songUrl", "http://t/" + uid + ".mp3", "userIndex", index},
                4 + pairs.length);
        System.arraycopy(pairs, 0, all, 4, pairs.length);
        // The uid is also passed as the third argument, so a card shows the uid as its name unless
        // a "name" pair is given; the other tests' expected decks ("m7", "fresh") depend on this.
        user("Musician", uid, uid, all);
    }

    /** The cards of the deck's adapter, as "name" or "name age". */
    private static List<String> deck(MainActivity main, boolean age) {
        // The cards come from the adapter, not from the drawn child views, so every queued card is
        // listed and not just the ones on screen.
        Adapter adapter = ((SwipeFlingAdapterView) main.findViewById(R.id.frame)).getAdapter();
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cards card = (Cards) adapter.getItem(i);
            // With age set, a card born twenty years ago today reads "today 20".
            cards.add(age ? card.getName() + " " + card.getAge() : card.getName());
        }
        return cards;
    }

    private static List<String> deck(MainActivity main) {
        return deck(main, false);
    }

    /**
     * Robolectric's drawable shadow gives the resource id the image was inflated from, which lets
     * the icon state be compared with R.drawable constants. The view must be an ImageButton
     * holding such a drawable.
     */
    private static int res(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deckLoadsForTheDetectedRoleWithUnreadIcons() {
        String uid = signUp();
        user("Listener", uid, "Me", "unreadMessages", true, "uncheckedMatches", true);
        musician("m1", 1, "name", "Ann");
        // A null userType makes the activity find the role itself; the asserts below check that it
        // wrote under Listener and created nothing under Musician.
        MainActivity main = launch(MainActivity.class, null);

        // The offset is in minutes as an int, and it is cast to long so that it boxes to Long and
        // can equal the number read back from the database.
        assertEquals((long) new Date().getTimezoneOffset(), value("Users/Listener/" + uid + "/timeZoneOffset"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), value("Users/Listener/" + uid + "/recentToken"));
        assertNull(value("Users/Musician/" + uid));
        // Both unread flags were seeded true, so both buttons should show their unchecked or
        // unread icons.
        assertEquals(R.drawable.likeblackheartbutton_uncheck, res(main.findViewById(R.id.likes)));
        assertEquals(R.drawable.chatbubbleswithellipsis_unread, res(main.findViewById(R.id.messages)));
        assertEquals(Arrays.asList("Ann"), deck(main));

        main.findViewById(R.id.likes).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LikesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Listener", next.getStringExtra("userType"));
    }

    private static Map<String, Object> birth(Calendar day) {
        Map<String, Object> date = new HashMap<>();
        date.put("day", day.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0, so the stored month is 1-based; for example, March is
        // stored as 3.
        date.put("month", day.get(Calendar.MONTH) + 1);
        date.put("year", day.get(Calendar.YEAR));
        return date;
    }

    @Test
    public void ageCountsFromTheBirthday() {
        user("Listener", signUp(), "Me");
        String[] names = {"tomorrow", "today", "yesterday"};
        for (int i = 0; i < 3; i++) {
            Calendar day = Calendar.getInstance();
            // With i = 0, 1 and 2 the day moves +1, 0 and -1, and 20 years are then taken off. The
            // birthday of the person born 20 years before tomorrow has not yet come, so that card
            // shows 19. userIndex i + 1 fixes the deck order.
            day.add(Calendar.DAY_OF_MONTH, 1 - i);
            day.add(Calendar.YEAR, -20);
            musician(names[i], i + 1, "dateOfBirth", birth(day));
        }
        // Born 20 years before tomorrow, today and yesterday.
        assertEquals(Arrays.asList("tomorrow 19", "today 20", "yesterday 20"),
                deck(launch(MainActivity.class, "Listener"), true));
    }

    @Test
    public void deckSkipsSelfLikedPassedAndSongless() {
        String uid = signUp();
        // The signed-up user is also a musician with a song, so this record tests that one's own
        // card is left out.
        musician(uid, 1);
        // A like is stored under connections/yeps/<uid> and a pass under connections/nope/<uid>.
        // Both must hide the card, as must the songUrl "noSong" set on the next line.
        musician("liked", 2, "connections", Collections.singletonMap("yeps", Collections.singletonMap(uid, Collections.singletonMap("ChatId", "c1"))));
        musician("passed", 3, "connections", Collections.singletonMap("nope", Collections.singletonMap(uid, true)));
        musician("silent", 4, "songUrl", "noSong");
        musician("fresh", 5);
        assertEquals(Arrays.asList("fresh"), deck(launch(MainActivity.class, "Musician")));
    }

    @Test
    public void noCardsShowsNoUsers() {
        String uid = signUp();
        musician(uid, 1);
        musician("silent", 2, "songUrl", "noSong");
        MainActivity main = launch(MainActivity.class, "Musician");
        assertTrue(deck(main).isEmpty());
        // An empty deck writes the no_users text into the player's song name, and it is expected
        // to show the player and hide the spinner.
        assertEquals(main.getString(R.string.no_users), ((TextView) main.findViewById(R.id.songName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutPlayer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar2).getVisibility());
    }

    @Test
    public void indexWindowsOf60UpTo30Cards() {
        user("Listener", signUp(), "Me");
        for (int key = 1; key <= 89; key++) {
            // Only key 7 and keys 60..89 have tracks. A window over keys 1..60 finds m7 and m60,
            // and the later windows add m61..m88: 2 + 28 = 30 cards. m89 is left out, which
            // matches the 30-card cap.
            musician("m" + key, key, "songUrl", key == 7 || key >= 60 ? "http://t/" + key + ".mp3" : "noSong");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("userType", "Listener");
        // Created only (setup() would let the looper run): the windows' reads are then run one by one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        // The 100-task limit keeps the loop finite if the deck never fills; stopping at the first
        // non-empty deck lets the assertion see the first window alone.
        for (int task = 0; task < 100 && deck(main).isEmpty(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The first window, keys 1..60, holds 7 and 60 but not 61.
        assertEquals(Arrays.asList("m7", "m60"), deck(main));
        // Letting every queued task run brings in the later windows.
        idle();
        List<String> expected = new ArrayList<>(Arrays.asList("m7", "m60"));
        for (int key = 61; key <= 88; key++) {
            expected.add("m" + key);
        }
        assertEquals(expected, deck(main));
    }

    @Test
    public void styleSpinnerKeepsOnlyThatStyle() {
        user("Listener", signUp(), "Me");
        musician("rock1", 1, "style", "Rock");
        musician("jazz", 2, "style", "Jazz");
        musician("rock2", 3, "style", "Rock");
        MainActivity main = launch(MainActivity.class, "Listener");
        assertEquals(3, deck(main).size());
        // The style-less record is added after launch, so the reload caused by the spinner has to
        // read it and drop it. The assertion expects position 1 to select Rock.
        musician("plain", 4, "style", null); // a record without a style
        ((Spinner) main.findViewById(R.id.styleSpinner)).setSelection(1);
        idle();
        assertEquals(Arrays.asList("rock1", "rock2"), deck(main));
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp") // a phone's card, whose picture shows above the visualizer
    public void cardImageOpensAboutMeDialog() {
        user("Listener", signUp(), "Me");
        musician("quiet", 1);
        drag(launch(MainActivity.class, "Listener"), R.id.image, 0, R.id.image);
        // The first musician has no aboutMe, so tapping the picture must not open any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        musician("talker", 0, "aboutMe", "I play the cello");
        drag(launch(MainActivity.class, "Listener"), R.id.image, 0, R.id.image);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogClass && dialog.isShowing());
        assertEquals("I play the cello", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
    }

    /** A fast horizontal drag, started at the layout's edge (off its buttons). */
    private static void swipe(View view, float from, float to) {
        // All events share one down time t and stay at y = 4. The x value goes from, through the
        // midpoint, to the end within 50 ms, so 2 to 300 passes 151. The quick 298-pixel travel is
        // what makes it a fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 4, 0));
        idle();
    }

    @Test
    public void playerAreaSwipesReachLikesAndMessages() {
        user("Listener", signUp(), "Me");
        musician("m1", 1);
        MainActivity main = launch(MainActivity.class, "Listener");
        // A rightward swipe on the player area opens Likes and finishes the deck; a leftward swipe
        // on linearLayout opens Messages.
        swipe(main.findViewById(R.id.linearLayoutPlayer), 2, 300);
        assertEquals(LikesActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
        main = launch(MainActivity.class, "Listener");
        swipe(main.findViewById(R.id.linearLayout), 300, 2);
        assertEquals(MessagesActivity.class.getName(), started(main));
    }

    @Test
    public void leftDeckLeavesNoTick() {
        user("Listener", signUp(), "Me");
        musician("m1", 1);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("userType", "Listener")).setup();
        idle();
        screen.get().onBackPressed();
        // Back is pressed and the lifecycle is then taken to destroy, so any repeating task the
        // screen posted must be removed by then.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Robolectric reports Duration.ZERO when nothing is left scheduled, so after three idle
        // seconds no delayed task may remain.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void rateDialogAfterSevenLaunchesAndThreeDays() {
        user("Listener", signUp(), "Me");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        launch(MainActivity.class, "Listener");
        // The first launch records its time and a launch count of 1; the later edits fake the
        // history from these values.
        long first = prefs.getLong("date_firstlaunch", 0);
        assertEquals(1, prefs.getLong("launch_count", 0));
        // The next launch raises the count to 7, but less than three days have passed, so no
        // prompt appears.
        prefs.edit().putLong("launch_count", 6).commit();
        launch(MainActivity.class, "Listener");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Three days pass (the host's part); the sixth launch is still too early.
        prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", first - 3 * 86400000L).commit();
        launch(MainActivity.class, "Listener");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch(MainActivity.class, "Listener");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate YouMus", shadowOf(dialog).getTitle().toString());
        // Declining with the negative button must set dontshowagain so the prompt stays away.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }
}
