package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.talrolor.panic.button.R;

/**
 * Rate-the-app dialog. After "Rate now" or "No thanks" it is not shown again; "Later" asks again
 * next time. A screen that is already showing it does not get a second one.
 */
public class AppRater {

    private static final String PREF_DONT_SHOW_AGAIN = "apprater_dont_show_again";
    private static WeakReference<Context> showingFor = new WeakReference<>(null);

    public void showRateDialog(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (showingFor.get() == context || preferences.getBoolean(PREF_DONT_SHOW_AGAIN, false))
            return;
        final WeakReference<Context> shownFor = new WeakReference<>(context);
        String appName = context.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate " + appName);
        builder.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!");
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No app store found", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shownFor.clear();
            }
        });
        builder.create().show();
        showingFor = shownFor;
    }
}
