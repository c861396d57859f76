package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.os.Bundle;

import net.talrolor.panic.button.R;

/**
 * How to use the app as a responder. The text is in string resources.
 */
public class HowToUseResponder extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use_responder);
    }
}
