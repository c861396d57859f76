/*
 * Runs the screen shown while a callout is open: it keeps posting the device position and polling
 * the callout's status, shows the assigned responder on a map, and sends one round of texts to the
 * saved contacts. onCreate starts two self-reposting runnables on mHandler, one every 15 s that
 * fetches callout info and re-sends the panic activation, and one every 30 s that posts the
 * location. Both act only when isLocationAvailable has just refreshed the shared latitude and
 * longitude strings that every request body reads. Each info response rewrites the responder
 * fields, which updateResponderDetails renders and showMap redraws as markers plus a route fetched
 * through DownloadTask and ParserTask. Pressing back dismisses the callout, sends the
 * deactivation, clears the stored callout state and stops both polls, and onDestroy removes
 * anything still queued on the handler.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.aura_modal.callout_info.CalloutInfo;
import net.talrolor.panic.button.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.button.services.BackgroundService;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.DirectionsJSONParser;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;

/**
 * Implements OnMapReadyCallback to receive the map, View.OnClickListener for the zoom, location,
 * refresh and back buttons, and LocationListener for the updates that locationTrack registers.
 */
public class AuraMapActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, LocationListener {

    public Context context;
    public BackgroundService gpsService;
    /**
     * Delay in milliseconds between location posts: auraUpdateLocationRunnable reposts itself
     * after 30000 ms, which is twice a minute.
     */
    private static final long UPDATE_INTERWAL = 30000;
    /**
     * Delay in milliseconds between callout-info polls. auraCalloutInfoRunnable also re-sends the
     * panic activation on each 15000 ms tick, so four of each go out per minute while a fix is
     * available.
     */
    private static final long UPDATE_INTERWAL_INFO = 15000;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread. It carries the blink, location, info and rate-dialog posts, which onDestroy removes
     * together.
     */
    private Handler mHandler;
    /**
     * Toggles tvTitle between visible and invisible and reposts itself after 1000 ms. Once
     * updateResponderDetails starts it, it keeps running until onDestroy removes it.
     */
    private Runnable blinkRunnable;
    private Runnable auraUpdateLocationRunnable;
    private Runnable auraCalloutInfoRunnable;
    /**
     * Set once in onCreate by getIMEI and stays null if READ_PHONE_STATE was not granted. It is
     * put under "imei" in the encrypted bodies of getPPPUrl and both panic requests.
     */
    private String imei_no = null;
    /**
     * Request code handed to requestPermissions by checkPermissionStatus.
     */
    private static final int MULTIPLE_PERMISSIONS_ID = 2;
    String TAG = "MapActivity";
    /**
     * check_location is true while the my-location button has tracking on; onLocationChanged moves
     * the camera only in that state.
     */
    boolean isRefresh = false, check_location = false;
    SharedPreferences preferences = null;
    GoogleMap map;
    /**
     * Decimal strings of the last fix accepted by isLocationAvailable. They are null until the
     * first such fix, and are read by every request body and by the SMS map link.
     */
    protected String latitude, longitude;
    private double altitude;
    private float accuracy;
    private String provider;
    View marker;
    ProgressBar progressBar, auraProgressBar;
    Marker mMarker = null;
    LocationManager locationManager = null;
    /**
     * Starts true. The first locationTrack call uses it to reset the icon and unregister any
     * earlier listener, then clears it, and the refresh button sets it back to true.
     */
    boolean map_try_check = true;
    ImageView zoom_in, zoom_out, my_location, back, imageRefresh;
    private UiSettings mapUiSettings;
    private Marker userLocMarker, userHomeMarker;
    private ArrayList markerPoints = new ArrayList();
    /**
     * Responder state filled piecewise by getAuraCalloutsInfo and read by updateResponderDetails,
     * showMap and the call button. An empty string means not yet reported, and a value survives
     * later responses that omit it. header is the Authorization value and calloutId the path
     * segment of every callout request.
     */
    private String header = "", calloutId = "", responderCompany = "", responderDuration = "",
            responderVehicleDeatils = "", vehicleRegistrationPlate = "", responderFullName = "",
            responderNumber = "", responderLat = "", responderLng = "", responderMsg = "";
    private CardView cvCancel;
    private TextView tvResponderCompany, tvDuration, tvVehicledetails, tvRegistrationPlate, tvResponderName, tvResponderMsg,
            tvTitle, tvCall;
    private RelativeLayout rlResponderDetailLayout;
    private ImageView imgTime, imgVehicle, imgCall, imgResponder;
    /**
     * Fallback position from the intent extras, 0 when an extra is missing. showMap and the SMS
     * link use it when no live fix has been accepted.
     */
    private double latHome, longHome;
    private GPSLocationService gpsLocationService;
    private DisplayImageOptions options;
    private String urlPPP;
    private ArrayList<String> contacts;
    /**
     * blinkingEnable flips to true on the first blinkRunnable run and nothing here resets it,
     * which keeps the arrival branch from starting a second blink chain. isBackground is set by
     * onStop and decides in onBackPressed whether to open PressButton.
     */
    private boolean blinkingEnable = false, isBackground;

    SimpleDateFormat formatter_date, formatter_time;

    /**
     * Order matters here. The layout must be set before initializeUi binds views, the extras must
     * be read before the runnables use calloutId and header, and imei_no must be known before
     * getPPPUrl builds its body. The two polling runnables are run directly at the end, so their
     * first pass happens synchronously inside onCreate, before the map is ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "oncreate");
        setContentView(R.layout.aura_map_activity);

        gpsLocationService = new GPSLocationService(this);
        // The fix returned here is discarded; isLocationAvailable asks the service again each time
        // it runs.
        gpsLocationService.getLocation();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The extra key is used exactly as spelled. Its value becomes the Authorization header of
        // the three callout requests and is null if the extra is absent.
        header = getIntent().getStringExtra("intenetAccessToken");
        calloutId = getIntent().getStringExtra("intentCalloutId");
        // Both doubles default to 0, so an opener that passes no coordinates makes the fallback
        // position 0,0.
        latHome = getIntent().getDoubleExtra("LAST_LATITUDE",0);
        longHome = getIntent().getDoubleExtra("LAST_LONGITUDE",0);

        // Persisted so the open callout id can be read back from preferences; onBackPressed resets
        // it to an empty string.
        preferences.edit().putString("intentCalloutId", calloutId).apply();

        formatter_date = new SimpleDateFormat("dd-mm-yyyy");
        formatter_time = new SimpleDateFormat("HH:mm");

        mHandler = new Handler();
        // blinkingEnable is set inside the runnable rather than at the call site, so any path that
        // starts the chain also blocks a second start in updateResponderDetails.
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                blinkingEnable = true;
                if (tvTitle.getVisibility() == View.VISIBLE) {
                    tvTitle.setVisibility(View.INVISIBLE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                }
                mHandler.postDelayed(blinkRunnable, 1000);
            }
        };

        // Binds every view the runnables and listeners touch. blinkRunnable and
        // updateResponderDetails dereference tvTitle and the detail views, so this must precede
        // the first auraCalloutInfoRunnable run below.
        initializeUi();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady. Until then map is null, and a showMap call
        // from an info response returns without drawing because of its null check.
        mapFragment.getMapAsync(this);

        // Read before getPPPUrl because that request's body carries imei_no.
        imei_no = getIMEI();
        // Once per opening: its reply texts all contacts.
        getPPPUrl();

        //region initilize clickListener
        zoom_in.setOnClickListener(this);
        zoom_out.setOnClickListener(this);
        back.setOnClickListener(this);
        my_location.setOnClickListener(this);
        imageRefresh.setOnClickListener(this);
        //endregion

        cvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Places a call to the supplier contact number from the last info response, and does
        // nothing while that number is empty. checkPermissionStatus asks for missing permissions
        // and returns false, so on a fresh install the first tap may only show the prompt and a
        // second tap is needed to dial.
        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responderNumber != null && !responderNumber.equalsIgnoreCase("")) {
                    // Below API 26 the call starts through startActivityForResult with request
                    // code 1. The nested check repeats the CALL_PHONE test and returns without
                    // dialing if it is not granted.
                    if (checkPermissionStatus() && Build.VERSION.SDK_INT < 26) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + responderNumber));
                        if(Build.VERSION.SDK_INT>23){
                            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }}
                        startActivityForResult(intent, 1);

                    }

                    // API 26 Mobile need to run this code..
                    if (checkPermissionStatus() && Build.VERSION.SDK_INT >= 26) {


                        // API 26 and above dial with a plain startActivity, and the permission
                        // test again returns early when CALL_PHONE is missing.
                        Intent intent1 = new Intent(Intent.ACTION_CALL);
                        intent1.setData(Uri.parse("tel:" + responderNumber));

                        if (ActivityCompat.checkSelfPermission(AuraMapActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        startActivity(intent1);

                    }
                }
            }
        });

        // Replaces the instance created at the top of onCreate; isLocationAvailable reads this
        // second one.
        gpsLocationService = new GPSLocationService(this);

        // Each pass posts the current fix when isLocationAvailable accepts one, then reposts after
        // UPDATE_INTERWAL. If Play services report a problem, isGooglePlayServicesAvailable shows
        // its error dialog and the chain is not reposted, so location posting stops for the rest
        // of the screen's life.
        auraUpdateLocationRunnable = new Runnable() {
            @Override
            public void run() {
                if (isGooglePlayServicesAvailable()) {
                    if (isLocationAvailable()) {
                        updateAuraCalloutLocation(calloutId);
                    }
                    mHandler.postDelayed(auraUpdateLocationRunnable, UPDATE_INTERWAL);
                }
            }
        };

        // Given a fresh fix, each pass polls callout info and re-sends the panic activation, then
        // reposts after UPDATE_INTERWAL_INFO. Without a fix the pass sends nothing but still
        // reposts, so polling resumes once location returns. A Play services failure ends this
        // chain the same way as the location runnable.
        auraCalloutInfoRunnable = new Runnable() {
            @Override
            public void run() {
                if (isGooglePlayServicesAvailable()) {
                    if (isLocationAvailable()) {
                        getAuraCalloutsInfo(calloutId);
                        sendPanicAlertToBullhorns();
                    }
                    mHandler.postDelayed(auraCalloutInfoRunnable, UPDATE_INTERWAL_INFO);
                }
            }
        };

        // Calling run() directly does the first info poll and the first location post now instead
        // of after the delays. Info runs first, so the activation request is queued before the
        // first location post.
        auraCalloutInfoRunnable.run();
        auraUpdateLocationRunnable.run();
    }

    /**
     * Only sets the flag; onBackPressed later reads it to open PressButton instead of using the
     * default back handling.
     */
    @Override
    protected void onStop() {
        isBackground = true;
        super.onStop();
    }

    /**
     * Removes the three named chains, then removeCallbacksAndMessages(null) empties the handler
     * queue of everything else, so no queued runnable fires after the activity is gone.
     * stopService ends BackgroundService on API 26 and above.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(auraUpdateLocationRunnable);
        mHandler.removeCallbacks(auraCalloutInfoRunnable);
        mHandler.removeCallbacks(blinkRunnable);
        mHandler.removeCallbacksAndMessages(null);  // and the rate dialog's post
        // The tracking listener locationTrack registered, if it is still on.
        if (locationManager != null) locationManager.removeUpdates(this);
        stopService();
    }

    /**
     * Binds views by id. updateResponderDetails is called before rlResponderDetailLayout is looked
     * up. That works on this first call because responderCompany is still empty, so the else
     * branch runs and never touches that layout.
     */
    private void initializeUi() {
        zoom_in = (ImageView) findViewById(R.id.zoomin);
        zoom_out = (ImageView) findViewById(R.id.zoomout);
        my_location = (ImageView) findViewById(R.id.my_location);
        back = (ImageView) findViewById(R.id.back);
        imageRefresh = (ImageView) findViewById(R.id.refresh);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        auraProgressBar = (ProgressBar) findViewById(R.id.prog_bar_aura_responder);
        cvCancel = (CardView) findViewById(R.id.cv_responder_cancel);
        tvResponderCompany = (TextView) findViewById(R.id.tv_responder_company);
        tvDuration = (TextView) findViewById(R.id.tv_duration);
        tvVehicledetails = (TextView) findViewById(R.id.tv_vehicle_details);
        tvRegistrationPlate = (TextView) findViewById(R.id.tv_registration_plate);
        tvResponderName = (TextView) findViewById(R.id.tv_responder);
        tvResponderMsg = (TextView) findViewById(R.id.tv_responder_msg);
        imgCall = (ImageView) findViewById(R.id.img_call);
        imgResponder = (ImageView) findViewById(R.id.img_responder);
        imgTime = (ImageView) findViewById(R.id.img_time);
        imgVehicle = (ImageView) findViewById(R.id.img_vehicle);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        updateResponderDetails();
        rlResponderDetailLayout = (RelativeLayout) findViewById(R.id.rl_responder_details);
    }

    /**
     * Shows either the loading spinner or the responder details, then copies every responder
     * string into its TextView and sets the title. It runs from initializeUi and after each info
     * response, so it is called repeatedly with mostly the same data.
     */
    private void updateResponderDetails() {
        // While the duration, vehicle and plate strings stay non-null, each OR pair holds, so the
        // test reduces to responderCompany being non-empty. For example, a response that sets only
        // the company shows the detail layout with blank duration, vehicle and name texts.
        if (!responderCompany.equalsIgnoreCase("")
                && (responderCompany != null || !responderDuration.equalsIgnoreCase(""))
                && (responderDuration != null || !responderVehicleDeatils.equalsIgnoreCase(""))
                && (responderVehicleDeatils != null || !vehicleRegistrationPlate.equalsIgnoreCase(""))
                && (vehicleRegistrationPlate != null || !responderFullName.equalsIgnoreCase(""))
                && responderFullName != null) {
            auraProgressBar.setVisibility(View.GONE);
            rlResponderDetailLayout.setVisibility(View.VISIBLE);
            imgVehicle.setVisibility(View.VISIBLE);
            imgTime.setVisibility(View.VISIBLE);
            imgResponder.setVisibility(View.VISIBLE);
            imgCall.setVisibility(View.VISIBLE);
        } else {
            auraProgressBar.setVisibility(View.VISIBLE);
            imgVehicle.setVisibility(View.GONE);
            imgTime.setVisibility(View.GONE);
            imgResponder.setVisibility(View.GONE);
            imgCall.setVisibility(View.GONE);
        }

        // The texts are set on every call, whichever branch ran, so the fields show whatever the
        // last response left, blank strings included.
        tvResponderCompany.setText(responderCompany);
        tvDuration.setText(responderDuration);
        tvVehicledetails.setText(responderVehicleDeatils);
        tvRegistrationPlate.setText(vehicleRegistrationPlate);
        tvResponderName.setText(responderFullName);

        // responderMsg holds the arrival value from the info response. Any non-empty value
        // switches the title to the green arrival text, and it stays that way because later
        // responses without the field leave responderMsg unchanged.
        if (!responderMsg.equalsIgnoreCase("") && responderMsg != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText("Responder arrived !");
            tvTitle.setTextColor(getResources().getColor(R.color.green));
            // This guard keeps a second self-posting chain from starting, because
            // updateResponderDetails runs on every info response. Each extra chain would add
            // another toggle every second. The rate dialog is likewise asked for once, on
            // mHandler, so onDestroy drops it if the user leaves first.
            if (!blinkingEnable) {
                // run() toggles at once and sets blinkingEnable synchronously, so the guard
                // already sees true on the next info response.
                blinkRunnable.run();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AppRater().showRateDialog(AuraMapActivity.this);
                    }
                },2000);
            }
        } else {
            // Until an arrival value comes in, the title stays visible in black with the searching
            // text.
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText("Requesting closest response vehicle...");
            tvTitle.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void blink() {
        blinkingEnable = true;
        Handler handler = new Handler();
    }


    private void showNoResponderDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * On API 23 and above it returns true only when both READ_PHONE_STATE and CALL_PHONE are held.
     * Any missing one is requested in a single dialog under MULTIPLE_PERMISSIONS_ID, and false is
     * returned without waiting for the answer. Below 23 these permissions are granted at install,
     * so it returns true.
     */
    private boolean checkPermissionStatus() {
        if (Build.VERSION.SDK_INT >= 23) {
            int phoneStatePermission = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);
            int callStatePermission = ContextCompat.checkSelfPermission(this, CALL_PHONE);

            List<String> listPermissionNeeded = new ArrayList<>();

            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED)
                listPermissionNeeded.add(READ_PHONE_STATE);

            if (callStatePermission != PackageManager.PERMISSION_GRANTED)
                listPermissionNeeded.add(CALL_PHONE);

            if (!listPermissionNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]),
                        MULTIPLE_PERMISSIONS_ID);
                return false;
            }
            return true;
        } else return true;


    }

    /**
     * True when either the GPS or the network provider is enabled. An exception from either query
     * counts as that provider being off, so network on and GPS throwing still gives true.
     */
    private boolean isGPSEnable() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled || network_enabled;
    }

    /**
     * Returns true on SUCCESS. Otherwise it shows the Play services error dialog and returns
     * false. Both runnables stop reposting on false, so a failing device sees at most one dialog
     * per runnable.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            googleAPI.getErrorDialog(this, resultCode, 0).show();
        }
        return false;
    }

    /**
     * The checks run in this order: network connectivity (with a toast when absent), a fix from
     * gpsLocationService, an enabled provider, and a latitude other than exactly 0.0, which is
     * treated as no fix. Only a fix passing all of them updates the shared position fields and the
     * LAST_LATITUDE and LAST_LONGITUDE preferences. Every other case returns false and leaves the
     * previous values.
     */
    private boolean isLocationAvailable() {
        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (isGPSEnable()) {
                if (location != null && location.getLatitude() != 0.0) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();
                    // Stored as strings, whereas the intent read in onCreate carries the same key
                    // names as double extras.
                    preferences.edit().putString("LAST_LATITUDE", latitude).apply();
                    preferences.edit().putString("LAST_LONGITUDE", longitude).apply();
                    String message = "Latitude: " + latitude + "\n"
                            + "Longitude: " + longitude + "\n"
                            + "Altitude: " + altitude + "\n"
                            + "Accuracy: " + accuracy + "\n"
                            + "Provider: " + provider + "\n";
                    Log.d(TAG, "isLocaitonAvailable:" + message);
                    return true;
                }
            }
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Registers this activity for location updates from the best enabled provider and replays the
     * last known fix through onLocationChanged, so the marker appears at once. On the first call,
     * while map_try_check is true, it first unregisters through locationRemove, which also nulls
     * locationManager before it is fetched again below.
     */
    public void locationTrack() {
        if (isGPSEnable()) {
            if (!map_try_check) {
                my_location.setBackgroundResource(R.drawable.action_location_off);
            } else {
                my_location.setBackgroundResource(R.drawable.action_location);
                locationRemove();
                map_try_check = false;
            }
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // Fine accuracy with high power favours GPS, and the true flag limits the choice to
            // enabled providers. A null result makes getLastKnownLocation throw
            // IllegalArgumentException, which the generic catch swallows, so no updates are
            // registered.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            try {
                Location location = locationManager.getLastKnownLocation(bestProvider);
                if (location != null) {
                    onLocationChanged(location);
                }
                // A minTime of 1000 ms and a minDistance of 0 mean updates keep coming even when
                // the device is still; locationRemove or onDestroy must unregister them.
                locationManager.requestLocationUpdates(bestProvider, 1000, 0, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters this activity's location listener and nulls locationManager, so onDestroy skips
     * a second removal. On API 23 and above, when neither location permission is held, it returns
     * early and leaves locationManager set.
     */
    public void locationRemove() {
        if (isGPSEnable()) {
            if (!map_try_check) {
                my_location.setBackgroundResource(R.drawable.action_location);
            } else {
                my_location.setBackgroundResource(R.drawable.action_location);
            }
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                if (Build.VERSION.SDK_INT >= 23 &&
                        ContextCompat.checkSelfPermission(
                                this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                &&
                                ContextCompat.checkSelfPermission(
                                        this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            locationManager = null;
        }
    }

    /**
     * Replaces the previous current-location marker so only one is kept, and stores the fix in
     * preferences. It dereferences map, so showMap must have run first. The camera follows at zoom
     * 16 only while check_location is on.
     */
    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        preferences.edit().putString("LAST_LATITUDE", String.valueOf(location.getLatitude())).apply();
        preferences.edit().putString("LAST_LONGITUDE", String.valueOf(location.getLongitude())).apply();
        if (userLocMarker != null) userLocMarker.remove();
        userLocMarker = map.addMarker(new MarkerOptions().position(latLng));
        userLocMarker.setTitle("Current location");
        userLocMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_device_gps_fixed));
        if (check_location) {
            CameraUpdate target = CameraUpdateFactory.newLatLngZoom(latLng, 16);
            map.animateCamera(target);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * On API 26 and above BackgroundService is started each time the screen leaves the foreground.
     * onResume and onDestroy stop it, so from this class it runs between onPause and the next
     * onResume or onDestroy.
     */
    @Override
    protected void onPause() {
        if (Build.VERSION.SDK_INT >= 26) {
            // API 26 Mobile
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startService(new Intent(this, BackgroundService.class));
            }
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Delivered once the fragment's map is ready after getMapAsync in onCreate; every info
     * response repeats the same drawing through showMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        showMap(googleMap);
    }

    /**
     * Rebuilds the whole map from current state. It clears every marker and polyline, adds the
     * user marker at the live fix or the intent fallback, adds the responder marker when
     * coordinates are known, and requests a route between them. Because each info response calls
     * it, the camera animates back to the user whenever a response arrives, moving away from any
     * position the user scrolled to.
     */
    private void showMap(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            map.clear();
            mapUiSettings = map.getUiSettings();
            mapUiSettings.setZoomControlsEnabled(false);
            mapUiSettings.setCompassEnabled(false);
            mapUiSettings.setMyLocationButtonEnabled(false);
            mapUiSettings.setAllGesturesEnabled(true);
            mapUiSettings.setRotateGesturesEnabled(true);
            mapUiSettings.setScrollGesturesEnabled(true);
            mapUiSettings.setZoomGesturesEnabled(true);
            // The my-location layer needs either location permission; the map is drawn either way.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Passing false keeps the built-in my-location dot off; the me_icon marker below
                // marks the user instead.
                map.setMyLocationEnabled(false);
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            marker = inflater.inflate(R.layout.marker_map, null);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Marks the map screen as open in shared preferences; onBackPressed writes false.
            preferences.edit().putBoolean("isAuraMapRunning", true).apply();

            LatLng latLng;

            // isLocationAvailable refreshes latitude and longitude first, so the parse sees the
            // new values. With no fix, for example while offline, the user marker goes to latHome
            // and longHome from the intent.
            if (isLocationAvailable()) {
                latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                preferences.edit().putString("LAST_LATITUDE", latitude).apply();
                preferences.edit().putString("LAST_LONGITUDE", longitude).apply();
            } else {
                latLng = new LatLng(latHome, longHome);
            }
            if (latLng != null) {
                userHomeMarker = map.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_icon)));
                userHomeMarker.setTitle("User's location");

                CameraUpdate target = CameraUpdateFactory.newLatLngZoom(latLng, 16f);
                map.animateCamera(target);
            }
            // Responder coordinates are strings from the info response. Double.parseDouble throws
            // NumberFormatException on a non-numeric value, which the catch in
            // getAuraCalloutsInfo's listener absorbs when showMap was called from there.
            if (!responderLat.equalsIgnoreCase("") && !responderLng.equalsIgnoreCase("")
                    && responderLat != null && responderLng != null) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(responderLat), Double.parseDouble(responderLng)))
                        .title("Responer Location")
                        .snippet("company respond to user ")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            }
            // A new route request goes out on each call. Since map.clear() ran above, the previous
            // polyline is gone, and ParserTask draws the new one when the download finishes.
            if (!responderLat.equalsIgnoreCase("") && !responderLng.equalsIgnoreCase("")
                    && responderLat != null && responderLng != null) {
                String url = getDirectionsUrl(latLng, new LatLng(Double.parseDouble(responderLat), Double.parseDouble(responderLng)));
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.execute(url);
            }
        }
    }


    /**
     * Handles the map toolbar. my_location toggles tracking and needs connectivity, and the zoom
     * buttons animate map directly, so they assume onMapReady has run. refresh acts only when
     * isRefresh is true, clearing the map and rearming map_try_check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_location:
                if (new Connectivity(this).isAvailable()) {
                    if (check_location) {
                        check_location = false;
                        locationRemove();
                    } else {
                        check_location = true;
                        locationTrack();
                    }
                } else {
                    Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.zoomin:
                map.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.zoomout:
                map.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.refresh:
                if (isRefresh) {
                    isRefresh = false;
                    if (new Connectivity(this).isAvailable()) {
                        map.clear();
                        map_try_check = true;
                    } else {
                        Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the telephony device id, falling back to Settings.Secure.ANDROID_ID when that is
     * null, or returns null outright without READ_PHONE_STATE. The result identifies the device in
     * the encrypted request bodies.
     */
    @SuppressLint("HardwareIds")
    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        /*
         * Returns the unique device ID.
         * for example,the IMEI for GSM and the MEID or ESN for CDMA phones
         */
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.e(TAG, "getIMEI: AFTER " + deviceId);
        return deviceId;
    }

    /**
     * Takes no argument, so the inner stopService(Intent) call resolves to the Context method
     * rather than recursing. Both version checks test API 26, matching the start in onPause.
     */
    private void stopService() {
        if (Build.VERSION.SDK_INT >= 26) {
            // API 26 Mobile
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopService(new Intent(this, BackgroundService.class));
            }
        }
    }

    /**
     * Stops the background service while this screen is visible; onPause started it.
     */
    @Override
    protected void onResume() {
        stopService();
        super.onResume();
    }

    /**
     * Closes the callout. It queues the dismiss and deactivation requests, clears isAuraMapRunning
     * and intentCalloutId, saves the last position and removes both polling runnables. It then
     * either opens PressButton, when the activity had been stopped, or falls through to the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismissAuraCallout(calloutId);
        stopPanicAlertToBullhorns();
        preferences.edit().putBoolean("isAuraMapRunning", false).apply();
        preferences.edit().putString("intentCalloutId", "").apply();

        // If no fix was accepted yet, latitude is null, and putString with null removes the key
        // instead of storing a value.
        preferences.edit().putString("LAST_LATITUDE", latitude).apply();
        preferences.edit().putString("LAST_LONGITUDE", longitude).apply();
        // Only the two polls are removed here; blinkRunnable and the rate-dialog post stay queued
        // until onDestroy clears the handler.
        mHandler.removeCallbacks(auraUpdateLocationRunnable);
        mHandler.removeCallbacks(auraCalloutInfoRunnable);


        // When onStop has run at least once, PressButton is started and this activity finished;
        // otherwise the default back handling runs.
        if (isBackground) {
            Log.v("isBackground", String.valueOf(isBackground));
            Intent i = new Intent(this, PressButton.class);
            startActivity(i);
            finish();
        } else {
            Log.v("isBackground", String.valueOf(isBackground));
            super.onBackPressed();
        }

    }


    /**
     * POSTs an encrypted token to Constants.PPP_URL, and the reply's data.success picks the SMS
     * body. The reply is itself encrypted. If decryption fails, decodedJson stays null, the
     * JSONObject constructor throws, the outer catch logs it and no text is sent.
     */
    private void getPPPUrl() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.PPP_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                JSONObject response = null;
                String decodedJson = null;
                try {
                    decodedJson = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "GETDetails:onResponse: " + decodedJson);

                String ppp_success = "";
                Log.d("response", "----PanicButton Stop task----" + encryptedResponse);
                try {
                    response = new JSONObject(decodedJson);
                    ppp_success = response.getJSONObject("data").getString("success");
                    // When success is "1", the message carries the returned url. Any other value
                    // sends a map link to the last fix instead (the opener's coordinates without one).
                    if (ppp_success != null && ppp_success.equals("1")) {
                        try {
                            urlPPP = response.getJSONObject("data").getString("url");
                            Log.d(TAG, "onPostExecute: urlPPP=>" + urlPPP);
                            String smsBody = getString(R.string.security_message_part1) + "\n " + urlPPP;

                            sendSMSToContacts(smsBody);

                            Log.d(TAG, "sendSMS: " + smsBody);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For example, with latitude still null, latHome 1.5 and longHome 2.5, the
                        // link ends in place/1.5,2.5, with the doubles printed in Java's default
                        // form.
                        String smsBody = getString(R.string.security_message_part1) + "\n https://www.google.co.in/maps/place/"
                                + (latitude != null ? latitude + "," + longitude : latHome + "," + longHome);
                        Log.d(TAG, "sendSMS: " + smsBody);

                        sendSMSToContacts(smsBody);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a reply that carries a body is reported, by toasting its JSON "Message"
                // field. Timeouts and connection failures have no networkResponse and pass
                // silently, and a non-JSON body is only logged.
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String json = new String(networkResponse.data);
                        JSONObject obj = new JSONObject(json);
                        String message = obj.getString("Message");
                        Toast.makeText(AuraMapActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }) {
            // Volley calls this when it sends the request. The JSON goes through
            // AESBase64Wrapper.encryptAndEncode and is sent as the single form field "token". The
            // company name comes from preferences, with "not available" as the default.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject js = new JSONObject();
                try {
                    js.put("user_id", "");
                    js.put("security_company_name", preferences.getString("company_name", "not available").trim());
                    js.put("imei", imei_no);

                    Log.d(TAG, "--------" + js.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AESBase64Wrapper cryptoSession = new AESBase64Wrapper();
                String encryptedJSon = cryptoSession.encryptAndEncode(js.toString());

                params.put("token", encryptedJSon);
                Log.d(TAG, "getPPPUrl:JSON:     " + js.toString());
                Log.d(TAG, "getPPPUrl:Encypted JSON:     " + encryptedJSon);
                Log.d(TAG, "getPPPUrl:Request:   " + params.toString());

                return params;
            }
        };

        // DefaultRetryPolicy adds the timeout times the multiplier after each failed attempt, so
        // with 1.0 the timeout doubles per retry: a 5000 ms timeout would become 10000 ms and then
        // 20000 ms. Every request in this class uses the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1.0f));

        // Every request in this class is added to the queue from MyVolley.getInstance. The call
        // returns at once, and the listeners run when the reply comes.
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Collects the non-empty numbers stored under contact1 to contact5, in that order, plus one
     * fixed number when notify_us is set, and hands them to SMSSender. Duplicates are kept, so a
     * number saved twice gets two texts. With no numbers the list is empty and nothing is sent.
     */
    private void sendSMSToContacts(String smsBody) {
        String number1 = preferences.getString("contact1", "");
        String number2 = preferences.getString("contact2", "");
        String number3 = preferences.getString("contact3", "");
        String number4 = preferences.getString("contact4", "");
        String number5 = preferences.getString("contact5", "");


        contacts = new ArrayList<>();

        if (!number1.equalsIgnoreCase(""))
            contacts.add(number1);
        if (!number2.equalsIgnoreCase(""))
            contacts.add(number2);
        if (!number3.equalsIgnoreCase(""))
            contacts.add(number3);
        if (!number4.equalsIgnoreCase(""))
            contacts.add(number4);
        if (!number5.equalsIgnoreCase(""))
            contacts.add(number5);

        if (preferences.getBoolean("notify_us", false)) {
            contacts.add("0700000000");
        }

        SMSSender smsSender = new SMSSender(this, smsBody, contacts);
        smsSender.execute();
    }

    /**
     * Sends one message to each number in its list. The work happens in onPreExecute, which
     * AsyncTask runs on the UI thread before any background work. doInBackground does nothing and
     * returns null.
     */
    class SMSSender extends AsyncTask<Context, Integer, Boolean> {
        Context context;
        String message;
        List<String> contacts;

        public SMSSender(Context context, String message, List<String> contacts) {
            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Numbers are trimmed before sending. Failures inside sendSMS's try block are
                // caught there, so they do not stop the loop.
                for (int i = 0; i < contacts.size(); i++) {
                    sendSMS(contacts.get(i).trim(), message);
                    Log.e(TAG, "run: RUNNING");
                    System.out.println(contacts.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            return null;
        }
    }

    /**
     * Splits the message with divideMessage, sends all parts as one multipart SMS, then records it
     * in the sent SMS provider. Any exception while sending or recording is printed, and the
     * method returns normally.
     */
    private final void sendSMS(String address, String message) {
        ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();

        // Both PendingIntents use request code 0 and no flags, so repeated calls get matching
        // PendingIntents for the same receiver classes. The same one is attached to every part, so
        // a body split in three can make SmsSentReceiver receive three broadcasts.
        Intent sentIntent = new Intent(this, SmsSentReceiver.class);
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
        Intent deliveredIntent = new Intent(this, SmsDeliveredReceiver.class);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, deliveredIntent, 0);

        try {
            SmsManager SMSManager = SmsManager.getDefault();
            // Each index of the two lists gets the same sent and delivered intents, so their sizes
            // match MessageParts for sendMultipartTextMessage.
            ArrayList<String> MessageParts = SMSManager.divideMessage(message);
            for (int i = 0; i < MessageParts.size(); i++) {
                sentPIs.add(i, sentPI);
                deliveredPIs.add(i, deliveredPI);
            }
            SMSManager.sendMultipartTextMessage(address, null, MessageParts, sentPIs, deliveredPIs);

            // Insert sent SMS in the database
            ContentValues sentSms = new ContentValues();
            sentSms.put("address", address);
            sentSms.put("body", message);
            Log.d(TAG, "sendSMS: send thread");
            ContentResolver contentResolver = getContentResolver();
            contentResolver.insert(Uri.parse("content://sms/sent"), sentSms);
        } catch (Exception any_exception) {
            any_exception.printStackTrace();
        }
    }

    /**
     * POSTs a panic activation with the current position to Constants.PANIC_ACTIVATE_URL.
     * auraCalloutInfoRunnable calls it on every pass that has a fix, so the server receives
     * repeated activations, each with is_first_alert "1". The decrypted reply's data.success is
     * only logged.
     */
    private void sendPanicAlertToBullhorns() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.PANIC_ACTIVATE_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                JSONObject response = null;
                String decodedJson = null;
                try {
                    decodedJson = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "sendPanicAlertToBullhorns:onResponse: " + decodedJson);
                String panic_activate_success = "";
                response = null;
                try {
                    response = new JSONObject(decodedJson);
                    panic_activate_success = response.getJSONObject("data").getString("success");
                    // Both branches only log; neither success nor failure changes any state here.
                    if (panic_activate_success.equalsIgnoreCase("1")) {
                        Log.d(TAG, "onResponse: sendPanicAlertToBullhorns" + panic_activate_success);
                    } else {
                        Log.d(TAG, "onResponse: sendPanicAlertToBullhorns" + panic_activate_success);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String json = new String(networkResponse.data);
                        JSONObject obj = new JSONObject(json);
                        String message = obj.getString("Message");
                        Toast.makeText(AuraMapActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }) {
            // Built when Volley sends the request, so latitude and longitude are whatever
            // isLocationAvailable stored last. panic_log_time uses the device's default time zone
            // in yyyy-MM-dd HH:mm:ss form.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    // JSON Params to AES
                    jsonObject.put("imei", imei_no);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("security_company_name", preferences.getString("company_name", "not available").trim());
                    jsonObject.put("new", "1");
                    jsonObject.put("isPanic", "2"); //if responder panic type is 2
                    jsonObject.put("is_medical_emergency", "0");  //if responder medical flag is 0 by default
                    jsonObject.put("is_first_alert", "1");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    jsonObject.put("panic_log_time", sdf.format(new Date()).trim());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // AES ENCRYPTION
                AESBase64Wrapper cryptoSession = new AESBase64Wrapper();
                String encryptedJSon = cryptoSession.encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedJSon);
                Log.d(TAG, "sendPanicAlertToBullhorns:JSON:  " + jsonObject.toString());
                Log.d(TAG, "sendPanicAlertToBullhorns:Encypted JSON:  " + encryptedJSon);
                Log.d(TAG, "sendPanicAlertToBullhorns:Request:    " + params.toString());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1.0f));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * POSTs to Constants.PANIC_DEACTIVATE_URL from onBackPressed. The body has the same fields as
     * the activation, current position and timestamp included, so only the endpoint distinguishes
     * the two.
     */
    private void stopPanicAlertToBullhorns() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.PANIC_DEACTIVATE_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                JSONObject response = null;
                String decodedJson = null;
                try {
                    decodedJson = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "stopPanicAlertToBullhorns:onResponse: " + decodedJson);
                String panic_deactivate_success = "";
                response = null;
                try {
                    response = new JSONObject(decodedJson);
                    panic_deactivate_success = response.getJSONObject("data").getString("success");
                    if (panic_deactivate_success.equalsIgnoreCase("1")) {
                        Log.d(TAG, "onResponse: stopPanicAlertToBullhorns" + panic_deactivate_success);
                        // Clears the static flag on PressButton only after the server confirms
                        // with success "1"; a failed or unparsable reply leaves the flag set.
                        PressButton.isShakeDialogRunning = false;
                    } else {
                        Log.d(TAG, "onResponse: stopPanicAlertToBullhorns" + panic_deactivate_success);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String json = new String(networkResponse.data);
                        JSONObject obj = new JSONObject(json);
                        String message = obj.getString("Message");
                        Toast.makeText(AuraMapActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    // JSON Params to AES
                    jsonObject.put("imei", imei_no);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("security_company_name", preferences.getString("company_name", "not available").trim());
                    jsonObject.put("new", "1");
                    jsonObject.put("isPanic", "2"); //if responder panic type is 2
                    jsonObject.put("is_medical_emergency", "0");  //if responder medical flag is 0 by default
                    jsonObject.put("is_first_alert", "1");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    jsonObject.put("panic_log_time", sdf.format(new Date()).trim());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // AES ENCRYPTION
                AESBase64Wrapper cryptoSession = new AESBase64Wrapper();
                String encryptedJSon = cryptoSession.encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedJSon);
                Log.d(TAG, "stopPanicAlertToBullhorns Json:   " + jsonObject.toString());
                Log.d(TAG, "stopPanicAlertToBullhorns EncrytedToken:  " + encryptedJSon);
                Log.d(TAG, "stopPanicAlertToBullhorns Request:   " + params.toString());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1.0f));

        MyVolley.getInstance(AuraMapActivity.this).addToRequestQueue(stringRequest);

    }

    /**
     * GETs /panic-api/callouts/{calloutId} from Constants.AURA_HOST with the Authorization header
     * and maps the JSON with Gson into CalloutInfo. It copies the parts that are present into the
     * responder fields, then refreshes the panel and redraws the map. A null calloutId becomes the
     * literal path segment null.
     */
    private void getAuraCalloutsInfo(String calloutId) {

        // Called only after isLocationAvailable accepted a fix in the runnable, so latitude and
        // longitude are set when stored here.
        preferences.edit().putString("LAST_LATITUDE", latitude).apply();
        preferences.edit().putString("LAST_LONGITUDE", longitude).apply();
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, Constants.AURA_HOST + "/panic-api/callouts/" + calloutId, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse: AURA_CALLOUT_INFO:  " + response.toString());
                        CalloutInfo calloutInfo = new CalloutInfo();
                        try {
                            if (response != null) {
                                Gson gson = new Gson();
                                // Gson receives the response's string form, so the JSONObject is
                                // serialised and parsed again into the CalloutInfo model.
                                calloutInfo = gson.fromJson(String.valueOf(response), CalloutInfo.class);
                                // Only the first in-range entry's duration text is used, and an
                                // empty list keeps the earlier duration. Any exception in this
                                // block is logged by the catch below, and the panel and map are
                                // then not refreshed for that response.
                                if (calloutInfo.getCalloutResponderInRanges().size() > 0) {
                                    responderDuration = calloutInfo.getCalloutResponderInRanges().get(0).getDurationText();
                                }

                                if (calloutInfo.getCalloutincidentdetail().getResponderCompany() != null) {
                                    responderCompany = calloutInfo.getCalloutincidentdetail().getResponderCompany();
                                }
                                if (calloutInfo.getCalloutincidentdetail().getResponder() != null) {
                                    // For example, colour "Blue", make "MakeX", model "ModelY" and
                                    // callsign "R7" give "Blue MakeX ModelY (R7)". A null part
                                    // prints as "null" inside the string.
                                    responderVehicleDeatils =
                                            calloutInfo.getCalloutincidentdetail().getResponder().getVehicleColour() + " " +
                                                    calloutInfo.getCalloutincidentdetail().getResponder().getVehicleMake() + " " +
                                                    calloutInfo.getCalloutincidentdetail().getResponder().getVehicleModel() + " (" +
                                                    calloutInfo.getCalloutincidentdetail().getResponder().getCallsign() + ")";

                                    vehicleRegistrationPlate = calloutInfo.getCalloutincidentdetail().getResponder().getVehicleLicensePlate();
                                    responderFullName = calloutInfo.getCalloutincidentdetail().getResponder().getName() + " "
                                            + calloutInfo.getCalloutincidentdetail().getResponder().getSurname();
                                    // The responder position comes from the first entry of its
                                    // location list. With no entries, the previous responderLat
                                    // and responderLng remain, keeping the old marker and route.
                                    if (calloutInfo.getCalloutincidentdetail().getResponder().getResponderlocations().size() > 0) {
                                        responderLat = calloutInfo.getCalloutincidentdetail().getResponder().getResponderlocations().get(0).getLatitude();
                                        responderLng = calloutInfo.getCalloutincidentdetail().getResponder().getResponderlocations().get(0).getLongitude();

                                    }
                                }
                                if (calloutInfo.getCalloutincidentdetail().getSupplier() != null) {
                                    // The number dialed by the call button comes from the
                                    // supplier, not from the responder object.
                                    responderNumber = calloutInfo.getCalloutincidentdetail().getSupplier().getContactNumber();
                                }

                                if (calloutInfo.getCalloutincidentdetail().getResponderArrivedAt() != null) {
                                    responderMsg = calloutInfo.getCalloutincidentdetail().getResponderArrivedAt();
                                }

                            }
                            Log.d(TAG, "AURA_CALLOUT_INFO:   \n" +
                                    "Duration: " + responderDuration + "\n" +
                                    "Company: " + responderCompany + "\n" +
                                    "VehicleDetails:   " + responderVehicleDeatils + "\n" +
                                    "RegitrationPlate:  " + vehicleRegistrationPlate + "\n" +
                                    "Responder Name: " + responderFullName + "\n" +
                                    "Lat: " + responderLat + "\n" +
                                    "Long: " + responderLng + "\n" +
                                    "ResponderNumber:  " + responderNumber + "\n" +
                                    " Responder Arrived A:  " + responderMsg);
                            // Both refresh steps run after all fields are copied. showMap clears
                            // and redraws, so each response rebuilds the markers and route.
                            updateResponderDetails();
                            showMap(map);
                        } catch (Exception e) {
                            Log.d(TAG, "AURA_CATCH_EXCEPTION:   " + e.toString());
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "onErrorResponse: AURA_CALLOUT_INFO: " + error.toString());
                        Toast.makeText(AuraMapActivity.this, "" + error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Each callout request sends header as the Authorization value and declares a JSON
            // content type; a null header is passed on as is.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", header);
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1.0f));
        MyVolley.getInstance(this).addToRequestQueue(jsonRequest);
    }

    /**
     * POSTs with no body to /panic-api/callouts/{calloutId}/dismiss. It is queued from
     * onBackPressed, and its reply is only logged or toasted.
     */
    private void dismissAuraCallout(String calloutId) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, Constants.AURA_HOST + "/panic-api/callouts/" + calloutId + "/dismiss", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse: AURA_CALLOUT_DISMISS:  " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "onErrorResponse: AURA_CALLOUT_DISMISS: " + error.toString());
                        Toast.makeText(AuraMapActivity.this, "" + error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", header);
                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1.0f));
        MyVolley.getInstance(this).addToRequestQueue(jsonRequest);
    }

    /**
     * POSTs a JSON body with latitude, longitude and accuracy, all as strings, to
     * /panic-api/callouts/{calloutId}/location. For example, a fix at 1.5, 2.5 with accuracy 12.0
     * sends latitude "1.5", longitude "2.5" and accuracy "12.0", in whatever key order the map
     * gives.
     */
    private void updateAuraCalloutLocation(String calloutId) {
        Map<String, String> params = new HashMap<>();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("accuracy", String.valueOf(accuracy));
        // commit() writes synchronously on this thread, unlike the apply() calls elsewhere, which
        // finish in the background.
        preferences.edit().putString("LAST_LATITUDE", latitude).commit();
        preferences.edit().putString("LAST_LONGITUDE", longitude).commit();
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, Constants.AURA_HOST + "/panic-api/callouts/" + calloutId + "/location", new JSONObject(params), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse: AURA_CALLOUT_LOCATION:  " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "onErrorResponse: AURA_CALLOUT_LOCATION: " + error.toString());
                        Toast.makeText(AuraMapActivity.this, "" + error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", header);
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1.0f));
        MyVolley.getInstance(this).addToRequestQueue(jsonRequest);
    }


    /**
     * Second stage of the route drawing. It parses the Directions JSON on a worker thread with
     * DirectionsJSONParser into a list of routes, each a list of point maps holding "lat" and
     * "lng" strings, and draws a red polyline on the UI thread.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            // Any parse failure, including on the empty string DownloadTask passes after a failed
            // download, is printed and leaves routes null, which makes onPostExecute return
            // without drawing.
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            if (result == null) {
                return;
            }
            ArrayList points = null;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();
            // lineOptions is rebuilt on each pass, so after the loop it holds only the final
            // route's points. With two routes only the second is drawn, and with none lineOptions
            // stays null.
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList();
                lineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    // Each point's strings are parsed to doubles in path order, so the polyline
                    // follows the sequence the parser returned.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                lineOptions.addAll(points);
                lineOptions.width(12);
                lineOptions.color(Color.RED);
                lineOptions.geodesic(true);
            }

            // Drawing polyline in the Google Map for the last route
            if (lineOptions != null) {
                try {
                    map.addPolyline(lineOptions);
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION:  " + e.toString());
                }
            }
        }
    }

    /**
     * Builds a Directions web-service URL for a driving route in JSON. For example, origin 1.5,2.5
     * and destination 3.0,4.0 give Constants.GOOGLE_HOST followed by
     * /maps/api/directions/json?origin=1.5,2.5&destination=3.0,4.0&sensor=false&mode=driving and
     * then the key parameter.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        // Sensor disabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&mode=driving";

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = Constants.GOOGLE_HOST + "/maps/api/directions/" + output + "?" + parameters + "&key=YOUR_API_KEY";

        return url;
    }

    /**
     * First stage of the route drawing. It downloads the URL on a worker thread and hands the text
     * to a new ParserTask on the UI thread. A failed download yields an empty string, which
     * ParserTask cannot parse, so no route is drawn.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Plain HTTP GET that returns the body text, with lines joined without separators, which keeps
     * JSON valid. Any failure while connecting or reading is logged and an empty string returned.
     * The stream and connection are closed in finally, the only place an IOException can escape.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }
}
