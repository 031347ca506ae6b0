/*
 * Exercises ProfileActivity and RatingsActivity under Robolectric, including the profile's popup
 * menus, track downloads and purchases, deleting a like, and the ratings list. Before each test,
 * card() marks external storage as mounted and creates the Download folder that downloads are
 * written to. Tests seed records with the inherited helpers and use stored() to upload bytes
 * through Firebase Storage, putting the returned URLs in those records. They open a profile
 * through profile() with a full extras bundle and drive it with menu(), which clicks a button and
 * then the popup item with a given title. The checks cover view text, drawable resource ids,
 * started intents, dialogs, toasts, database values and downloaded files.
 */
package com.valrenia.youmus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.valrenia.youmus.Additional.CustomDialogClass;
import com.valrenia.youmus.Chat.UserChatActivity;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Ratings.RatingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screen, its menus, downloads, deleting a like, and the ratings.
 */
public class ProfileRatingsTest extends AppTest {
    /**
     * Each download test deletes its expected file here before and after use, so an earlier run's
     * file cannot satisfy the byte check.
     */
    private static final File DOWNLOADS = new File("/sdcard/Download");

    /** The host's part: a mounted card with the Download folder the app writes to. */
    @Before
    public void card() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs gives the downloads an existing folder to write into.
        DOWNLOADS.mkdirs();
    }

    /** Opens a musician's profile with the extras LikesActivity, SettingsActivity or RatingsActivity give. */
    private static ProfileActivity profile(String likeId, String userType, boolean myPage, boolean fromRatings) {
        Bundle b = new Bundle();
        b.putString("likeId", likeId);
        b.putString("userType", userType);
        // Style index 2 and position 7 are marker values; the back intent checked later must carry
        // them back unchanged.
        b.putInt("selectedStyleIndex", 2);
        b.putInt("currentPosition", 7);
        b.putBoolean("myPage", myPage);
        b.putBoolean("fromRatings", fromRatings);
        b.putBoolean("isMatch", false);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtras(b)).setup().get();
        idle();
        return activity;
    }

    /** Opens a popup menu with its button and clicks the item with this title in the shown list. */
    private static void menu(Activity activity, int button, String title) {
        activity.findViewById(button).performClick();
        idle();
        // The latest popup window's content is taken to be a ListView whose items are MenuItems,
        // which is how the popup menu is laid out under Robolectric.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // The click uses the item's position and id, as a real tap would, so the menu's
                // item listener runs.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reaching here means no item matched, and the test fails with the missing title.
        fail(title + " is not in the menu");
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Puts bytes on the storage stand-in's server and returns their download URL. */
    private static String stored(String path, byte[] bytes) {
        UploadTask task = FirebaseStorage.getInstance().getReference().child(path).putBytes(bytes);
        // The upload has to finish before getResult, which throws on an incomplete task.
        idle();
        // The returned URL is what the seeded records store as profileImageUrl or songUrl.
        return task.getResult().getDownloadUrl().toString();
    }

    /** A 4x4 red PNG. */
    private static byte[] redPng() throws IOException {
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            // i % 4 is the column and i / 4 the row, so the 16 steps cover every pixel. 0xFF0000
            // has no alpha byte, and an RGB image reads back as opaque red, matching Color.RED.
            red.setRGB(i % 4, i / 4, 0xFF0000);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        return png.toByteArray();
    }

    /** Lets background work (downloads over HTTP, Glide) post back until a toast is shown, for at most 10 s. */
    private static void awaitToast(int shownBefore) throws InterruptedException {
        // 1000 polls of 10 ms give the 10 s limit. The loop returns silently on timeout, and the
        // caller's toast assertion then fails.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shownBefore; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageRes(Activity activity, int id) {
        // This reads the resource id the drawable was inflated from, as in the deck tests.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate key and value: an odd count throws
            // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    public void profileShowsTheMusicianPlaysTracksAndGoesBack() throws Exception {
        signUp();
        // Two tracks with their names and URLs, and a red profile picture uploaded to storage, let
        // the test check the track switching and the Glide-loaded image.
        user("Musician", "m1", "Ann", "style", "Rock", "profileImageUrl", stored("m1/pic", redPng()),
                "songsCount", 2L, "songName", "One", "songName2", "Two", "songUrl", "http://t/1.mp3", "songUrl2", "http://t/2.mp3");
        ProfileActivity a = profile("m1", "Listener", false, false);

        Calendar now = Calendar.getInstance();
        // The expected age counts from a birth year of 2000.
        int age = now.get(Calendar.YEAR) - 2000;
        assertEquals("Ann, " + age, text(a, R.id.name));
        assertEquals("Rock", text(a, R.id.songStyle));
        assertEquals("One", text(a, R.id.songName));
        assertEquals("1:00", text(a, R.id.fulltime));
        // image1in2 marks track 1 of 2, and after the next-track click it becomes image2in2.
        assertEquals(R.drawable.image1in2, imageRes(a, R.id.songsCountImage));
        ImageView picture = a.findViewById(R.id.likesImage);
        // Glide loads off the main thread, so the test polls for up to 500 × 10 ms = 5 s until its
        // bitmap drawable is set.
        for (int i = 0; i < 500 && !(picture.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Color.RED, ((GlideBitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1));

        // play, then seek to the middle through the wave
        a.findViewById(R.id.play).performClick();
        View wave = a.findViewById(R.id.wave);
        long t = SystemClock.uptimeMillis();
        // A tap at half the wave's width seeks to the middle of the 1:00 track, which is 0:30. One
        // more second of looper time lets at most 0:31 show, so the check is the "0:3" prefix.
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wave.getWidth() / 2f, 1, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, wave.getWidth() / 2f, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(a, R.id.currenttime), text(a, R.id.currenttime).startsWith("0:3"));

        View bars = a.findViewById(R.id.visualizer);
        bars.performClick();
        // Tapping the visualizer is expected to hide its bars by setting alpha to 0.
        assertEquals(0f, bars.getAlpha(), 0f);

        a.findViewById(R.id.nexttrack).performClick();
        idle();
        assertEquals("Two", text(a, R.id.songName));
        assertEquals(R.drawable.image2in2, imageRes(a, R.id.songsCountImage));
        a.findViewById(R.id.previoustrack).performClick();
        idle();
        assertEquals("One", text(a, R.id.songName));

        // back to where it came from: Likes, Settings (own page) or Ratings (own page from Ratings)
        ((ViewGroup) a.findViewById(R.id.name).getParent()).getChildAt(0).performClick();
        Intent back = next(a);
        assertEquals(LikesActivity.class.getName(), back.getComponent().getClassName());
        // The Likes intent must return the position and style index that profile() passed in.
        assertEquals(7, back.getIntExtra("currentPosition", 0));
        assertEquals(2, back.getIntExtra("selectedStyleIndex", 0));
        // Opened as one's own page, back goes to Settings; with fromRatings set as well, it goes
        // to Ratings with the style index.
        a = profile("m1", "Musician", true, false);
        ((ViewGroup) a.findViewById(R.id.name).getParent()).getChildAt(0).performClick();
        assertEquals(SettingsActivity.class.getName(), started(a));
        a = profile("m1", "Musician", true, true);
        ((ViewGroup) a.findViewById(R.id.name).getParent()).getChildAt(0).performClick();
        back = next(a);
        assertEquals(RatingsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("selectedStyleIndex", 0));
    }

    @Test
    public void profileMenuOpensChatSoundcloudWebPageAndInformation() {
        signUp();
        user("Musician", "m1", "Ann", "soundcloudId", "ann", "webpage", "ann.com", "aboutMe", "Hi there");
        ProfileActivity a = profile("m1", "Listener", false, false);

        menu(a, R.id.userChat, "Send a message");
        Intent chat = next(a);
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m1", chat.getStringExtra("likeId"));
        assertEquals("Ann", chat.getStringExtra("name"));
        menu(a, R.id.userChat, "Follow on Soundcloud");
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The soundcloudId "ann" becomes a soundcloud.com URL.
        assertEquals("https://soundcloud.com/ann", view.getDataString());
        menu(a, R.id.userChat, "Web page");
        view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://ann.com", view.getDataString());
        menu(a, R.id.userChat, "Information");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof CustomDialogClass && info.isShowing());
        assertEquals("Hi there", ((TextView) info.findViewById(R.id.dialogText)).getText().toString());
    }

    /** A free track download; one free download counts once in downloadsCount. */
    @Test
    public void freeTrackDownloadsOnceAndCountsOnce() throws Exception {
        String me = signUp();
        user("Listener", me, "Me", "youms", 50L);
        byte[] song = "ID3 free song".getBytes("UTF-8");
        user("Musician", "m1", "Ann", "songName", "Free", "allowDownloadSong1", true, "songPrice1", 0L,
                "youms", 5L, "songUrl", stored("m1/song1", song));
        // The file name is built as "<name> - <songName>.mp3".
        File file = new File(DOWNLOADS, "Ann - Free.mp3");
        file.delete();
        ProfileActivity a = profile("m1", "Listener", false, false);

        int shown = ShadowToast.shownToastCount();
        menu(a, R.id.userChat, "Download track");
        // The download runs in the background, so the test waits for its toast before reading the
        // file.
        awaitToast(shown);
        assertEquals("File downloaded", toast());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        file.delete();
        // A price of 0 moves no youms, but it still adds one download and records the buyer under
        // buyers1.
        assertEquals(1L, value("Users/Musician/m1/downloadsCount"));
        assertEquals(true, value("Users/Musician/m1/buyers/buyers1/" + me));
        assertEquals(50L, value("Users/Listener/" + me + "/youms"));
        assertEquals(5L, value("Users/Musician/m1/youms"));
    }

    /** Paid tracks, and the youms check: enough -> bought, already bought -> toast, too few -> toast. */
    @Test
    public void paidTrackIsBoughtWithYoumsOnlyOnceAndOnlyWhenAffordable() throws Exception {
        String me = signUp();
        user("Listener", me, "Me", "youms", 100L);
        user("Musician", "m1", "Ann", "songName", "Paid", "songsCount", 2L, "youms", 5L,
                "allowDownloadSong1", true, "songPrice1", 30L, "songUrl", stored("m1/paid1", new byte[] {1, 2, 3}),
                "allowDownloadSong2", true, "songPrice2", 80L, "songUrl2", stored("m1/paid2", new byte[] {4}));
        File file = new File(DOWNLOADS, "Ann - Paid.mp3");
        file.delete();
        ProfileActivity a = profile("m1", "Listener", false, false);

        menu(a, R.id.userChat, "Download track");
        // A priced track first asks for confirmation, and the download starts only after ok().
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        int shown = ShadowToast.shownToastCount();
        ok();
        awaitToast(shown);
        assertEquals("File downloaded", toast());
        // assertTrue both checks that the file was written and removes it, so the assertFalse
        // further down shows that a repeat purchase writes nothing.
        assertTrue(file.delete());
        // 100 - 30 leaves the listener 70, and 5 + 30 gives the musician 35; the whole price goes
        // to the musician.
        assertEquals(70L, value("Users/Listener/" + me + "/youms"));
        assertEquals(35L, value("Users/Musician/m1/youms"));
        assertEquals(true, value("Users/Musician/m1/buyers/buyers1/" + me));
        assertEquals(1L, value("Users/Musician/m1/downloadsCount"));

        menu(a, R.id.userChat, "Download track");
        ok();
        // For a track already in buyers1, the confirmation leads to the bought_track toast and no
        // charge.
        assertEquals(a.getString(R.string.bought_track), toast());
        assertFalse(file.exists());
        assertEquals(70L, value("Users/Listener/" + me + "/youms"));

        a.findViewById(R.id.nexttrack).performClick();
        // Track 2 costs 80 and the listener holds 70, so the toast comes straight from the menu
        // with no dialog, and buyers2 is never written.
        menu(a, R.id.userChat, "Download track");
        assertEquals(a.getString(R.string.not_enough_youms), toast());
        assertEquals(70L, value("Users/Listener/" + me + "/youms"));
        assertNull(value("Users/Musician/m1/buyers/buyers2"));
    }

    @Test
    public void deletingALikeRemovesItAndReturnsToLikes() {
        for (String type : new String[] {"Musician", "Listener"}) {
            String me = signUp();
            // A musician's likes are kept under mylikes and a listener's under connections, and
            // each loop pass signs up a fresh user for its role.
            String likes = type.equals("Musician") ? "mylikes" : "connections";
            user(type, me, "Me", likes, map("yeps", map("m1", map("ChatId", "c1", "time", 1L))));
            user("Musician", "m1", "Ann");
            ProfileActivity a = profile("m1", type, false, false);

            menu(a, R.id.deleteUserButton, "Delete user");
            ok();
            // Confirming the delete removes just the yeps entry for m1, then returns to Likes.
            assertNull(value("Users/" + type + "/" + me + "/" + likes + "/yeps/m1"));
            assertEquals(LikesActivity.class.getName(), started(a));
        }
    }

    /** A download cancelled in its dialog lets the wake lock go; a destroyed profile stops its timer. */
    @Test
    public void cancelledDownloadFreesTheWakeLockAndADestroyedProfileStopsItsTimer() {
        signUp();
        user("Musician", "m1", "Ann", "allowDownloadSong1", true, "songPrice1", 0L);
        ProfileActivity a = profile("m1", "Listener", false, false);

        // A no-op executor means the download task never runs, so its dialog is still open to be
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        menu(a, R.id.userChat, "Download track");
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Cancelling must release the wake lock the download holds.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        a.findViewById(R.id.play).performClick();
        new Instrumentation().callActivityOnDestroy(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After destroy, three idle seconds must not move the play timer's text past 0:00.
        assertEquals("0:00", text(a, R.id.currenttime));
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The holder exists only for a position that has been laid out, so any other position
        // throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void ratingsListTheFirstHundredFilterByStyleAndOpenLinksAndProfiles() {
        String me = signUp();
        user("Musician", me, "Me", "userRating", -3L, "songUrl", "http://t/me.mp3");
        Map<String, Object> others = new HashMap<>();
        for (int i = 0; i < 99; i++) {
            // Ratings are stored negative. The 99 "Other" musicians are rated -100 to -198, Ann
            // -500 and the user -3, so the user is 101st, outside the list of 100.
            others.put("f" + i, map("name", "F" + i, "profileImageUrl", "default", "style", "Other", "userRating", -100L - i));
        }
        others.put("a", map("name", "Ann", "profileImageUrl", "default", "style", "Rock", "userRating", -500L,
                "soundcloudId", "ann", "webpage", "ann.com"));
        // updateChildren merges, so the user's own record seeded above is kept.
        root().child("Users").child("Musician").updateChildren(others);
        RatingsActivity a = launch(RatingsActivity.class, "Musician");

        RecyclerView list = a.findViewById(R.id.recyclerview);
        assertEquals(100, list.getAdapter().getItemCount());
        View first = row(a, 0);
        assertEquals("1.", ((TextView) first.findViewById(R.id.position)).getText().toString());
        assertEquals("Ann", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // The list shows ratings without their sign: -500 appears as "500".
        assertEquals("500", ((TextView) first.findViewById(R.id.rating)).getText().toString());
        // The user's own place, 101, is shown outside the list, in the views found directly on the
        // activity.
        assertEquals("101.", text(a, R.id.position));
        assertEquals("Me", text(a, R.id.name));
        assertEquals("3", text(a, R.id.rating));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutPlayer).getVisibility());

        first.findViewById(R.id.soundcloud_link).performClick();
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://soundcloud.com/ann", view.getDataString());
        first.findViewById(R.id.webpage_link).performClick();
        view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://ann.com", view.getDataString());
        first.findViewById(R.id.image).performClick();
        Intent profile = next(a);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened by the record key "a", with fromRatings and myPage both set.
        assertEquals("a", profile.getStringExtra("likeId"));
        assertTrue(profile.getBooleanExtra("fromRatings", false) && profile.getBooleanExtra("myPage", false));

        ((Spinner) a.findViewById(R.id.styleSpinner)).setSelection(1);
        idle();
        // The assertion expects position 1 to select Rock, which leaves only Ann, and it hides the
        // user's own row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ann", ((TextView) row(a, 0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutPlayer).getVisibility());
    }

    /**
     * The best 100 whatever the rows' keys; after the style filter, a row without a picture shows
     * the avatar, not the picture its reused holder showed before.
     */
    @Test
    public void ratingsTakeTheBestHundredAndRowsKeepNoOldPicture() throws Exception {
        signUp();
        Map<String, Object> rows = new HashMap<>();
        for (int i = 0; i < 100; i++) {
            // The keys r100..r199 all sort before "z", so a list that took its first 100 rows by
            // key would miss Zoe. The expected order shows the choice is by rating.
            rows.put("r" + (100 + i), map("userId", "p" + i, "name", "P" + i, "profileImageUrl", "default", "style", "Pop", "rating", -100L - i));
        }
        rows.put("z", map("userId", "z", "name", "Zoe", "profileImageUrl", "default", "style", "Rock", "rating", -900L));
        root().child("Rating").setValue(rows);
        RatingsActivity a = launch(RatingsActivity.class, "Listener");
        assertEquals(100, ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals("Zoe 900", ((TextView) row(a, 0).findViewById(R.id.name)).getText() + " "
                + ((TextView) row(a, 0).findViewById(R.id.rating)).getText());
        // The second row is p99, rated -100 - 99 = -199, shown as "199".
        assertEquals("199", ((TextView) row(a, 1).findViewById(R.id.rating)).getText().toString());

        // Zoe now has a red picture and Pat the default one. After the filter, Pat's row is
        // expected in the holder that showed Zoe's picture.
        root().child("Rating").setValue(map("1", map("userId", "z", "name", "Zoe", "profileImageUrl", stored("z/pic", redPng()), "style", "Rock", "rating", -900L),
                "2", map("userId", "p", "name", "Pat", "profileImageUrl", "default", "style", "Pop", "rating", -100L)));
        a = launch(RatingsActivity.class, "Listener");
        Bitmap shown = glided(row(a, 0).findViewById(R.id.image), b -> b.getPixel(b.getWidth() / 2, 4) == Color.RED);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, 4));
        ((Spinner) a.findViewById(R.id.styleSpinner)).setSelection(2);
        idle();
        assertEquals("Pat", ((TextView) row(a, 0).findViewById(R.id.name)).getText().toString());
        // The pixel at mid-width, row 4, must no longer be red once the filtered list has rebound
        // that holder.
        shown = glided(row(a, 0).findViewById(R.id.image), b -> b.getPixel(b.getWidth() / 2, 4) != Color.RED);
        assertTrue(shown.getPixel(shown.getWidth() / 2, 4) != Color.RED);
    }

    /** A musician with no track has rating 0: tapping the row shows the no-song dialog and opens nothing. */
    @Test
    public void ratingZeroOfASonglessMusicianShowsTheNoSongDialog() {
        signUp();
        user("Musician", "z", "Zed");
        RatingsActivity a = launch(RatingsActivity.class, "Listener");

        // A musician seeded without a track is expected at rating 0, and the tap shows the no-song
        // dialog instead of starting any activity.
        assertEquals("0", ((TextView) row(a, 0).findViewById(R.id.rating)).getText().toString());
        row(a, 0).findViewById(R.id.nameAndStyle).performClick();
        idle();
        assertNull(next(a));
        assertEquals(a.getString(R.string.look_profile_no_song_header_ratings),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
