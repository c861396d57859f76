package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.os.Bundle;

import net.talrolor.panic.button.R;

/**
 * The about screen: what the app is and does. The text is in string resources.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
