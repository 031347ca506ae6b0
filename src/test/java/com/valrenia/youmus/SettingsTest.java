/*
 * Robolectric tests that drive SettingsActivity through helpers inherited from AppTest. Each test
 * seeds one signed-up account's record, launches the screen, acts on its views and dialogs, then
 * checks both the views and the stored fields read back under Users/Musician. The uid is cached on
 * the test instance, so calls to open within one test rewrite and relaunch the same account.
 * Upload tests also point storage at a temporary folder through a system property, which must be
 * cleared afterwards.
 */
package com.valrenia.youmus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenia.youmus.Likes.LikesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity: load, save, uploads and dialogs, the Russian word of a price and the youms checks of slots and boosts. */
public class SettingsTest extends AppTest {
    /**
     * A fresh folder per test holds the picked picture and track files, so no test sees another's
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until the first open in a test; later opens reuse it, so fields and intent extras all
     * refer to one account.
     */
    private String uid;

    /**
     * Signs up at most once per test, then writes the record of the given type named Ann with the
     * extra key/value pairs and launches the screen for that type.
     */
    private SettingsActivity open(String type, Object... pairs) {
        if (uid == null) {
            uid = signUp();
        }
        user(type, uid, "Ann", pairs);
        return launch(SettingsActivity.class, type);
    }

    /**
     * Reads only the Musician branch, so it is meaningful only after a Musician open; a key may
     * hold slashes to reach nested values, as in dateOfBirth/month.
     */
    private Object field(String key) {
        return value("Users/Musician/" + uid + "/" + key);
    }

    /**
     * Pairs alternate key, value; an odd count throws on pairs[i + 1], and a repeated key keeps
     * the last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static View child(Activity a, int parentId, int index) {
        return ((ViewGroup) a.findViewById(parentId)).getChildAt(index);
    }

    /**
     * Idling after the click lets posted work and listeners finish before the caller asserts.
     */
    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Confirms the newest alert dialog; if the click showed none, getLatestAlertDialog gives null
     * and this throws.
     */
    private static void ok() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps a view that opens a picker and answers the picker with the Uri, as the host would. */
    private static void pick(Activity a, int id, Uri uri) {
        click(a.findViewById(id));
        // The started request must be passed back to receiveResult so the result matches the
        // request the activity made; if the click started nothing for result, this throws.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Magenta, give or take the JPEG's rounding. */
    private static boolean magenta(int colour) {
        // The thresholds leave room for JPEG shifting pure 255/0/255 by a few units.
        return Color.red(colour) > 240 && Color.green(colour) < 16 && Color.blue(colour) > 240;
    }

    private static byte[] fetch(String url) throws Exception {
        // A plain GET of the stored file's URL; the whole body is copied byte by byte into memory.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Seeds two other musicians besides the opened one, so the record's own index and counters are
     * what the screen shows.
     */
    @Test
    public void job23_loadsTheRecord() {
        user("Musician", "m1", "Bo", "userIndex", 1);
        user("Musician", "m2", "Cy", "userIndex", 2);
        SettingsActivity a = open("Musician", "userIndex", 5, "aboutMe", "Hi", "style", "Jazz", "songName", "Song A",
                "songPrice1", 3, "songPrice2", 21, "allowDownloadSong1", true, "slotsCount", 3, "youms", 450,
                "downloadsCount", 5, "soundcloudId", "sc",
                "uploadStatus", "Track uploaded!", "uploadStatus2", "Uploading failed!",
                "connections", map("yeps", map("u1", map("ChatId", "c1"), "u2", map("ChatId", "c2")),
                        "nope", map("u3", map("ChatId", "c3")), "matches", map("u1", map("ChatId", "c1"))));
        assertEquals("Ann", text(a, R.id.name));
        assertEquals("Hi", text(a, R.id.aboutMe));
        assertEquals("Jazz", ((Spinner) a.findViewById(R.id.styleSpinner)).getSelectedItem());
        assertEquals("Song A", text(a, R.id.trackName));
        assertEquals("sc", text(a, R.id.soundcloudId));
        // yeps has two entries, nope one and matches one, giving likes 2, dislikes 1, mutual likes
        // 1.
        assertEquals("2 1 1", text(a, R.id.statlikes) + " " + text(a, R.id.statdislikes) + " " + text(a, R.id.statmutlikes));
        assertEquals("3 youms", text(a, R.id.price1) + " " + text(a, R.id.price1value));
        // The word after the price is youm for 21 but youms for 3, so it depends on more than
        // whether the number is 1.
        assertEquals("21 youm", text(a, R.id.price2) + " " + text(a, R.id.price2value));
        assertTrue(((android.widget.Switch) a.findViewById(R.id.enabledownload1)).isChecked());
        assertEquals("450", text(a, R.id.youmsquantity));
        assertEquals("3", text(a, R.id.indexposition));
        assertEquals("5", text(a, R.id.downloadscount));
        // slotsCount 3 shows the third track panel and hides the button that would buy it.
        assertEquals(View.VISIBLE, shown(a, R.id.hideTrack3));
        assertEquals(View.GONE, shown(a, R.id.button2));
        assertEquals("Track uploaded!", text(a, R.id.track));
        assertEquals(Color.parseColor("#ffda44"), ((TextView) a.findViewById(R.id.track)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.track2)).getCurrentTextColor());
        // No dateOfBirth pair is passed here, and the expected text is 1/1/2000.
        assertEquals("1/1/2000", text(a, R.id.dateOfBirth));
        assertEquals(View.GONE, shown(a, R.id.progressBarLoading));
        assertEquals(View.VISIBLE, shown(a, R.id.boostsLayout));

        // Reuses the same uid but writes a Listener record; musician-only sections must all be
        // hidden.
        SettingsActivity listener = open("Listener");
        assertEquals("Ann", text(listener, R.id.name));
        for (int id : new int[]{R.id.boostsLayout, R.id.layoutindex, R.id.statistics, R.id.buttonToProfile, R.id.upload}) {
            assertEquals(View.GONE, shown(listener, id));
        }
    }

    /**
     * Leaving via the likes button is the save point; with an empty name neither the navigation
     * nor the save happens.
     */
    @Test
    public void job24_savesWhenLeavingOnlyWithAName() {
        SettingsActivity a = open("Musician", "dateOfBirth", map("day", 3, "month", 5, "year", 1999));
        EditText name = (EditText) a.findViewById(R.id.name);
        name.setText("");
        click(a.findViewById(R.id.likes));
        // No activity started and the stored name still Ann show the empty name blocked both.
        assertNull(started(a));
        assertEquals("Ann", field("name"));

        name.setText("Bob");
        ((EditText) a.findViewById(R.id.aboutMe)).setText("About");
        ((EditText) a.findViewById(R.id.trackName)).setText("Tune");
        ((Spinner) a.findViewById(R.id.styleSpinner)).setSelection(1);
        click(a.findViewById(R.id.likes));
        assertEquals(LikesActivity.class.getName(), started(a));
        assertEquals("Bob", field("name"));
        assertEquals("About", field("aboutMe"));
        assertEquals("Tune", field("songName"));
        // songName2 is saved as My Track #2 though never typed, so the screen fills an unseeded
        // second title.
        assertEquals("My Track #2", field("songName2"));
        assertEquals("Pop", field("style"));
        // Numbers come back from the store as Long; the seeded month 5 survives the save
        // untouched.
        assertEquals(5L, field("dateOfBirth/month"));
        assertEquals(0L, field("songPrice1"));
    }

    @Test
    public void job25_uploadsPictureAndTracksToStorage() throws Exception {
        // Granting read access lets the picker path run instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Uploads go under the temporary folder while this property is set; finally clears it so
        // later tests use the default.
        System.setProperty("youmus.storage.dir", tmp.getRoot().getPath());
        try {
            SettingsActivity a = open("Musician", "slotsCount", 3);
            // The picked picture: a 200x150 magenta PNG; the upload is a JPEG of it.
            Bitmap picked = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            picked.eraseColor(Color.MAGENTA);
            File picture = tmp.newFile("picked.png");
            try (OutputStream out = new FileOutputStream(picture)) {
                picked.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pick(a, R.id.profileImage, Uri.fromFile(picture));
            // The stored URL is fetched over HTTP and decoded, checking the 200x150 size and the
            // centre pixel.
            byte[] stored = fetch((String) field("profileImageUrl"));
            Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            assertEquals("200x150", uploaded.getWidth() + "x" + uploaded.getHeight());
            assertTrue(magenta(uploaded.getPixel(100, 75)));
            // Reopened, Settings shows the uploaded picture.
            ImageView shown = launch(SettingsActivity.class, "Musician").findViewById(R.id.profileImage);
            Bitmap reopened = glided(shown, b -> magenta(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
            assertTrue(magenta(reopened.getPixel(reopened.getWidth() / 2, reopened.getHeight() / 2)));

            int[] buttons = {R.id.upload, R.id.upload2, R.id.upload3};
            int[] statuses = {R.id.track, R.id.track2, R.id.track3};
            String[] keys = {"songUrl", "songUrl2", "songUrl3"};
            // Slot i uploads the bytes of track i; the stored URL must return them unchanged and
            // songsCount grows to i + 1.
            for (int i = 0; i < 3; i++) {
                byte[] bytes = ("track " + i).getBytes("UTF-8");
                File track = tmp.newFile();
                Files.write(track.toPath(), bytes);
                pick(a, buttons[i], Uri.fromFile(track));
                assertArrayEquals(bytes, fetch((String) field(keys[i])));
                assertEquals((long) i + 1, field("songsCount"));
                assertEquals("Track uploaded!", text(a, statuses[i]));
            }
            // A file that does not exist makes the first slot's upload fail, with the count kept
            // at 3.
            pick(a, R.id.upload, Uri.fromFile(new File(tmp.getRoot(), "missing.mp3")));
            assertEquals("Uploading failed!", text(a, R.id.track));
            assertEquals(3L, field("songsCount"));
        } finally {
            System.clearProperty("youmus.storage.dir");
        }
    }

    /**
     * Costs traced from the balances: slot two 200 (1300 to 1100), slot three 500 (1100 to 600),
     * boosts 100, 200 and 300 (600 to 500, 300, 0).
     */
    @Test
    public void job26_spendsYoumsOnSlotsAndBoosts() {
        SettingsActivity a = open("Musician", "youms", 1300, "slotsCount", 1, "userSwipesCount", 10, "userRating", 4);
        click(a.findViewById(R.id.button));
        ok();
        assertEquals(View.VISIBLE, shown(a, R.id.hideTrack2));
        assertEquals(View.VISIBLE, shown(a, R.id.button2));
        assertEquals("1100 2", field("youms") + " " + field("slotsCount"));
        click(a.findViewById(R.id.button2));
        ok();
        assertEquals(View.VISIBLE, shown(a, R.id.hideTrack3));
        assertEquals("600 3", field("youms") + " " + field("slotsCount"));
        // small, medium, big: youms left, boostsCount, userIndex = 0.5 * (swipes + boosts) + 0.5 * rating
        String[] after = {"500 -10 2", "300 -33 -9.5", "0 -71 -28.5"};
        for (int i = 0; i < 3; i++) {
            click(child(a, R.id.boostsLayout, i));
            ok();
            assertEquals(after[i], field("youms") + " " + field("boostsCount") + " " + field("userIndex"));
            // The shown balance must match the stored one after each boost.
            assertEquals(field("youms").toString(), text(a, R.id.youmsquantity));
        }
    }

    /**
     * The youms info button has no id, so it is taken as the third child of the balance's parent.
     */
    @Test
    public void job27_dialogsPanelsDownloadsProfileDateAndVersion() {
        SettingsActivity a = open("Musician", "songsCount", 1, "dateOfBirth", map("day", 9, "month", 3, "year", 1990));
        View[] infos = {((ViewGroup) a.findViewById(R.id.youmsquantity).getParent()).getChildAt(2),
                child(a, R.id.boostsLayoutInfo, 1), child(a, R.id.layoutindex_head, 1),
                a.findViewById(R.id.soundcloud_info), a.findViewById(R.id.webpage_info)};
        int[][] texts = {{R.string.youms_info_header, R.string.youms_info}, {R.string.increase_info_header, R.string.increase_info},
                {R.string.index_position_head, R.string.index_position_info}, {R.string.soundcloud_info_header, R.string.soundcloud_info},
                {R.string.web_page, R.string.webpage_info}};
        // Each info button must open an alert whose title and message are the paired string
        // resources.
        for (int i = 0; i < infos.length; i++) {
            click(infos[i]);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(a.getString(texts[i][0]), dialog.getTitle().toString());
            assertEquals(a.getString(texts[i][1]), dialog.getMessage().toString());
        }

        int[] panels = {R.id.hideTrack1, R.id.hideTrack2, R.id.hideTrack3};
        int[] layouts = {R.id.track1layout, R.id.track2layout, R.id.track3layout};
        int[] switches = {R.id.enabledownload1, R.id.enabledownload2, R.id.enabledownload3};
        int[] priceLayouts = {R.id.layoutDownloadPrice1, R.id.layoutDownloadPrice2, R.id.layoutDownloadPrice3};
        int[] bars = {R.id.setPrice1, R.id.setPrice2, R.id.setPrice3};
        int[] prices = {R.id.price1, R.id.price2, R.id.price3};
        int[] words = {R.id.price1value, R.id.price2value, R.id.price3value};
        // A panel click toggles its track layout; the download switch reveals the price row, and
        // progress i + 1 gives 1 youm, 2 youms, 3 youms.
        for (int i = 0; i < 3; i++) {
            click(a.findViewById(panels[i]));
            assertEquals(View.VISIBLE, shown(a, layouts[i]));
            assertEquals(View.GONE, shown(a, priceLayouts[i]));
            click(a.findViewById(switches[i]));
            assertEquals(View.VISIBLE, shown(a, priceLayouts[i]));
            ((SeekBar) a.findViewById(bars[i])).setProgress(i + 1);
            assertEquals((i + 1) + (i == 0 ? " youm" : " youms"), text(a, prices[i]) + " " + text(a, words[i]));
            click(a.findViewById(panels[i]));
            assertEquals(View.GONE, shown(a, layouts[i]));
        }

        // The stored month 3 shows as 2 because the picker's months start at 0; picking 11
        // displays and stores 12.
        click(a.findViewById(R.id.dateOfBirth));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("1990 2 9", picker.getDatePicker().getYear() + " " + picker.getDatePicker().getMonth()
                + " " + picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2001, 11, 24);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("24/12/2001", text(a, R.id.dateOfBirth));

        // The profile intent carries this account's uid as likeId and marks it as the user's own
        // page, not from ratings or a match.
        click(a.findViewById(R.id.buttonToProfile));
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uid, profile.getStringExtra("likeId"));
        assertEquals("Ann Musician", profile.getStringExtra("name") + " " + profile.getStringExtra("userType"));
        assertTrue(profile.getBooleanExtra("myPage", false));
        assertFalse(profile.getBooleanExtra("fromRatings", true) || profile.getBooleanExtra("isMatch", true));
        // These stored values are read only after leaving for the profile, so they show switches
        // and prices saved by then.
        for (int i = 0; i < 3; i++) {
            assertEquals(true, field("allowDownloadSong" + (i + 1)));
            assertEquals((long) i + 1, field("songPrice" + (i + 1)));
        }
        assertEquals(12L, field("dateOfBirth/month"));
        assertEquals("Version 1.0", text(a, R.id.version));
    }

    @Test
    @Config(qualifiers = "ru")
    public void priceWordFollowsTheRussianPlural() {
        SettingsActivity a = open("Musician");
        SeekBar bar = (SeekBar) a.findViewById(R.id.setPrice1);
        // Russian plural: 1 and 21 take юм; 2, 4, 22, 24 take юма; 0, 5, 11, 20, 25, 50 take юмов,
        // with 11 a teen despite ending in 1.
        int[] prices = {1, 0, 2, 4, 5, 11, 20, 21, 22, 24, 25, 50};
        String[] words = {"юм", "юмов", "юма", "юма", "юмов", "юмов", "юмов", "юм", "юма", "юма", "юмов", "юмов"};
        for (int i = 0; i < prices.length; i++) {
            bar.setProgress(prices[i]);
            assertEquals(prices[i] + " " + words[i], text(a, R.id.price1) + " " + text(a, R.id.price1value));
        }
    }

    @Test
    public void slotsAndBoostsNeedEnoughYoums() {
        // In button order: slot two 200, slot three 500, small, medium and big boosts 100, 200 and
        // 300.
        int[] costs = {200, 500, 100, 200, 300};
        // Each balance sits at a cost or one below it, e.g. 199 fails the 200 cost where 200
        // passes.
        for (int youms : new int[]{99, 100, 199, 200, 299, 300, 499, 500}) {
            SettingsActivity a = open("Musician", "youms", youms);
            View[] buttons = {a.findViewById(R.id.button), a.findViewById(R.id.button2),
                    child(a, R.id.boostsLayout, 0), child(a, R.id.boostsLayout, 1), child(a, R.id.boostsLayout, 2)};
            for (int i = 0; i < buttons.length; i++) {
                // A new dialog is detected by comparing the latest one with the one seen before
                // the click.
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                // Resetting first means toast() reports only this click's toast.
                ShadowToast.reset();
                click(buttons[i]);
                boolean enough = youms >= costs[i];
                assertEquals(youms + " for " + costs[i], enough, ShadowAlertDialog.getLatestAlertDialog() != before);
                assertEquals(enough ? null : "Not enough youms!", toast());
            }
            // No dialog is confirmed, so the balance must stay as seeded.
            assertEquals((long) youms, field("youms"));
        }
    }
}
