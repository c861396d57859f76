/*
 * Collects the responder's registration form and sends it, with an optional photo, to the server.
 * A click on register checks the connection first, then validate, then registerResponder, which
 * reads the push token, current GPS location and device id at that moment. onActivityResult is the
 * only place that sets image, so image stays null unless a photo copy succeeded. md5Password is
 * static so other screens can hash a password the same way.
 */
package net.talrolor.panic.button.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.async.ResponderUpdateAsync;
import net.talrolor.panic.button.utility.Constants;

/**
 * The responder's registration form. The details, an optional photo and the device's token,
 * location and imei are sent through ResponderUpdateAsync to the responder registration URL with
 * is_available "0": on status 200 that task opens PressButton and closes this screen.
 */
public class ResponderRegistrationActivity extends AppCompatActivity {
    private static final String TAG = ResponderRegistrationActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to recognise the photo picker's answer.
     */
    private static final int PICK_IMAGE = 1;
    private EditText etFirstName, etLastName, etContact, etEmail, etPassword;
    private ImageView imgResponder;
    private Button btnRegister;
    private SharedPreferences preferences;
    /**
     * Absolute path of the cached copy of the picked photo; null until a pick succeeds.
     */
    private String image;

    /**
     * Hex MD5 of the password, in lower case: what the login and the registration send as
     * "password".
     */
    public static String md5Password(String password) {
        // Hashes the UTF-8 bytes and writes each byte as two hex digits. The mask makes a byte
        // unsigned first, e.g. -1 becomes 255 and prints as "ff". A successful result is always 32
        // characters; any exception is printed and an empty string is returned.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.responder_registration_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        etFirstName = (EditText) findViewById(R.id.responder_first_name);
        etLastName = (EditText) findViewById(R.id.responder_last_name);
        etContact = (EditText) findViewById(R.id.responder_contact);
        etEmail = (EditText) findViewById(R.id.responder_email);
        etPassword = (EditText) findViewById(R.id.responder_reg_password);
        imgResponder = (ImageView) findViewById(R.id.responder_image);
        btnRegister = (Button) findViewById(R.id.responder_register_btn);

        // Opens any app that can return an image; the answer arrives in onActivityResult under
        // PICK_IMAGE.
        imgResponder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so an offline click shows only the
                // toast and marks no fields.
                if (!new Connectivity(ResponderRegistrationActivity.this).isAvailable()) {
                    Toast.makeText(ResponderRegistrationActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else if (validate()) {
                    registerResponder();
                }
            }
        });
    }

    /**
     * Checks fields in form order and stops at the first empty one, so only one error shows at a
     * time. Text is trimmed first, so spaces alone count as empty. Only emptiness is checked.
     */
    private boolean validate() {
        if (etFirstName.getText().toString().trim().length() == 0) {
            etFirstName.setError("First name is required!");
            return false;
        }
        if (etLastName.getText().toString().trim().length() == 0) {
            etLastName.setError("Last name is required!");
            return false;
        }
        if (etContact.getText().toString().trim().length() == 0) {
            etContact.setError("Contact is required!");
            return false;
        }
        if (etEmail.getText().toString().trim().length() == 0) {
            etEmail.setError("Email is required!");
            return false;
        }
        if (etPassword.getText().toString().trim().length() == 0) {
            etPassword.setError("Password is required!");
            return false;
        }
        return true;
    }

    private void registerResponder() {
        // Same token fallback as the responder home: saved "regId" first, else Firebase's token,
        // which may be null.
        String token = preferences.getString("regId", "");
        if (token == null || token.equalsIgnoreCase("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        String latitude = null, longitude = null;
        // When no location is available, both coordinates are sent as null.
        Location location = new GPSLocationService(this).getLocation();
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        // Company falls back to "not available" when none was chosen. Password and email are
        // trimmed but the names and contact are not, e.g. " abc " is hashed as "abc". Availability
        // "0" marks a new, not yet active responder.
        new ResponderUpdateAsync(this, Constants.RESPONDER_REGISTRATION_URL,
                preferences.getString("company_name", "not available"),
                etContact.getText().toString(),
                md5Password(etPassword.getText().toString().trim()),
                etFirstName.getText().toString(), etLastName.getText().toString(), image, token,
                latitude, longitude, etEmail.getText().toString().trim(), getIMEI(), "0", null, null).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the current photo untouched.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked content is copied to a file, because the task sends a file path.
            Uri uri = data.getData();
            // A fixed name in the cache directory, so each new pick overwrites the previous copy.
            File file = new File(getCacheDir(), "responder_image.jpg");
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                // The path is set only after the whole copy is written; if anything throws, image
                // keeps its previous value and the preview does not change.
                image = file.getAbsolutePath();
                // The preview is shown from the picked content itself, not from the copy.
                imgResponder.setImageURI(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same device id rule as the responder home: empty without the permission, else the telephony
     * id or ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.e(TAG, "getIMEI: AFTER " + deviceId);
        return deviceId;
    }
}
