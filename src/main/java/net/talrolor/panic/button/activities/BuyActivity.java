package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.utility.InAppPurchase;

/**
 * The purchase screen. Buy runs the store purchase through InAppPurchase, which records the
 * answer in pref "isPurchased" (and sends the payment details when paid); the screen shows it.
 */
public class BuyActivity extends Activity {

    private TextView statusTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        statusTxt = (TextView) findViewById(R.id.tv_buy_status);
        findViewById(R.id.btn_buy_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new InAppPurchase(BuyActivity.this).processInAppPurchase();
                showStatus();
            }
        });
        showStatus();
    }

    private void showStatus() {
        boolean isPurchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPurchased", false);
        statusTxt.setText(isPurchased ? R.string.buy_paid : R.string.buy_unpaid);
    }
}
