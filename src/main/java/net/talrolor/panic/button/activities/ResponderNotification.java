/*
 * Shows one user's name, phone number, picture and map location, all read from default shared
 * preferences under "name", "contact", "imageUrl", "lat" and "lon". onCreate requests the map
 * asynchronously, and onMapReady configures its controls, then fills the views and places the
 * marker. A later intent refreshes the values only once the map exists, because placing the marker
 * needs googleMap. The public callUser handler dials the shown number directly.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.utility.BitmapTransform;

public class ResponderNotification extends AppCompatActivity implements OnMapReadyCallback {

    private String TAG = "AdminNotification";
    private TextView userNameTV, userContactTV;

    private ImageView imageView;
    protected double latitude,longitude;
    private String userImageUrl, userName, userContact;
    private Marker userLocMarker;
    protected boolean gps_enabled,network_enabled;
    private UiSettings mapUiSettings;
    private GoogleMap googleMap;
    private SupportMapFragment fragment;
    private Context context;
    boolean check = false;

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent itself is not read; the values come from preferences each time.
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: ");
        // Before the map is ready, onMapReady shows the values.
        if (googleMap != null) setUpValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.responder_notification_activity);
        context = this;
        Log.e(TAG, "onCreate: " );
        initView();
    }

    private void initView() {
        userNameTV = (TextView) findViewById(R.id.user_name);
        userContactTV = (TextView) findViewById(R.id.user_contact);
        imageView = (ImageView) findViewById(R.id.user_image);
        SupportMapFragment fragment =   (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);
    }

    /**
     * Re-reads every value on each call, so a repeated call shows the latest stored data. A
     * missing lat or lon defaults to 0.0, which puts the marker at 0,0; a stored value that is not
     * a number makes parseDouble throw.
     */
    private void setUpValue() {
        userName = PreferenceManager.getDefaultSharedPreferences(context).getString("name", "not available");
        latitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(context).getString("lat", "0.0"));
        longitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(context).getString("lon", "0.0"));
        userContact = PreferenceManager.getDefaultSharedPreferences(context).getString("contact", "");
        userImageUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("imageUrl", "");
        Log.e(TAG, "onCreate: "+latitude+":"+longitude+":"+userContact+":"+userImageUrl );
        userNameTV.setText(userName);
        userContactTV.setText(userContact);
        loadImage();
        addUserLocationMarker();
    }

    /**
     * A non-empty URL is loaded and passed through BitmapTransform(300, 300), with the bundled
     * responder_button image shown while loading and on failure. With no URL the same drawable is
     * loaded directly, fitted and centered inside the view.
     */
    private void loadImage() {


        if (userImageUrl != null && !userImageUrl.equals("")) {
            Picasso.with(this)
                    .load(userImageUrl)
                    .transform(new BitmapTransform(300, 300))
                    .error(R.drawable.responder_button)
                    .placeholder(R.drawable.responder_button)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "Picasso Success Loading Thumbnail - " + userImageUrl);
                        }

                        @Override
                        public void onError() {
                            Log.i(TAG, "Picasso error Loading Thumbnail - ");
                        }
                    });
        } else {
            Picasso.with(this)
                    .load(R.drawable.responder_button)
                    .fit()
                    .error(R.drawable.responder_button)
                    .placeholder(R.drawable.responder_button)
                    .centerInside()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "Picasso Success Loading Thumbnail - " + userImageUrl);
                        }

                        @Override
                        public void onError() {
                            Log.i(TAG, "Picasso error Loading Thumbnail - ");
                        }
                    });
        }


    }

    /**
     * Removes the previous marker first so repeated refreshes leave a single marker, then moves
     * the camera to the point at zoom level 16.
     */
    private void addUserLocationMarker() {
        LatLng latlng = new LatLng(latitude, longitude);
        if (userLocMarker != null) {
            userLocMarker.remove();
        }
        userLocMarker = googleMap.addMarker(new MarkerOptions().position(latlng));
        userLocMarker.setTitle("Current location");
        userLocMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_device_gps_fixed));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
    }

    /**
     * ACTION_CALL places the call without a dialer step. Without CALL_PHONE permission the method
     * returns without any message.
     */
    public void callUser(View view) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + userContact));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            // check if map is created successfully or not
            mapUiSettings = this.googleMap.getUiSettings();
            mapUiSettings.setZoomControlsEnabled(true);
            mapUiSettings.setCompassEnabled(true);
            mapUiSettings.setMyLocationButtonEnabled(true);
            mapUiSettings.setAllGesturesEnabled(true);
            mapUiSettings.setRotateGesturesEnabled(true);
            mapUiSettings.setScrollGesturesEnabled(true);
            mapUiSettings.setZoomGesturesEnabled(true);
            // setMyLocationEnabled needs a location permission at runtime, hence the check. The
            // my-location layer stays off either way, and the user's point is shown by the marker
            // instead.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(false);
            }
        }
        // Values are filled only after the map exists, since addUserLocationMarker draws on
        // googleMap.
        setUpValue();
    }
}
