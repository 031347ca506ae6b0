/*
 * Tests MainActivity's swipe deck of musician cards: the track player with its seek bar, wave,
 * audio focus and visualizer, likes and dislikes with the records and counters they write,
 * matches, and the listening gate that blocks early swipes. Each test calls deck, which signs up
 * the current user, writes that user's record and those of Ann and Bob, launches the activity and
 * waits until Ann's first track has loaded. The before-method replaces the real media host: every
 * MediaPlayer the app creates is recorded in players, so player returns the newest one, and the
 * URL decides the track length. Time moves only when run advances the main looper, so the seconds
 * played and the seconds spent on a card are exact counts set by the tests.
 */
package com.valrenia.youmus;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: the player, like and dislike, and the listening gate before a swipe. */
@Config(qualifiers = "w360dp-h760dp") // a phone's card, whose picture shows above the visualizer
public class SwipeTest extends AppTest {
    /**
     * Record paths for Ann and Bob, whose user ids are "ann" and "bob"; the checks read their
     * fields under these prefixes.
     */
    private static final String A = "Users/Musician/ann/", B = "Users/Musician/bob/";
    /**
     * Filled by the create listener in host, in creation order; player() relies on that order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The current user's id, set by deck through signUp; the checks use it to build paths in the
     * other users' records.
     */
    private String me;

    /** Host: the players the app makes, and track lengths by URL (b1 9 s, a2 65 s, a3 45 s, others 100 s). */
    @Before
    public void host() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Lengths in milliseconds: b1 is 9000, so "0:09"; a2 is 65000, so "1:05"; a3 is 45000, so
        // "0:45"; any other URL is 100000, so "1:40".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(url("b1")) ? 9000 : source.equals(url("a2")) ? 65000 : source.equals(url("a3")) ? 45000 : 100000, 0));
    }

    private static DataSource url(String track) {
        // Builds the same string the deck stores as songUrl, so the checks on a player's data
        // source compare equal.
        return DataSource.toDataSource("http://x/" + track);
    }

    /** The current user (of type) with the pairs given, Ann (3 tracks) and Bob (2 tracks) in Index, and the deck with Ann's card on top. */
    private MainActivity deck(String type, Object... mine) {
        // The current user is signed up before any record is written, so me is known when the
        // pairs are stored under that id.
        me = signUp();
        user(type, me, "Me", mine);
        user("Musician", "ann", "Ann", "songUrl", "http://x/a1", "songUrl2", "http://x/a2", "songUrl3", "http://x/a3",
                "songsCount", 3, "songName", "A1", "songName2", "A2", "songName3", "A3",
                "userSwipesCount", 0, "boostsCount", 0, "userRating", -23, "youms", 10, "userIndex", 1);
        user("Musician", "bob", "Bob", "songUrl", "http://x/b1", "songUrl2", "http://x/b2", "songsCount", 2,
                "songName", "B1", "songName2", "B2", "userSwipesCount", 2, "boostsCount", 0, "userRating", -40, "youms", 10, "userIndex", 2);
        MainActivity a = launch(MainActivity.class, type);
        run(2000); // the first track loads 2 s after the cards
        assertEquals("A1", text(a, R.id.songName));
        return a;
    }

    /**
     * The musician user starts with 1 swipe, no boosts, rating -20, 100 youms and userIndex 0; the
     * counter checks in the other tests start from these values.
     */
    private MainActivity musicianDeck() {
        return deck("Musician", "userSwipesCount", 1, "boostsCount", 0, "userRating", -20, "youms", 100, "userIndex", 0);
    }

    private static void run(int ms) {
        // Moves the main looper clock forward by ms and runs every task that falls due, so played
        // time and time on the card grow by exactly that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // idle after the click lets tasks the click posts finish before the checks.
        idle();
    }

    private static SwipeFlingAdapterView frame(MainActivity a) {
        return a.findViewById(R.id.frame);
    }

    private static View visualizer(MainActivity a) {
        // The visualizer of the card on top of the deck; it changes when the deck moves to the
        // next card.
        return frame(a).getSelectedView().findViewById(R.id.visualizer);
    }

    /** The audio capture the card's visualizer holds (null once released). */
    private static Visualizer capture(View visualizer) {
        // Reads the card view's private "visualizer" field by reflection.
        return ReflectionHelpers.getField(visualizer, "visualizer");
    }

    private static boolean released(Visualizer capture) {
        try {
            // A released Visualizer throws IllegalStateException on getEnabled, so the throw is
            // the sign of release.
            capture.getEnabled();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** A finger put down at x on the view, moved and lifted there. */
    private static void touch(View v, float x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Every event is placed at half the view's height, so only x decides where the touch
            // lands on the view.
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
        }
        idle();
    }

    private static void seek(SeekBar bar, int seconds) {
        // The usable width excludes the padding, so seconds/max gives the share of that width: 65
        // on a 100-step bar lands 65% along it.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, bar.getPaddingLeft() + track * (float) seconds / bar.getMax());
    }

    private MediaPlayer player() {
        // Throws if no player has been created yet; each test calls it only after deck has loaded
        // a track.
        return players.get(players.size() - 1);
    }

    @Test
    public void playerPlaysSeeksAndSwitchesTracks() {
        MainActivity a = musicianDeck();
        MediaPlayer first = player();
        View card = visualizer(a);
        Visualizer capture = capture(card);
        assertFalse(released(capture));
        // The card's visualizer starts at alpha 0.5, which the later toggle checks count as on.
        assertEquals(0.5f, card.getAlpha(), 0);
        assertEquals("1:40", text(a, R.id.fulltime));
        assertEquals("0:00", text(a, R.id.currenttime));

        click(a, R.id.play);
        // The three seconds let the loaded track start; the second play click at 479 then pauses
        // it.
        run(3000);
        assertTrue(first.isPlaying());
        click(a, R.id.play);
        assertFalse(first.isPlaying());

        SeekBar bar = a.findViewById(R.id.seekbar);
        // The bar's maximum matches the 100 s track, one step per second, so seek(bar, 65) puts
        // the player at 65000 ms.
        assertEquals(100, bar.getMax());
        seek(bar, 65);
        assertEquals(65000, first.getCurrentPosition());
        assertEquals("1:05", text(a, R.id.currenttime));
        seek(bar, 7);
        assertEquals("0:07", text(a, R.id.currenttime));
        seek(bar, 30);
        assertEquals("0:30", text(a, R.id.currenttime));
        View wave = a.findViewById(R.id.wave);
        touch(wave, wave.getWidth() / 4f);
        // A touch at a quarter of the wave's width seeks to a quarter of 100 s, 25000 ms, allowing
        // 100 ms for pixel rounding.
        assertEquals(25000, first.getCurrentPosition(), 100);

        click(a, R.id.play);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // The activity itself is the audio focus listener: a transient loss pauses the player and
        // a regained focus resumes it.
        assertSame(a, focus);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(first.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(first.isPlaying());

        // Next track: a new player for track 2, which plays on, and the visualizer moved to it.
        click(a, R.id.nexttrack);
        assertEquals("A2", text(a, R.id.songName));
        assertEquals("1:05", text(a, R.id.fulltime));
        assertEquals(url("a2"), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // The capture built for track 1 is released, and the same card view holds a new, live
        // capture for track 2.
        assertTrue(released(capture));
        assertFalse(released(capture(card)));
        click(a, R.id.nexttrack);
        assertEquals("0:45", text(a, R.id.fulltime));
        // On the last of Ann's three tracks, nexttrack keeps A3 and creates no new player, so the
        // player count stays the same.
        int made = players.size();
        click(a, R.id.nexttrack);
        assertEquals("A3", text(a, R.id.songName));
        assertEquals(made, players.size());
        click(a, R.id.previoustrack);
        assertEquals("A2", text(a, R.id.songName));
        click(a, R.id.previoustrack);
        assertEquals("A1", text(a, R.id.songName));
        // Going back to the first track loads a1 again in the newest player.
        assertEquals(url("a1"), shadowOf(player()).getDataSource());

        // The visualizer toggle: off, on, off again; the next card's visualizer starts off.
        drag(a, R.id.visualizer, 0, R.id.visualizer);
        // A drag of distance 0 on the visualizer is taken as a tap: alpha 0 means off, and the
        // next one brings back 0.5.
        assertEquals(0f, card.getAlpha(), 0);
        drag(a, R.id.visualizer, 0, R.id.visualizer);
        assertEquals(0.5f, card.getAlpha(), 0);
        drag(a, R.id.visualizer, 0, R.id.visualizer);
        // The capture is read after the third toggle has turned the visualizer off, so the check
        // at 536 is about the capture in use when the card left.
        capture = capture(card);
        run(10000);
        // selectLeft swipes Ann's card away directly, without a touch; by now far more than 7 s
        // have played, so the gate lets it through.
        frame(a).getTopCardListener().selectLeft();
        run(1000);
        assertEquals("B1", text(a, R.id.songName));
        assertEquals("0:09", text(a, R.id.fulltime));
        assertTrue(released(capture));
        card = visualizer(a);
        assertFalse(released(capture(card)));
        // Bob's card has a live capture but starts at alpha 0, as the visualizer was switched off
        // on the previous card.
        assertEquals(0f, card.getAlpha(), 0);
        // On the first track previoustrack keeps B1, and on Bob's last track (he has two)
        // nexttrack keeps B2.
        click(a, R.id.previoustrack);
        assertEquals("B1", text(a, R.id.songName));
        click(a, R.id.nexttrack);
        assertEquals("B2", text(a, R.id.songName));
        assertEquals(url("b2"), shadowOf(player()).getDataSource());
        click(a, R.id.nexttrack);
        assertEquals("B2", text(a, R.id.songName));
        click(a, R.id.previoustrack);
        assertEquals("B1", text(a, R.id.songName));
    }

    @Test
    public void likeWritesTheLikeAndAReturnedLikeIsAMatch() {
        // My own connections already hold a yep from Bob with ChatId c1, so my later like of Bob
        // becomes a match that reuses that chat id.
        MainActivity a = deck("Musician", "userSwipesCount", 3, "boostsCount", 1, "userRating", -45, "youms", 100, "userIndex", 0,
                "connections", Collections.singletonMap("yeps", Collections.singletonMap("bob", Collections.singletonMap("ChatId", "c1"))));
        String mine = "Users/Musician/" + me + "/";
        click(a, R.id.play);
        // Only 6 s played and about 8 s on the card, so the like fails the gate: the listen_music
        // toast, no connection written and the swipe count left at 3.
        run(6000);
        click(a, R.id.like);
        assertEquals(a.getString(R.string.listen_music), toast());
        assertNull(value(A + "connections"));
        assertNull(value(mine + "mylikes"));
        assertEquals(3L, value(mine + "userSwipesCount"));

        // Four more seconds make 10 s played, above 7, so this like of Ann goes through and Bob's
        // card follows.
        run(4000);
        click(a, R.id.like);
        run(1000);
        assertEquals("B1", text(a, R.id.songName));
        Object chat = value(A + "connections/yeps/" + me + "/ChatId");
        assertNotNull(chat);
        assertEquals(chat, value(mine + "mylikes/yeps/ann/ChatId"));
        assertEquals(false, value(mine + "mylikes/yeps/ann/isMatch"));
        // The like's time is a clock value in milliseconds, checked to be within one minute of
        // now.
        assertEquals(System.currentTimeMillis(), (long) value(mine + "mylikes/yeps/ann/time"), 60000);
        assertEquals(a.getString(R.string.listen_music), toast());
        assertNull(value(mine + "connections/matches"));
        // Mine: 2 swipes, 1 boost, rating -45 -> index -21.0, written. Ann: rating -25 -> -12.5, kept.
        assertEquals(2L, value(mine + "userSwipesCount"));
        assertEquals(-21L, value(mine + "userIndex"));
        // A swipe adds 5 youms to the swiper, 100 to 105, and a like adds 10 to the user liked:
        // Ann goes from 10 to 20.
        assertEquals(105L, value(mine + "youms"));
        assertEquals(-25L, value(A + "userRating"));
        assertEquals(1L, value(A + "userIndex"));
        assertEquals(20L, value(A + "youms"));

        run(10000); // Bob's track started by itself, as playing is on
        // A 300-unit drag to the right on the picture likes Bob; the check expects drag to report
        // 1 for the cardViewplus view.
        assertEquals(1f, drag(a, R.id.image, 300, R.id.cardViewplus), 0);
        run(1000);
        assertEquals("New Connection", toast());
        // With Bob gone there are no more cards, so the song name field shows the no_users text.
        assertEquals(a.getString(R.string.no_users), text(a, R.id.songName));
        // The match is written the same way on both sides: a liked entry with isMatch true, a
        // matches entry with chat id c1 and the uncheckedMatches flag.
        for (String[] side : new String[][] {{mine, "bob"}, {B, me}}) {
            assertEquals("c1", value(side[0] + "mylikes/yeps/" + side[1] + "/ChatId"));
            assertEquals(true, value(side[0] + "mylikes/yeps/" + side[1] + "/isMatch"));
            assertEquals("c1", value(side[0] + "connections/matches/" + side[1] + "/ChatId"));
            assertEquals(true, value(side[0] + "uncheckedMatches"));
        }
        assertEquals("c1", value(B + "connections/yeps/" + me + "/ChatId"));
        // The like (-2 for Bob) and the match (-1 each), each with its index: mine 1 swipe, 1 boost,
        // rating -46 -> -22.0; Bob's 2 swipes, rating -43 -> -20.5.
        assertEquals(1L, value(mine + "userSwipesCount"));
        assertEquals(-46L, value(mine + "userRating"));
        assertEquals(-22L, value(mine + "userIndex"));
        // Liking Bob and the match add 10 youms to me, 105 to 115; Bob gets 10 for the like and 5
        // for the match, 10 to 25.
        assertEquals(115L, value(mine + "youms"));
        assertEquals(-43L, value(B + "userRating"));
        assertEquals(-20.5, value(B + "userIndex"));
        assertEquals(25L, value(B + "youms"));
    }

    @Test
    public void dislikeWritesNope() {
        MainActivity a = musicianDeck();
        String mine = "Users/Musician/" + me + "/";
        // 26 s on the card, plus the 2 s spent loading, is above the 25 s limit, so the dislike
        // passes without any playing.
        run(26000);
        // A 300-unit drag to the left on the visualizer dislikes Ann; the check expects drag to
        // report 1 for the cardViewminus view.
        assertEquals(1f, drag(a, R.id.visualizer, -300, R.id.cardViewminus), 0);
        run(1000);
        assertEquals("B1", text(a, R.id.songName));
        assertEquals(true, value(A + "connections/nope/" + me));
        assertNull(value(A + "connections/yeps"));
        assertEquals(-23L, value(A + "userRating"));
        assertEquals(10L, value(A + "youms"));
        // 0 swipes, rating -20 -> index -10.0: not above 10, so the stored index stays.
        assertEquals(0L, value(mine + "userSwipesCount"));
        assertEquals(0L, value(mine + "userIndex"));
        assertEquals(105L, value(mine + "youms"));
    }

    @Test
    public void listenerLikesAndDislikes() {
        // The Listener record holds only youms 50; the checks below show 5 added for each swipe,
        // 55 then 60.
        MainActivity a = deck("Listener", "youms", 50);
        String mine = "Users/Listener/" + me + "/";
        run(26000);
        click(a, R.id.like);
        run(1000);
        assertEquals("B1", text(a, R.id.songName));
        Object chat = value(A + "connections/yeps/" + me + "/ChatId");
        assertNotNull(chat);
        // A listener's like is stored under the listener's own connections/yeps, not under
        // mylikes, which stays empty at 636.
        assertEquals(chat, value(mine + "connections/yeps/ann/ChatId"));
        assertEquals(System.currentTimeMillis(), (long) value(mine + "connections/yeps/ann/time"), 60000);
        assertNull(value(mine + "mylikes"));
        assertEquals(-25L, value(A + "userRating"));
        assertEquals(20L, value(A + "youms"));
        assertEquals(55L, value(mine + "youms"));

        run(26000);
        click(a, R.id.dislike);
        run(1000);
        assertEquals(true, value(B + "connections/nope/" + me));
        // The dislike is written on both sides, as nope entries under Bob's and my connections,
        // and Bob's rating stays -40.
        assertEquals(true, value(mine + "connections/nope/bob"));
        assertEquals(-40L, value(B + "userRating"));
        assertEquals(60L, value(mine + "youms"));
    }

    /**
     * The gate: more than 7 s played, more than half the track played, or more than 25 s on the
     * card. Time on the card without playing counts only towards the 25 s.
     */
    @Test
    public void swipeNeedsListeningOrTimeOnTheCard() {
        MainActivity a = musicianDeck();
        // After 20 s here and 2 s of loading, Ann's card has 22 s on it and nothing played, so the
        // left drag is refused.
        run(20000);
        assertEquals(1f, drag(a, R.id.image, -300, R.id.listenmusic2), 0);
        run(1000);
        assertEquals(a.getString(R.string.listen_music), toast());
        assertEquals("A1", text(a, R.id.songName));
        assertNull(value(A + "connections"));
        // Six more seconds make 28 s on the card, above 25, so the dislike now goes through.
        run(6000);
        click(a, R.id.dislike);
        run(1000);
        assertEquals("B1", text(a, R.id.songName));
        assertEquals(true, value(A + "connections/nope/" + me));

        // Bob's 9 s track: 5 s played passes, 4 s do not.
        click(a, R.id.play);
        // Bob's card has about 1 s on it; 4 s of play is not above 7 s, nor above half of 9 s,
        // which is 4.5, so the dislike is refused.
        run(4000);
        click(a, R.id.dislike);
        assertNull(value(B + "connections"));
        // Two more seconds make 6 s played, above 4.5 s, so the next dislike passes.
        run(2000);
        click(a, R.id.dislike);
        run(1000);
        assertEquals(true, value(B + "connections/nope/" + me));
    }
}
