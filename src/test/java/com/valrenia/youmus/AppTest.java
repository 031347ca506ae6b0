package com.valrenia.youmus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part shared by the tests: an empty database, nobody signed in, media that plays for
 * a minute, and short ways to sign up, write records, launch screens and read the database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final int TRACK_MS = 60000;

    @Before
    public void emptyHost() {
        FirebaseAuth.getInstance().signOut();
        root().removeValue();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        idle();
    }

    protected static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes an e-mail account with a fresh address, signs it in and returns its uid. */
    protected static String signUp() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@youmus.test", "secret1");
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** A record as sign-up and Settings write it: type, name and a birth date, then the pairs given. */
    protected static Map<String, Object> user(String type, String uid, String name, Object... pairs) {
        Map<String, Object> record = new HashMap<>();
        record.put("name", name);
        record.put("userType", type);
        record.put("profileImageUrl", "default");
        record.put("songUrl", "noSong");
        record.put("style", "Other");
        Map<String, Object> birth = new HashMap<>();
        birth.put("day", 1);
        birth.put("month", 1);
        birth.put("year", 2000);
        record.put("dateOfBirth", birth);
        for (int i = 0; i < pairs.length; i += 2) {
            record.put((String) pairs[i], pairs[i + 1]);
        }
        root().child("Users").child(type).child(uid).setValue(record);
        return record;
    }

    /** The value at a path now (null when there is none). */
    protected static Object value(String path) {
        final Object[] found = {null};
        root().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                found[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return found[0];
    }

    /** Starts a screen as the app does, with the userType extra, and lets it load. */
    protected static <T extends Activity> T launch(Class<T> screen, String userType) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("userType", userType);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The class name of the screen an activity started last, or null. */
    protected static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * A finger put down, through the window as on a phone, on the middle of the view `on` of the
     * deck's top card, moved by dx and lifted (0: a tap); returns the alpha the card's view `hint`
     * had before the lift.
     */
    protected static float drag(MainActivity main, int on, float dx, int hint) {
        View card = ((SwipeFlingAdapterView) main.findViewById(R.id.frame)).getSelectedView();
        View window = main.getWindow().getDecorView(), v = card.findViewById(on);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        float alpha = card.findViewById(hint).getAlpha();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
        return alpha;
    }

    /**
     * Lets Glide post back, for at most 10 s, until the image shows a Glide picture that done
     * accepts; returns the last Glide picture it showed (null: none).
     */
    protected static Bitmap glided(ImageView image, Predicate<Bitmap> done) throws InterruptedException {
        Bitmap shown = null;
        for (int i = 0; i < 500 && (shown == null || !done.test(shown)); i++) {
            Thread.sleep(20);
            idle();
            if (image.getDrawable() instanceof GlideDrawable) {
                shown = ((GlideBitmapDrawable) image.getDrawable().getCurrent()).getBitmap();
            }
        }
        return shown;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
