/*
 * Shows every phone number from the contacts provider, sorted by display name, and returns the one
 * tapped. Reading starts at once if READ_CONTACTS is granted, otherwise after the permission
 * request succeeds. A refusal finishes the screen without setting a result, so the caller sees
 * RESULT_CANCELED.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.talrolor.panic.button.R;

/**
 * Picks a phone number from the phone book for Registration. Finishes with RESULT_OK and the
 * String extra "number".
 */
public class ContactList extends Activity {

    private static final int RC_READ_CONTACTS = 1;
    /**
     * Parallel to the displayed rows. Row i and numbers.get(i) come from the same cursor row, so a
     * tap position indexes this list directly.
     */
    private final List<String> numbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, RC_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which occurs when the request is interrupted, is treated as a
        // refusal.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        } else {
            finish();
        }
    }

    private void showContacts() {
        List<String> rows = new ArrayList<>();
        // There is one row per phone number, so a contact with two numbers appears twice. Columns
        // come back in projection order: 0 is the name and 1 is the number.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each row shows the name on the first line and the number on the second.
                rows.add(cursor.getString(0) + "\n" + cursor.getString(1));
                numbers.add(cursor.getString(1));
            }
            cursor.close();
        }
        ListView listView = (ListView) findViewById(R.id.lv_contacts);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("number", numbers.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
