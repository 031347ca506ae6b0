/*
 * Keeps the rating prompt's state in the private "apprater" preferences file: app_launched raises
 * the launch count, stamps the first launch once, and opens showRateDialog when both limits are
 * met, while two of the dialog's buttons set the dontshowagain flag that makes app_launched return
 * at once on later calls.
 */
package com.valrenia.youmus.Additional;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches in the "apprater" preferences and, after LAUNCHES_UNTIL_PROMPT launches and
 * DAYS_UNTIL_PROMPT days since the first one, asks the user to rate the app.
 */
public class AppRater {

    /**
     * Compared in milliseconds: 3 * 24 * 60 * 60 * 1000 gives 259,200,000 ms after the first
     * launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * The seventh call is the first that can prompt, and only if three days have passed since the
     * first recorded call.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        // Zero means no first launch is stored yet, so the first call stamps the current time and
        // later calls keep that value.
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        // The new count is stored before the dialog can show, so a launch that prompts is counted
        // too.
        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle("Rate YouMus")
                .setMessage("If you enjoy using YouMus, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate YouMus", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        // Opening the store page also ends the prompts for good.
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
