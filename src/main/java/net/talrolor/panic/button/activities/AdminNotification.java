/*
 * Displays the text from the intent's "message" extra in a single view. A missing extra gives
 * null, which the TextView shows as empty.
 */
package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.talrolor.panic.button.R;

/**
 * Shows the "message" extra of an admin or "Follow-me" push.
 */
public class AdminNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification);
        ((TextView) findViewById(R.id.tv_admin_message)).setText(getIntent().getStringExtra("message"));
    }
}
