/*
 * Drives the app's sign-in screens under Robolectric against FirebaseAuth and the app's database,
 * one test per flow: start, e-mail log-in, both registration steps, the date picker, e-mail,
 * Google and Facebook sign-up, log-out and the signed-out guard of the main screens. The helpers
 * build a RegistrationActivity step by step: registration types a name, checks a radio button and
 * may call pickDate, and social builds on it by pressing a social button and answering the sign-in
 * page that button starts. Each test checks results through the started activity, the latest
 * toast, the signed-in user and the stored user record, reading them with helpers it inherits from
 * AppTest.
 */
package com.valrenia.youmus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.valrenia.youmus.Likes.LikesActivity;
import com.valrenia.youmus.Messages.MessagesActivity;
import com.valrenia.youmus.Ratings.RatingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, sign up (e-mail, Google, Facebook), log out, signed-out starts. */
public class SignInTest extends AppTest {

    /**
     * The shared FirebaseAuth instance, so sign-ups, sign-outs and the app's own checks in one
     * test all see the same current user.
     */
    private static FirebaseAuth auth() {
        return FirebaseAuth.getInstance();
    }

    /**
     * Sets the text directly on the EditText; findViewById must return an EditText for this id, or
     * the cast throws ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the date field and answers the picker with 20 May 1995 (the dialog's month is 0-based). */
    private static void pickDate(Activity activity) {
        // The click must open the picker first, because getLatestDialog returns whichever dialog
        // was shown last.
        activity.findViewById(R.id.dateOfBirth).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month, so 4 here is the fifth month, and the app should show
        // and hand on 5.
        dialog.updateDate(1995, 4, 20);
        // Pressing the positive button is what runs the activity's date callback; updateDate alone
        // does not reach the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** RegistrationActivity with a name, a checked radio button (0: none) and maybe a birth date. */
    private static RegistrationActivity registration(String name, int radio, boolean date) {
        // setup runs the activity through create, start and resume, so its views and listeners
        // exist before any typing.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(activity, R.id.name, name);
        // A radio id of 0 leaves every button unchecked, which is how the missing-type case is
        // built.
        if (radio != 0) {
            ((RadioButton) activity.findViewById(radio)).setChecked(true);
        }
        if (date) {
            pickDate(activity);
        }
        return activity;
    }

    /** Fills step 1 as a listener, presses a social button and answers its sign-in page. */
    private static RegistrationActivity social(int button, int result, Intent answer) {
        // Step 1 is filled with valid input before the social button is pressed, so only the
        // answer from the sign-in page decides the outcome.
        RegistrationActivity activity = registration("Ann", R.id.radioListener, true);
        activity.findViewById(button).performClick();
        // The social button starts an external sign-in page; that intent is taken from the shadow
        // so the test can answer it.
        Intent page = shadowOf(activity).getNextStartedActivity();
        // receiveResult sends the result code and answer intent to the activity's
        // onActivityResult, standing in for the page the user would see.
        shadowOf(activity).receiveResult(page, result, answer);
        idle();
        // The extra second of main-looper time lets delayed steps after sign-in run before the
        // test makes its checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Start. */
    @Test
    public void startShowsLoginWhenSignedOutAndMainWhenSignedIn() {
        ChooseLoginRegistrationActivity out = Robolectric.buildActivity(ChooseLoginRegistrationActivity.class).setup().get();
        assertEquals(View.VISIBLE, out.findViewById(R.id.login).getVisibility());
        // Signed out, the login form stays visible and no activity starts on its own.
        assertNull(started(out));
        out.findViewById(R.id.registration).performClick();
        assertEquals(RegistrationActivity.class.getName(), started(out));

        // signUp leaves a signed-in user, so a second start of the same screen must go straight to
        // MainActivity and finish itself.
        signUp();
        ChooseLoginRegistrationActivity in = Robolectric.buildActivity(ChooseLoginRegistrationActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(in));
        assertTrue(in.isFinishing());
    }

    /** Log in. */
    @Test
    public void logInWithEmailAndPassword() {
        // A random address gives every run a fresh account, so the create call cannot clash with
        // an earlier run.
        String email = UUID.randomUUID() + "@youmus.test";
        auth().createUserWithEmailAndPassword(email, "secret1");
        // The account is created and then signed out, so the test starts from the login screen
        // with known credentials.
        auth().signOut();
        idle();
        ChooseLoginRegistrationActivity activity = Robolectric.buildActivity(ChooseLoginRegistrationActivity.class).setup().get();
        type(activity, R.id.email, email);
        // The password field is still empty here, so the click must stop at the fill-in check
        // without contacting auth.
        activity.findViewById(R.id.login).performClick();
        assertEquals("Log in error: fill in all the fields!", toast());
        type(activity, R.id.password, "wrong1");
        activity.findViewById(R.id.login).performClick();
        idle();
        // A wrong password must give a different "Log in error:" toast than the fill-in one, leave
        // nobody signed in and start nothing; the toast text is the assertion message, so a
        // failure shows it.
        assertTrue(toast(), toast().startsWith("Log in error:") && !toast().contains("fill in"));
        assertNull(auth().getCurrentUser());
        assertNull(started(activity));

        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.login).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(auth().getCurrentUser() != null);
    }

    /** Registration step 1. */
    @Test
    public void registrationStepOneHandsTheFieldsToTheEmailStep() {
        RegistrationActivity activity = registration("Ann", R.id.radioMusician, true);
        // The 0-based month 4 from the picker shows as 5, written day first, then month, then
        // year.
        assertEquals("20/5/1995", ((EditText) activity.findViewById(R.id.dateOfBirth)).getText().toString());
        activity.findViewById(R.id.register).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationActivityEmail.class.getName(), next.getComponent().getClassName());
        Bundle extras = next.getExtras();
        // The extras carry the type as the radio button's text, and Month is 5, the 1-based value,
        // not the picker's 4.
        assertEquals("Musician", extras.getString("userType"));
        assertEquals("Ann", extras.getString("name"));
        assertEquals(1995, extras.getInt("Year"));
        assertEquals(5, extras.getInt("Month"));
        assertEquals(20, extras.getInt("Day"));
    }

    /** Rule: a missing name, type or date stops every sign-up button with signup_fields. */
    @Test
    public void registrationStepOneRejectsMissingInputs() {
        // Each case leaves out exactly one input: an empty name, no checked type, or no date.
        RegistrationActivity[] cases = {
                registration("", R.id.radioMusician, true),
                registration("Ann", 0, true),
                registration("Ann", R.id.radioListener, false)};
        for (RegistrationActivity activity : cases) {
            for (int button : new int[]{R.id.register, R.id.register_google, R.id.register_facebook}) {
                // The toast shadow is reset for every button, so each assertion sees the toast of
                // that click and not an earlier one.
                ShadowToast.reset();
                activity.findViewById(button).performClick();
                assertEquals(activity.getString(R.string.signup_fields), toast());
                assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarGoogle).getVisibility());
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertNull(shadowOf(activity).getNextStartedActivityForResult());
            }
        }
    }

    /**
     * A pick reaches the screen through the dialog's callback (1-based month kept);
     * the picker onCreateDialog then builds must open on that month (0-based), not the next one.
     */
    @Test
    public void datePickerOpensOnTheChosenMonth() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The callback is called directly with the picker's 0-based month 4, without any dialog,
        // as a pick would call it.
        activity.myCallBack.onDateSet(null, 1995, 4, 20);
        activity.findViewById(R.id.dateOfBirth).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker the click builds must open on month 4, so the 1-based value the screen keeps
        // has to be turned back to 0-based when the dialog is built.
        assertEquals(4, dialog.getDatePicker().getMonth());
        assertEquals(20, dialog.getDatePicker().getDayOfMonth());
    }

    /** E-mail sign-up. */
    @Test
    public void emailSignUpWritesTheRecordAndOpensMain() {
        // The intent carries the same extras step 1 would hand on, including the 1-based Month 5.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivityEmail.class)
                .putExtra("userType", "Listener").putExtra("name", "Ann")
                .putExtra("Year", 1995).putExtra("Month", 5).putExtra("Day", 20);
        RegistrationActivityEmail activity = Robolectric.buildActivity(RegistrationActivityEmail.class, intent).setup().get();
        String email = UUID.randomUUID() + "@youmus.test";
        type(activity, R.id.email, email);
        activity.findViewById(R.id.register).performClick();
        // Only the e-mail is typed, so the click must stop at the fill-in check.
        assertEquals("Sign up error: fill in all the fields!", toast());
        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.register).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String uid = auth().getCurrentUser().getUid();
        assertEquals("Ann", value("Users/Listener/" + uid + "/name"));
        assertEquals("Listener", value("Users/Listener/" + uid + "/userType"));
        // The database returns whole numbers as a Number, so longValue is compared; the stored
        // month is the 1-based 5.
        assertEquals(5L, ((Number) value("Users/Listener/" + uid + "/dateOfBirth/month")).longValue());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity receives the user type, so it knows which branch of Users to read.
        assertEquals("Listener", main.getStringExtra("userType"));

        auth().signOut();
        // The same intent and e-mail again: the account already exists, so sign-up must fail with
        // no user signed in and nothing started.
        RegistrationActivityEmail again = Robolectric.buildActivity(RegistrationActivityEmail.class, intent).setup().get();
        type(again, R.id.email, email);
        type(again, R.id.password, "secret1");
        again.findViewById(R.id.register).performClick();
        idle();
        assertTrue(toast(), toast().startsWith("Sign up error:"));
        assertNull(auth().getCurrentUser());
        assertNull(started(again));
    }

    /** Google sign-up. */
    @Test
    public void googleSignUp() {
        // A random ID token makes this answer a new Google account for this run.
        Intent ok = new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, UUID.randomUUID().toString());
        RegistrationActivity activity = social(R.id.register_google, Activity.RESULT_OK, ok);
        String uid = auth().getCurrentUser().getUid();
        assertEquals("Ann", value("Users/Listener/" + uid + "/name"));
        assertEquals(20L, ((Number) value("Users/Listener/" + uid + "/dateOfBirth/day")).longValue());
        assertEquals(MainActivity.class.getName(), started(activity));

        // The same answer a second time hits an account that already exists: the acc_is_created
        // toast, no user signed in and no MainActivity.
        activity = social(R.id.register_google, Activity.RESULT_OK, ok);
        assertEquals(activity.getString(R.string.acc_is_created), toast());
        assertNull(auth().getCurrentUser());
        assertNull(started(activity));

        // A cancelled page with no data must give the google_failed_up toast and hide the progress
        // bar again.
        activity = social(R.id.register_google, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.google_failed_up), toast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarGoogle).getVisibility());
        assertNull(auth().getCurrentUser());
    }

    /** Facebook sign-up (a cancelled Facebook page only hides the progress bar: the code shows no toast there). */
    @Test
    public void facebookSignUp() {
        Intent ok = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
        RegistrationActivity activity = social(R.id.register_facebook, Activity.RESULT_OK, ok);
        String uid = auth().getCurrentUser().getUid();
        assertEquals("Listener", value("Users/Listener/" + uid + "/userType"));
        assertEquals(MainActivity.class.getName(), started(activity));

        activity = social(R.id.register_facebook, Activity.RESULT_OK, ok);
        assertEquals(activity.getString(R.string.acc_is_created), toast());
        assertNull(auth().getCurrentUser());

        // The reset makes the zero count below prove that the cancelled Facebook page shows no
        // toast at all.
        ShadowToast.reset();
        activity = social(R.id.register_facebook, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarGoogle).getVisibility());
        assertNull(auth().getCurrentUser());
        assertNull(started(activity));
    }

    /** Log out. */
    @Test
    public void logOutFromSettings() {
        // The signed-up user gets a Musician record, so SettingsActivity has a user to show and a
        // recentToken to change.
        String uid = signUp();
        user("Musician", uid, "Ann");
        SettingsActivity activity = launch(SettingsActivity.class, "Musician");
        ArrayList<View> found = new ArrayList<>();
        // The log-out control is found by its visible text, so the test does not depend on its
        // view id.
        activity.getWindow().getDecorView().findViewsWithText(found, "Log out", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        assertNull(auth().getCurrentUser());
        assertEquals(ChooseLoginRegistrationActivity.class.getName(), started(activity));
        // Logging out writes "loggedout" as the stored recentToken, besides signing the user out.
        assertEquals("loggedout", value("Users/Musician/" + uid + "/recentToken"));
    }

    /**
     * Signed-out starts of Main, Likes, Messages, Ratings and Settings. ProfileActivity and UserChatActivity
     * are left out: they have no signed-out check at all (they throw at getUid()).
     */
    @Test
    public void everyScreenSendsSignedOutUserToLogin() {
        // Each screen starts with no user signed in and must send the user to the login screen
        // with a toast and finish itself.
        Class<?>[] screens = {MainActivity.class, SettingsActivity.class, LikesActivity.class,
                MessagesActivity.class, RatingsActivity.class};
        for (Class<?> screen : screens) {
            ShadowToast.reset();
            // userType is passed as Musician so a screen that reads it before its sign-in check
            // gets a value.
            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("userType", "Musician");
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            idle();
            // The screen's class name is the assertion message, so a failure names the screen that
            // did not redirect.
            assertEquals(screen.getName(), ChooseLoginRegistrationActivity.class.getName(), started(activity));
            assertEquals(screen.getName(), "You are not logged in!", toast());
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }
}
