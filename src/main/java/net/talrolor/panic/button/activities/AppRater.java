/*
 * Shows a rate dialog at most once at a time per context. The static showingFor holds a weak
 * reference to the context whose dialog is up, and the dismiss listener clears it. "Rate now"
 * opens the store page for this package, or shows a toast when no app handles the market link.
 */
package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.talrolor.panic.button.R;

/**
 * Rate-the-app dialog: "Rate now" opens the app's store page; "Later" and "No thanks" close it.
 * A screen that is already showing it does not get a second one.
 */
public class AppRater {

    /**
     * Weak, so a remembered screen can still be garbage collected. A cleared reference returns
     * null, which never matches a real context.
     */
    private static WeakReference<Context> showingFor = new WeakReference<>(null);

    public void showRateDialog(final Context context) {
        // An identity comparison. Another screen, or the same screen after its dialog has closed,
        // gets a new dialog.
        if (showingFor.get() == context)
            return;
        final WeakReference<Context> shownFor = new WeakReference<>(context);
        String appName = context.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate " + appName);
        builder.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!");
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No app store found", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setNeutralButton("Later", close);
        builder.setNegativeButton("No thanks", close);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shownFor.clear();
            }
        });
        builder.create().show();
        // Set only after show returns, so if building or showing throws, no context is marked as
        // showing.
        showingFor = shownFor;
    }
}
