/*
 * Drives the home screen of a panic-alert app. A countdown, a button press or an incoming intent
 * action starts a panic: the app places a call to the stored company number, posts an encrypted
 * activate request with the current position roughly every 10 seconds, and texts the saved
 * contacts. A second trigger stops the panic with a deactivate request and a cancel text. The
 * field alert is the shared switch that most handlers branch on: true means idle and false means a
 * panic is running. isLocationAvailable must succeed before a position is sent, because it fills
 * the latitude and longitude strings that request bodies, map links and the police search read.
 * Three handlers carry the timed work: mHandler runs the panic and follow-me loops,
 * responderHandler runs the nearest-responder poll, and callingHandler runs the call.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.nlopez.smartlocation.SmartLocation;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.OnAlarmReceiver;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.button.interfaces.UserExistListener;
import net.talrolor.panic.button.place.GooglePlaces;
import net.talrolor.panic.button.place.PlaceDetails;
import net.talrolor.panic.button.place.PlacesList;
import net.talrolor.panic.button.services.ShakeService;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

public class PressButtonResponder extends Activity implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private double mLatitude;
    private double mLongitude;
    private double altitude;
    /**
     * Decimal strings of the last accepted fix, written only by isLocationAvailable. Request
     * bodies, the map links in texts and the police search all read them. They keep the previous
     * fix, or null before the first one, until a later check succeeds.
     */
    private String latitude, longitude;
    private float accuracy;
    private String provider;
    /**
     * Last text from the responder endpoints. getResponderDistanceVolley and panicResponder both
     * write it, and updateResponderDistance shows it. A reply whose status matches none of the
     * handled values leaves the previous text in place.
     */
    private String message;
    /**
     * Main-thread handler for the panic loop and the follow-me loop. It is created in onCreate
     * after initializeUi has run, which is why initializeUi tests it for null.
     */
    private Handler mHandler = null;
    /**
     * Created anew on every onResume and cleared in onPause, onStop and onDestroy. It carries the
     * nearest-responder poll.
     */
    private Handler responderHandler;
    /**
     * Runs callingRunnable with zero delay, so the call starts after the current click, dialog or
     * timer callback has returned.
     */
    private Handler callingHandler;
    private Runnable sendPanicLocationRunnable;
    private Runnable sendLocationTrackRunnable;
    private ImageView panicButtonImg, responderLocFrame;
    private ImageView responderNumImage;
    private SharedPreferences preferences = null;
    /**
     * Rebuilt as a new list on every sendSMSToContacts call. Each SMSSender thread keeps the list
     * it was handed, so a later rebuild does not change a send already in progress.
     */
    private List<String> contacts = null;
    private LinearLayout toolbar;
    private Tracker gaTracker = null;
    private ProgressDialog pleaseWaitDialog;

    private ImageView bgImageView;
    private ImageView textImageView;
    private ImageView hornImageView;
    private ImageView activePanicImg;
    private ImageView addAlertsBtn;
    private ImageView viewAlertBtn;
    private ImageView trackLocationBtn;
    private ImageView forSecurityMsgBtn;
    private ImageView whatsappMsgBtn;
    private ImageView dialPoliceNumber, dialMedicalNumber, dialFireNumber;
    private ImageView audioRecordingBtn;
    private ImageView carRegistrationBtn, likeBtn;
    private FrameLayout rootLayout;
    private ProgressBar timerProgressBar, carProgressBar;
    private Button cancelBtn;
    private TextView distanceTxt, homeCounterTxt, timerTxt, cancelTxt, inputTxt, emergencyHeaderTxt, spreadWordHeaderTxt, nonEmergencyHeaderTxt;
    private ConstraintLayout emergency_layout_header;
    private RelativeLayout non_emergency_header, spread_word_header, nonEmergencyHeaderSpreadWord, nonEmergencyHeaderFramePanic,
            emergencyLayoutHeaderNonEmergency, spreadWordHeaderNonEmergency;
    private ImageView left_emergency_arrow, right_emergency_arrow, left_spread_word_arrow, right_spread_word_arrow, left_non_emergency_arrow, right_non_emergency_arrow;
    private FrameLayout frame_panic_screen, frame_non_emergency, frame_spread_word;
    private ImageView buyBtn, shareAppBtn, rateAppBtn, settingsBtn;
    private Animation slide_up, slide_down, slide_up_exit, slide_down_exit;

    private AlertDialog.Builder homeTimerBuilder, normalBuilder;
    private AlertDialog homeTimeralertDialog, normalalertDialog;

    private static final String TAG = PressButtonResponder.class.getSimpleName();
    public static boolean isActivityRunning;
    /**
     * When this is true on resume, and the screen was not opened from registration or the
     * responder screens, onResume opens the shake countdown. onPause and the activate intent
     * action set it back to false.
     */
    public static boolean showTimerDialogBoolRespo;
    /**
     * True while either countdown dialog is showing. The cancel links and the timers' onFinish set
     * it back to false.
     */
    public static boolean isShakeDialogRunningRespo;
    /**
     * isHomeCounterRunning becomes true after the first tick of panicCounter, and
     * isHomeCounterDialogRunning becomes true when its dialog opens. Either one stops later ticks
     * from opening another dialog, so all twenty ticks update one dialog.
     */
    private boolean isHomeCounterRunning;
    private boolean isHomeCounterDialogRunning;
    /**
     * Points at the most recently created instance. Dialogs, permission checks and GooglePlaces
     * calls use it as their context.
     */
    public static PressButtonResponder pressButtonResponderCtx;
    private String urlPPP;

    private MediaRecorder myRecorder;
    private String outputFile = null;
    /**
     * Launch count that LoadInt reads from the preference named "key".
     */
    private int countValue;
    private MediaPlayer myPlayer;
    /**
     * True when the next press of the recording button starts a recording, false while one runs.
     * It changes only after the recorder has actually started or stopped.
     */
    boolean audio_check = true;
    private float textSize;
    private int actualHeight;
    private int screenHeight;
    private int toolbarHeight;

    private boolean location_boolean = true;
    private boolean sent_star_boolen = true;
    int active_stat = 0;
    /**
     * The panic switch shared by nearly every handler: true while idle, false while a panic runs.
     * changeBackground, panicStarted, the confirmation and the call paths set it to false.
     * stopAlert sets it back to true. The menu, recording and alert buttons act only while it is
     * true.
     */
    private boolean alert = true;
    private boolean alertResponder;
    private float heightOfNonEmergencyFrame;
    private float footerHeight;
    private boolean heightCheckBool = false;
    private boolean greenClickedBool = false;
    private String isPanic = "";
    private int appCounter = 0;
    private SharedPreferences counterPreferences = null;
    private String previousLatitude = "";
    private String previousLongitude = "";
    /**
     * True while the follow-me loop is posted. trackLocation flips it, and onResume uses it to
     * restore the active icon.
     */
    private boolean isTrackingActive = false;
    /**
     * Read once from the launch intent. Either flag suppresses the automatic 20-second countdown
     * in onCreate and the shake countdown in onResume.
     */
    private boolean isFromRegistration = false;
    private boolean isFromResponder = false;
    /**
     * Radius and place type passed to GooglePlaces.search for the police-station lookup.
     */
    private double mRadius = 5000.0;
    private String mTypes = "police";
    public CheckBox checkAddAlert;

    /**
     * Filled by sheduleAlarmForStartingService. Being static, they can be reached from other
     * classes.
     */
    public static AlarmManager mgr;
    public static PendingIntent pi;
    /**
     * Repeat interval of that alarm in milliseconds: 30000 ms gives one broadcast to
     * OnAlarmReceiver every 30 seconds.
     */
    public static final int PERIOD = 30000;
    private PendingIntent stopPI;
    private Intent wearIntent;
    public static Intent shakeServiceIntent;
    GoogleApiClient googleClient;
    GPSLocationService gpsLocationService;
    private String country_name;
    public static String company_name;
    private static final int MULTIPLE_PERMISSIONS_ID = 2;
    /**
     * Device identifier from getIMEI, sent as "imei" in every request body. It is null when
     * READ_PHONE_STATE was not granted by the time onCreate ran.
     */
    public static String imei;
    private static final String NOTIFICATION_CHANNEL_ID = "BullHorns";
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 101;
    /**
     * Static mirror of checkAddAlert. It takes the checkbox's initial state in initializeUi and
     * follows every change after that.
     */
    public static boolean isAddAlert;


    /**
     * Handles the action of an intent delivered to the running instance the same way onCreate
     * handles its launch intent, so a trigger that arrives while the screen is open still starts
     * or stops a panic.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("onNewIntent", "onNewIntent");
        checkIntentAction(intent);
    }

    /**
     * Nearest-responder poll. With a provider on, a fix and partner status, it requests the
     * distance and reposts itself every 10 s while online. Going offline shows a toast and ends
     * the loop, because nothing reposts it. A missing fix also ends it, after
     * isLocationAvailable's toast. Without partner status, or with both providers off, it clears
     * responderHandler and shows the placeholder view from changetoComingSoonView.
     */
    private Runnable responderDistanceRunnable = new Runnable() {
        @Override
        public void run() {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Checks the platform providers directly. isLocationAvailable then applies its own
            // provider check through SmartLocation on top of this one.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (isLocationAvailable()) {
                    if (isResponderPartner) {
                        Connectivity connectivity = new Connectivity(PressButtonResponder.this);
                        if (connectivity.isAvailable()) {
                            getResponderDistanceVolley();
                            responderHandler.postDelayed(responderDistanceRunnable, 10000);
                        } else {
                            Toast.makeText(PressButtonResponder.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // removeCallbacksAndMessages(null) empties every pending post on
                        // responderHandler, not only this runnable.
                        responderHandler.removeCallbacksAndMessages(null);
                        changetoComingSoonView();
                    }
                }
            } else {
                responderHandler.removeCallbacksAndMessages(null);
                changetoComingSoonView();
            }
        }
    };

    /**
     * Shake countdown: 20 s with one tick per second. Each tick asks for a 1000 ms vibration, so
     * the vibration is almost unbroken. Each tick also shows the remaining whole seconds by
     * integer division, so 14700 ms left shows 14. When it runs out it closes the dialog and calls
     * alert_alarm_from_headset, which starts a panic if none runs or stops the one that does.
     */
    private CountDownTimer shakeServiceTimer = new CountDownTimer(20000, 1000) {

        public void onTick(long millisUntilFinished) {
            tickValue = (int) (millisUntilFinished / 1000);
            vibrate.vibrate(1000);
            // Writes through timerTxt, which shakeServiceTimerDialog has pointed at its own
            // dialog's view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerTxt.setText("" + tickValue);
                }
            });

        }

        public void onFinish() {
            normalalertDialog.dismiss();
            isShakeDialogRunningRespo = false;
            alert_alarm_from_headset();
        }
    };

    /**
     * Shared by both countdowns. Each tick overwrites it before posting the text update.
     */
    private int tickValue;
    private boolean isServiceRunning = false;
    public static boolean isShakeActivated = false;
    /**
     * Refreshed in onResume from the isResponderPartner preference, where "1" means true. It
     * decides whether the distance poll runs and whether tapping the responder indicator opens the
     * explanation dialog.
     */
    private boolean isResponderPartner;

    /**
     * Sets up state and views, then wires the click handlers. The order matters. initializeUi must
     * run before the size readings and listeners that use its views. mHandler and both loop
     * runnables must exist before checkIntentAction, because its action handling can start the
     * panic loop at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.press_button_responder_activity);
        // Stored first so the static context is already valid for the permission checks and
        // dialogs that setup may trigger.
        pressButtonResponderCtx = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isFromRegistration = getIntent().getBooleanExtra("FROM_REGISTRATION", false);
        isFromResponder = getIntent().getBooleanExtra("FROM_RESPONDER", false);
        isActivityRunning = true;
        gpsLocationService = new GPSLocationService(this);
        gpsLocationService.getLocation();
        // The client is connected in onStart and disconnected in onStop. SendToWear uses it to
        // reach connected nodes.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification posted with id 0, if there is one.
        notificationManager.cancel(0);

        // Trimmed company name cached in the static company_name. Most request bodies send it as
        // security_company_name, and onResume reads it again.
        company_name = preferences.getString("company_name", "not available");
        company_name = company_name.trim();
        // Read from the security_company_name key here. onResume overwrites it from countryName
        // before it is used.
        country_name = preferences.getString("security_company_name", "not available");
        country_name = country_name.trim();
        Log.d("Token", "" + preferences.getString("regId", ""));
        // READ_PHONE_STATE must already be granted here, otherwise imei stays null in every
        // request this instance sends.
        imei = getIMEI();
        initializeUi();

        // Launch counter under the preference "key". LoadInt reads it into countValue, and the
        // incremented value is saved. A stored 4 becomes 5 on this launch, which reaches the
        // threshold: the rating dialog opens and the key is removed, so the next launch reads the
        // default 0 and saves 1.
        LoadInt();
        appCounter = countValue;
        appCounter = appCounter + 1;
        SaveInt("key", appCounter);

        if (appCounter >= 5) {
            new AppRater().showRateDialog(PressButtonResponder.this);
            counterPreferences.edit().remove("key").apply();
            countValue = 0;
            appCounter = 0;
        }


        shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
        // The shake service runs only for a user who is not logged in as a responder and has
        // turned shake activation on. A responder login always stops it.
        if (!preferences.getBoolean("isResponderLoggedIn", false)) {
            if (preferences.getBoolean("isShakeActivated", false)) {
                startService(shakeServiceIntent);
            }
        } else {
            stopService(shakeServiceIntent);
        }


        // Header text size in pixels before any enlargement. The panel handlers add 10 px to it
        // for whichever header is active.
        textSize = nonEmergencyHeaderTxt.getTextSize();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // screenHeight excludes the status bar, while actualHeight is the full display height. On
        // a 1920 px display with a 72 px status bar, screenHeight is 1848.
        screenHeight = displayMetrics.heightPixels - getStatusBarHeight();
        actualHeight = displayMetrics.heightPixels;



        // The height is read 500 ms later because views have no measured size during onCreate.
        // Until then toolbarHeight is 0.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbarHeight = toolbar.getHeight();
            }
        }, 500);
        // Both values are the usable height minus 50 dp. At 480 dpi, 50 dp is 150 px, so a
        // screenHeight of 1848 gives 1698.
        heightOfNonEmergencyFrame = (screenHeight - convertDpToPixel(50, getApplicationContext()));
        footerHeight = (screenHeight - convertDpToPixel(50, getApplicationContext()));
        // Both lower panels start just below the bottom edge and slide up when their headers are
        // tapped.
        frame_non_emergency.setY(actualHeight);
        frame_spread_word.setY(actualHeight);


        Connectivity connectivity = new Connectivity(this);
        // A silent check with index 0: an unknown device is sent to registration. With no
        // connection, the error dialog closes the activity when it is dismissed.
        if (connectivity.isAvailable()) {
            getUserDetails(0);
        } else {
            showInternetErrorPopup();
        }

        // One analytics tracker per instance, built from the global_tracker XML configuration.
        if (gaTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            gaTracker = ga.newTracker(R.xml.global_tracker);
        }

        callingHandler = new Handler();
        mHandler = new Handler();
        // Calls the stored company number directly. Below Android O it starts the call for result
        // code 100, and onActivityResult sets alert to false when the call screen returns. On O
        // and above it sets alert to false right after starting the call. A missing
        // READ_PHONE_STATE or CALL_PHONE permission triggers the permission request, and this
        // attempt places no call. An empty number skips the call entirely.
        callingRunnable = new Runnable() {
            @Override
            public void run() {
                String phoneNumber = preferences.getString("company_number", "");
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    if (checkPermissionStatus() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        final String uri = "tel:" + phoneNumber;
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        if (Build.VERSION.SDK_INT > 23 && ActivityCompat.checkSelfPermission(pressButtonResponderCtx, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivityForResult(intent, 100);
                    }

                    if (checkPermissionStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        if (ActivityCompat.checkSelfPermission(PressButtonResponder.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);
                        callingHandler.removeCallbacks(null);
                        alert = false;
                    }
                }
            }
        };
        // Panic location loop. It waits one second, then sends the position and reposts itself on
        // mHandler every 10 s, whether or not a fix was found, until something removes it from
        // mHandler. The one-second wait is posted on mHandler with sendPanicLocationRunnable as its
        // token, so mHandler.removeCallbacksAndMessages(sendPanicLocationRunnable) ends a wait
        // already in progress.
        sendPanicLocationRunnable = new Runnable() {
            @Override
            public void run() {

                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        if (isLocationAvailable()) {

                            sendPanicAlertVolley();
                            mHandler.postDelayed(sendPanicLocationRunnable, 10000);

                        } else {
                            mHandler.postDelayed(sendPanicLocationRunnable, 10000);
                        }
                    }
                }, sendPanicLocationRunnable, SystemClock.uptimeMillis() + 1000);
            }
        };

        // Follow-me loop. Every 10 s it sends the position when a fix is found, and it reposts
        // itself either way until trackLocation removes it. It has no one-second wait and does not
        // use a token, so removeCallbacks alone stops it.
        sendLocationTrackRunnable = new Runnable() {
            @Override
            public void run() {
                if (isLocationAvailable()) {
                    sendLocationTrackVolley();
                    Log.d(TAG, "run: SendLocationTrack");

                }
                mHandler.postDelayed(sendLocationTrackRunnable, 10000);
            }
        };

        boolean isFirstLaunch = preferences.getBoolean("FirstLaunch", true);
        // Every press first checks the device with the server, and index 1 shows the wait dialog.
        // userExistListener then opens the start or the stop confirmation, depending on alert.
        panicButtonImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserDetails(1);
            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PressButtonResponder.this, BuyActivity.class);
                startActivity(intent);
            }
        });


        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReviewAppClicked(view);
            }
        });

        // The menu opens only while alert is true, that is, while no panic is running.
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alert)
                    popupemenu();
            }
        });

        // Empty listeners make the headers clickable, so they take taps instead of letting them
        // reach the views beneath.
        emergency_layout_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        non_emergency_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        spread_word_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The four header listeners slide the lower panels. A panel moves to y = 0 to cover the
        // screen, or back to actualHeight to sit below it.
        nonEmergencyHeaderFramePanic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNonEmergencyHeaderOnFramePanic();
            }
        });
        emergencyLayoutHeaderNonEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onclickEmergencyLayoutHeaderOnNonEmergency();
            }
        });
        spreadWordHeaderNonEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSpreadWordHeaderOnNonEmergency();
            }
        });
        nonEmergencyHeaderSpreadWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNonEmergencyHeaderOnSpreadWord();
            }
        });


        // isLocationAvailable must succeed first, because the tracking and stop-tracking requests
        // read latitude and longitude.
        trackLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLocationAvailable()) trackLocation();
            }
        });

        // Toggles on audio_check: one press starts a recording once storage permission is held,
        // and the next press stops it. Without the permission, the system request opens and this
        // press does nothing more. The user must press again after granting it.
        audioRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alert) {
                    if (audio_check) {
                        boolean isPermissionGranted = isStoragePermissionGranted();
                        if (isPermissionGranted) {
                            startRecoding(view);
                        } else {
                            Toast.makeText(PressButtonResponder.this, "Permission not granted.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        stopRecording(view);
                    }
                }
            }
        });

        addAlertsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert) {
                    Intent intent = new Intent(PressButtonResponder.this, ReportActivity.class);
                    startActivity(intent);
                }
            }
        });
        viewAlertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert) {
                    Intent intent = new Intent(PressButtonResponder.this, MapActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Opens an input dialog. A blank or spaces-only entry shows a toast and keeps the dialog
        // open. Otherwise the trimmed number is looked up and the dialog closes.
        carRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(pressButtonResponderCtx);
                dialog.setContentView(R.layout.dialog_car_registration);
                TextView titleTxt = dialog.findViewById(R.id.tv_title);
                final EditText etCarNumber = dialog.findViewById(R.id.et_car_number);
                CardView cvSubmit = dialog.findViewById(R.id.cv_submit);
                cvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String registrationNumber = etCarNumber.getText().toString().trim();
                        if (registrationNumber != null && registrationNumber.length() != 0) {


                            showCarDetails(registrationNumber);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(pressButtonResponderCtx, "Please Enter Valid Vehicle Registration Number!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.show();
            }
        });

        // Police uses a nearby-place search. Medical and fire dial fixed numbers from string
        // resources.
        dialPoliceNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialerForPolice();
            }
        });
        dialMedicalNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialerForMedical();
            }
        });
        dialFireNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialerForfire();
            }
        });

        whatsappMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOnWhatsApp(view);
            }
        });

        forSecurityMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecurityClicked(view);
            }
        });

        rateAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReviewAppClicked(view);
            }
        });

        shareAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareAppClicked(view);
            }
        });

        // Handles any action on the launch intent before the automatic countdown is considered, so
        // a trigger action can set alert to false first and keep the countdown from starting.
        checkIntentAction(getIntent());
        boolean isPanicRunning = preferences.getBoolean("isPanicRunning", false);

        // The 20-second countdown starts on its own only under all of these conditions: no panic
        // is stored as running, none is active in this instance, no shake countdown is pending,
        // and the screen was not opened from registration or the responder screens.
        if (!isPanicRunning && alert && !showTimerDialogBoolRespo && !isFromRegistration && !isFromResponder) {
            panicCounter.start();
        }

        // Keeps the static isAddAlert in step with the checkbox, so other classes can read its
        // current state.
        checkAddAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isAddAlert = b;
            }
        });
        // Non-partners get an explanatory dialog when they tap the responder indicator. For
        // partners the tap does nothing.
        responderLocFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isResponderPartner)
                    showOtherCompanyDialog();
            }
        });
    }

    /**
     * Panel slides: each one animates a single frame over 500 ms, either to y = 0 to cover the
     * screen or to actualHeight to move it below the bottom edge. This one returns the spread-word
     * panel below the screen.
     */
    private void onClickNonEmergencyHeaderOnSpreadWord() {
        frame_spread_word.animate().y(actualHeight).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Raises the spread-word panel over the non-emergency panel.
     */
    private void onClickSpreadWordHeaderOnNonEmergency() {
        frame_spread_word.animate().y(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());

    }

    /**
     * Returns the non-emergency panel below the screen and uncovers the panic screen.
     */
    private void onclickEmergencyLayoutHeaderOnNonEmergency() {
        frame_non_emergency.animate().y(actualHeight).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Raises the non-emergency panel over the panic screen.
     */
    private void onClickNonEmergencyHeaderOnFramePanic() {
        frame_non_emergency.animate().y(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Hands the text and attachment to whichever app accepts ACTION_SEND. resolveActivity returns
     * null when no app does, and then nothing happens.
     */
    public void composeMmsMessage(String message, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("smsto:"));
        intent.putExtra("sms_body", message);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Cannot be cancelled. Its only way out is OK, which opens Registration and closes this
     * screen.
     */
    private void showNoUserFoundDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(PressButtonResponder.this, Registration.class);
                startActivity(intent);
                finish();
            }
        });
        builder.create().show();
    }


    /**
     * Cannot be cancelled. OK closes this screen, so a launch or resume without a connection ends
     * the activity.
     */
    private void showInternetErrorPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please Check your internet connection!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Looks up a vehicle by registration with a GET request and shows the "desc" field of the
     * reply. The registration is URL-encoded, so spaces or slashes cannot break the query string.
     * The progress bar is shown here and hidden in both callbacks.
     */
    private void showCarDetails(String regNumber) {
        carProgressBar.setVisibility(View.VISIBLE);

        String url = Constants.VEHICLE_HOST + "/NPS-API/?cmd=NPS&str="
                + Uri.encode(regNumber) + "&token=" + "YOUR_NPS_API_TOKEN";

        StringRequest myReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String carDetails = jsonObj.getString("desc");
                            Log.d(TAG, "onCardResponse:     " + carDetails);
                            carProgressBar.setVisibility(View.GONE);
                            showCarDetailDialog(carDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        carProgressBar.setVisibility(View.GONE);
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            // Only errors that came with an HTTP reply carry a body. Timeouts and
                            // lost connections have none and show no message.
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }) {
        };
        // Volley adds the current timeout times the multiplier on each retry. With 10000 ms, 2
        // retries and a multiplier of 1, the attempts time out after 10, 20 and 40 s, three tries
        // in all.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
                2,
                1f));
        MyVolley.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Shows the lookup text, or "No Results Found" when it is null or empty. Only the OK card
     * closes the dialog.
     */
    private void showCarDetailDialog(String carDetails) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_car_details, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(PressButtonResponder.this).create();
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        TextView titleTxt = dialogView.findViewById(R.id.tv_title);
        TextView carDetailsTxt = dialogView.findViewById(R.id.tv_car_details);
        if (carDetails != null && carDetails.length() != 0) {
            carDetailsTxt.setText(carDetails);
        } else {
            carDetailsTxt.setText("No Results Found");
        }
        CardView cvOK = dialogView.findViewById(R.id.cv_ok);
        cvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Returns true when both READ_PHONE_STATE and CALL_PHONE are held, and always below API 23,
     * where permissions are granted at install. When either is missing it requests only the
     * missing ones and returns false at once. The answer arrives later, so the caller's current
     * attempt is skipped.
     */
    private boolean checkPermissionStatus() {


        if (Build.VERSION.SDK_INT >= 23) {
            int readPhoneStatePermission = ActivityCompat.checkSelfPermission(pressButtonResponderCtx, android.Manifest.permission.READ_PHONE_STATE);
            int callPhonePermission = ActivityCompat.checkSelfPermission(pressButtonResponderCtx, android.Manifest.permission.CALL_PHONE);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
            }
            if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.CALL_PHONE);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS_ID);

                return false;
            }
            return true;
        } else {
            return true;
        }
    }


    /**
     * A message dialog for users whose company is not a responder partner. It cannot be cancelled
     * and closes only through OK.
     */
    private void showOtherCompanyDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(R.string.is_responder_msg);
        textView.setPadding(50, 50, 50, 50);
        textView.setGravity(Gravity.FILL_HORIZONTAL);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        SpannableString spannableString = new SpannableString(getText(R.string.is_responder_msg));
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setView(textView);
        dialog.setCancelable(false);
        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Anchored to the settings button. Each item opens a screen, a web page or a dialog. The
     * listener returns false whichever item was chosen.
     */
    public void popupemenu() {


        PopupMenu popup = new PopupMenu(this, settingsBtn);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.main_menu_responder, popup.getMenu());
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.rate:
                        new AppRater().showRateDialog(PressButtonResponder.this);
                        break;

                    case R.id.about:
                        Intent ab = new Intent(PressButtonResponder.this, About.class);
                        startActivity(ab);
                        break;
                    case R.id.play_audio:
                        // Playback is offered only when the folder that startRecoding writes to
                        // has at least one entry. listFiles returns null when the folder does not
                        // exist, which also shows the toast.
                        File myDirectory = new File(Environment.getExternalStorageDirectory() + "/BullHorn/");
                        File[] filesInDir = myDirectory.listFiles();
                        if (filesInDir != null && filesInDir.length > 0) {
                            Intent audioIntent = new Intent(PressButtonResponder.this, AudioActivity.class);
                            startActivity(audioIntent);
                        } else {
                            Toast.makeText(PressButtonResponder.this, "No audio file available !", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.update_profile:
                        Intent profileIntent = new Intent(PressButtonResponder.this, Registration.class);
                        startActivity(profileIntent);
                        break;
                    case R.id.how_to:
                        Intent h = new Intent(PressButtonResponder.this, HowToUse.class);
                        startActivity(h);
                        break;
                    case R.id.how_to_use_responder:
                        Intent ht = new Intent(PressButtonResponder.this, HowToUseResponder.class);
                        startActivity(ht);
                        break;
                    case R.id.register_login_responder:
                        Intent login = new Intent(PressButtonResponder.this, ResponderLoginActivity.class);
                        startActivity(login);
                        break;
                    case R.id.policy:
                        Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PRIVACY_POLICY_URL));
                        startActivity(policy);
                        break;
                    case R.id.terms_of_use:
                        Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.TERMS_OF_USE_URL));
                        startActivity(terms);
                        break;
                    default:
                        break;
                }


                return false;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * The text sent depends on alert, not on the name. While a panic runs (alert false) it sends
     * the position message. Once stopAlert has set alert to true it sends the cancel message.
     */
    public void sendSMSWithLocation() {
        Log.d(TAG, "sendSMS: sendSMSWithLocation");
        active_stat = 1;
        sendSMS();
    }

    /**
     * Asks the server for a tracking link and texts it. On success "1", the link from data.url is
     * appended to security_message_part1. Any other success value sends a map link to the fix
     * (sendSMS calls this only once isLocationAvailable has read one).
     * A failed request sends nothing.
     */
    private void getPPPUrl() {

        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.PPP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                        String response = null;
                        try {
                            // A reply that cannot be decrypted leaves response null. The
                            // JSONObject constructor then throws, and the generic catch below ends
                            // the handler with no text sent.
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "getPPPUrl:onResponse: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String success = dataObj.getString("success");
                            if (success != null && success.equals("1")) {
                                try {
                                    urlPPP = jsonObject.getJSONObject("data").getString("url");
                                    Log.d(TAG, "onPostExecute: urlPPP=>" + urlPPP);
                                    String message = getString(R.string.security_message_part1) + "\n " + urlPPP;
                                    sendSMSToContacts(message);
                                    Log.d(TAG, "getPPPUrl: " + message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Uses the latitude and longitude strings stored by the
                                // isLocationAvailable call that preceded getPPPUrl.
                                String message = getString(R.string.security_message_part1) + "\n " + "https://www.google.co.in/maps/place/" + latitude + "," + longitude;
                                Log.d(TAG, "getPPPUrl: " + message);
                                sendSMSToContacts(message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            // The body is a JSON object with an empty user_id, the company name and imei.
            // AESBase64Wrapper encrypts and Base64-encodes it, and it is sent as the single form
            // field token. The reply comes back in the same encoding. The other requests in this
            // class follow the same pattern.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("user_id", "");
                    jsonParam.put("security_company_name", PressButtonResponder.company_name.trim());
                    jsonParam.put("imei", imei);
                    Log.d(TAG, "--------" + jsonParam.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d(TAG, "getPPPUrl:JSON:     " + jsonParam.toString());
                Log.d(TAG, "getPPPUrl:Encypted JSON:     " + encryptedtoken);
                Log.d(TAG, "getPPPUrl:Request:   " + params.toString());

                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }

    /**
     * Gate for everything that needs a position. It requires a connection, a location from
     * gpsLocationService, and an available provider as reported by isGPSEnable. A fix whose
     * latitude is exactly 0 counts as no fix. On success it stores latitude, longitude, accuracy,
     * altitude and provider in fields and sets active_stat. On each failure it shows a toast and
     * leaves the fields holding the previous fix.
     */
    private boolean isLocationAvailable() {
        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (isGPSEnable()) {
                // The location is fetched before the provider check, so a stored location is still
                // rejected when no provider is available.
                if (location != null && location.getLatitude() != 0) {
                    active_stat = 1;
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();
                    String LocationInfo = "Latitude: " + latitude + "\nLongitude: " + longitude + "\nAltitude: " + altitude + "\nAccuracy: " + accuracy + "\nProvider: " + provider + "\n";
                    return true;
                } else {
                    Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Returns true only for SUCCESS. Any other status shows the Play services error dialog with
     * request code 0 and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pressButtonResponderCtx);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0).show();
            return false;
        }
    }

    /**
     * Returns null when READ_PHONE_STATE is not held. Otherwise it prefers the telephony device id
     * and falls back to the ANDROID_ID secure setting when that id is null. An exception thrown
     * after the permission check leaves the empty string it started with.
     */
    @SuppressLint("HardwareIds")
    private String getIMEI() {
        String imeiL = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            if (telephonyManager != null) {
                imeiL = telephonyManager.getDeviceId() != null ? telephonyManager.getDeviceId() : Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if (imeiL == null) {
                imeiL = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            Log.e(TAG, "getIMEI: AFTER " + imeiL);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return imeiL;
    }

    /**
     * Picks the text by alert. While idle (alert true, the state after stopAlert) it sends the
     * cancel message. During a panic it sends a map link with 0.0000,0.0000 when both providers
     * are off, or asks getPPPUrl for a tracking link when a fix is found. With a provider on but
     * no fix, nothing is sent.
     */
    private void sendSMS() {

        if (alert) {
            sendSMSToContacts(getResources().getString(R.string.alert_cancel));
            alert = true;
        } else {
            // Both providers off means no fix can come, so a placeholder link with zero
            // coordinates goes out at once instead of waiting.
            if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) && !((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                String message = getResources().getString(R.string.security_message_part1) + "\n " + "https://www.google.co.in/maps/place/" + "0.0000" + "," + "0.0000";
                Log.d(TAG, "sendSMS: " + message);
                sendSMSToContacts(message);
            } else {
                if (isLocationAvailable()) {
                    getPPPUrl();
                    Log.d(TAG, "GetPPPUrl Called ");
                }
            }
        }
    }

    /**
     * Collects recipients from the five contact preferences and skips empty ones. The sends run on
     * an SMSSender thread 30 s apart, so three contacts get their texts at about 0, 30 and 60 s.
     */
    private void sendSMSToContacts(String message) {
        String contact1 = preferences.getString("contact1", "");
        String contact2 = preferences.getString("contact2", "");
        String contact3 = preferences.getString("contact3", "");
        String contact4 = preferences.getString("contact4", "");
        String contact5 = preferences.getString("contact5", "");

        contacts = new ArrayList<>();
        if (!contact1.equalsIgnoreCase("")) contacts.add(contact1);
        if (!contact2.equalsIgnoreCase("")) contacts.add(contact2);
        if (!contact3.equalsIgnoreCase("")) contacts.add(contact3);
        if (!contact4.equalsIgnoreCase("")) contacts.add(contact4);
        // contact5 is skipped when it is empty or equals the sms_number_mobwatch_2 string
        // resource.
        if (!contact5.equalsIgnoreCase("")
                && !contact5.equalsIgnoreCase(getResources().getString(R.string.sms_number_mobwatch_2)))
            contacts.add(contact5);
        // With notify_us on, a fixed number is added as the last recipient.
        if (preferences.getBoolean("notify_us", false)) contacts.add("0000000000");
        new SMSSender(this, message, contacts).start();
    }

    /**
     * Binds the views used across the class. It runs in onCreate before mHandler exists, so the
     * stopAlert branch at the end is skipped there, and with alert still true the background is
     * left as laid out.
     */
    private void initializeUi() {
        rootLayout = (FrameLayout) findViewById(R.id.root_layout);
        frame_panic_screen = (FrameLayout) findViewById(R.id.frame_panic_screen);
        frame_non_emergency = (FrameLayout) findViewById(R.id.frame_non_emergency);
        frame_spread_word = (FrameLayout) findViewById(R.id.frame_spread_word);
        non_emergency_header = (RelativeLayout) findViewById(R.id.non_emergency_header);
        emergency_layout_header = (ConstraintLayout) findViewById(R.id.emergency_layout_header);
        spread_word_header = (RelativeLayout) findViewById(R.id.spread_word_header);
        nonEmergencyHeaderFramePanic = (RelativeLayout) findViewById(R.id.non_emergency_header_frame_panic);
        emergencyLayoutHeaderNonEmergency = (RelativeLayout) findViewById(R.id.emergency_header_in_non_emergency);
        spreadWordHeaderNonEmergency = (RelativeLayout) findViewById(R.id.spread_word_header_non_emergency);
        nonEmergencyHeaderSpreadWord = (RelativeLayout) findViewById(R.id.non_emergency_header_spread_word);
        panicButtonImg = (ImageView) findViewById(R.id.deactive_panic_img);
        activePanicImg = (ImageView) findViewById(R.id.active_panic_img);
        responderLocFrame = (ImageView) findViewById(R.id.image_responder_frame);
        responderNumImage = (ImageView) findViewById(R.id.image_responder_placeholder);
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        buyBtn = (ImageView) findViewById(R.id.btn_buy);
        likeBtn = (ImageView) findViewById(R.id.likeBtn);
        settingsBtn = (ImageView) findViewById(R.id.settingsBtn);

        // The emergency header arrows start hidden. The panel handlers later show, hide or rotate
        // them.
        left_emergency_arrow = (ImageView) findViewById(R.id.left_emergency_arrow);
        left_emergency_arrow.setVisibility(View.GONE);
        right_emergency_arrow = (ImageView) findViewById(R.id.right_emergency_arrow);
        right_emergency_arrow.setVisibility(View.GONE);
        left_spread_word_arrow = (ImageView) findViewById(R.id.left_spread_word_arrow);
        right_spread_word_arrow = (ImageView) findViewById(R.id.right_spread_word_arrow);

        left_non_emergency_arrow = (ImageView) findViewById(R.id.left_non_emergency_arrow);
        right_non_emergency_arrow = (ImageView) findViewById(R.id.right_non_emergency_arrow);
        carRegistrationBtn = (ImageView) findViewById(R.id.iv_car_registration);
        addAlertsBtn = (ImageView) findViewById(R.id.addAlertsBtn);
        checkAddAlert = findViewById(R.id.checkbox_add_alert);
        isAddAlert = checkAddAlert.isChecked();

        viewAlertBtn = (ImageView) findViewById(R.id.viewAlertBtn);

        trackLocationBtn = (ImageView) findViewById(R.id.iv_follow_me);

        audioRecordingBtn = (ImageView) findViewById(R.id.audioRecordingBtn);
        carProgressBar = (ProgressBar) findViewById(R.id.progress_bar_car);

        dialPoliceNumber = (ImageView) findViewById(R.id.local_police_img_btn);
        dialMedicalNumber = (ImageView) findViewById(R.id.medical_img_btn);
        dialFireNumber = (ImageView) findViewById(R.id.fire_img_btn);

        whatsappMsgBtn = (ImageView) findViewById(R.id.whatsappMsgBtn);
        forSecurityMsgBtn = (ImageView) findViewById(R.id.forSecurityMsgBtn);
        rateAppBtn = (ImageView) findViewById(R.id.rateAppBtn);
        shareAppBtn = (ImageView) findViewById(R.id.shareAppBtn);
        emergencyHeaderTxt = (TextView) findViewById(R.id.emergencyHeaderTxt);
        spreadWordHeaderTxt = (TextView) findViewById(R.id.spreadWordHeaderTxt);
        nonEmergencyHeaderTxt = (TextView) findViewById(R.id.nonEmergencyHeaderTxt);
        distanceTxt = (TextView) findViewById(R.id.text_distance);
        homeCounterTxt = (TextView) findViewById(R.id.text_homeCounter);
        if (!alert) {
            changeBackground();
        } else {
            if (mHandler != null)
                stopAlert();
        }
        Log.d(TAG, "headerTxtSize_big:" + getResources().getDimension(R.dimen.headerTxtSize_big));
        // The emergency header starts enlarged, 10 px above the big header dimension.
        emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.headerTxtSize_big) + 10);

    }

    /**
     * The return value is SmartLocation's check that any location provider is available. It serves
     * as the provider check inside isLocationAvailable and as the settings result check in
     * onActivityResult.
     */
    private boolean isGPSEnable() {
        LocationManager locationManager = (LocationManager) pressButtonResponderCtx.getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return SmartLocation.with(this).location().state().isAnyProviderAvailable();
    }

    /**
     * Schedules a repeating wake-up broadcast to OnAlarmReceiver every PERIOD ms. The first
     * trigger time is 0 on the elapsed-realtime clock, which is already past, so the first
     * broadcast fires right away. The PendingIntent uses request code 0, so a second call yields
     * the same PendingIntent and AlarmManager replaces the earlier schedule.
     */
    private void sheduleAlarmForStartingService() {
        Log.d(TAG, "Boot reciver called...");
        mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent service = new Intent(PressButtonResponder.this, OnAlarmReceiver.class);
        pi = PendingIntent.getBroadcast(this, 0, service, 0);
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, PERIOD, pi);
        Log.d(TAG, "scheduling alarm...");
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate of the app's package. A missing
     * package or digest algorithm is ignored.
     */
    private void printOutKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("net.talrolor.panic.button", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Request 100 is the direct call placed below Android O, and its return marks the panic as
     * running by setting alert to false. The location-settings result restarts the distance poll
     * when a provider is now available. Otherwise it stops any panic and its pending location
     * sends.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: onActivityResult");
        if (requestCode == 100) {
            callingHandler.removeCallbacks(null);
            alert = false;
        }

        if (requestCode == GPSLocationService.REQUEST_LOCATION_SETTINGS) {
            if (isGPSEnable()) {
                responderHandler.postDelayed(responderDistanceRunnable, 10000);
            } else {
                stopAlert();
                // Both removals are needed. The first drops a queued 10-second repost, and the
                // second drops the one-second wait posted with the runnable as its token.
                mHandler.removeCallbacks(sendPanicLocationRunnable);
                mHandler.removeCallbacksAndMessages(sendPanicLocationRunnable);
            }
        }
    }

    /**
     * Turns the screen red and starts the location loop only when a fix is found. Unlike
     * panicStarted, it places no call and notifies no responders.
     */
    private void GetLatLog() {
        if (isLocationAvailable()) {

            changeBackground();
            sendPanicLocationRunnable.run();

        }
    }

    /**
     * Toggles follow-me. Stopping clears the flag, sends the stop request when online, removes the
     * loop and shows the inactive icon. Starting asks for confirmation and, on Ok, posts the first
     * send 10 s later. Without a connection neither path runs and the state is unchanged.
     */
    private void trackLocation() {
        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            if (isTrackingActive) {
                isTrackingActive = false;
                if (new Connectivity(this).isAvailable()) {
                    stopLocationTrackVolley();
                } else {
                    Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                mHandler.removeCallbacks(sendLocationTrackRunnable);

                Log.d(TAG, "trackLocation: stop sending location");
                trackLocationBtn.setImageResource(R.drawable.follow_inactive);
            } else {
                // Cancel leaves tracking off, because only Ok posts the loop and sets the flag.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your location is now being recorded.");
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.postDelayed(sendLocationTrackRunnable, 10000);
                        isTrackingActive = true;
                        Log.d(TAG, "trackLocation: Start sending locaiton");
                        trackLocationBtn.setImageResource(R.drawable.follow_active);

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            }
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Notifies responders directly, without the panic loop, call or texts. It needs a fix because
     * panicResponder sends latitude and longitude.
     */
    private void alertResponderFromNotification() {
        if (isLocationAvailable()) {
            active_stat = 1;
            Log.e(TAG, "alert_alarm_from_headset: 3");
            panicResponder();
        }
    }

    /**
     * Same toggle as the recording button's listener in onCreate: start when audio_check is true
     * and permission is held, otherwise stop.
     */
    private void audio_recoding(View v) {
        if (alert) {
            if (audio_check) {
                boolean isPermissionGranted = isStoragePermissionGranted();
                if (isPermissionGranted) {
                    startRecoding(v);
                } else {
                    Toast.makeText(PressButtonResponder.this, "Permission not granted.", Toast.LENGTH_SHORT).show();
                }
            } else {

                stopRecording(v);
            }
        }
    }

    private Runnable callingRunnable;
    /**
     * Home countdown: 20 s, one tick per second, each with a 500 ms vibration, so the phone
     * pulses. The first tick opens its dialog. When it runs out it calls alert_alarm_from_headset,
     * which starts a panic while alert is true, then clears the running flag and closes the
     * dialog.
     */
    private CountDownTimer panicCounter = new CountDownTimer(20000, 1000) {

        public void onTick(long millisUntilFinished) {
            tickValue = (int) (millisUntilFinished / 1000);
            vibrate.vibrate(500);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is created before setText, so on the first tick timerTxt already
                    // points at its view.
                    if (!isHomeCounterRunning && !isHomeCounterDialogRunning)
                        showPanicTimerDialog(PressButtonResponder.this);
                    timerTxt.setText("" + tickValue);
                }
            });

            // Ticks arrive on the main thread, so runOnUiThread runs its block at once. The flag
            // is therefore set only after the first update has opened the dialog, and it stops
            // later ticks from opening another.
            isHomeCounterRunning = true;
        }

        public void onFinish() {
            alert_alarm_from_headset();
            isHomeCounterRunning = false;
            if (homeTimeralertDialog != null)
                homeTimeralertDialog.dismiss();
            isShakeDialogRunningRespo = false;

        }
    };

    /**
     * Maps three intent actions. The responder action only notifies responders. The activate
     * action clears the pending shake-dialog flag and toggles the panic. The stop-foreground
     * action only toggles it. Toggling stops a panic that is already running. An intent without an
     * action is ignored.
     */
    private void checkIntentAction(Intent intent) {
        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("com.panic.action.responder")) {
                alertResponderFromNotification();

            } else if (action.equals("com.panic.action.activate")) {
                showTimerDialogBoolRespo = false;
                alert_alarm_from_headset();
            } else if (intent.getAction().equals("com.truiton.foregroundservice.action.stopforeground")) {
                alert_alarm_from_headset();

            }

        }
    }

    /**
     * Assigned in onCreate before either countdown can start. The cancel links stop it only when
     * shake activation is off.
     */
    public Vibrator vibrate;

    /**
     * Toggle used by the countdowns and intent actions, with no confirmation either way. When idle
     * it posts the call, turns the screen red and, if a fix is found, starts the location loop
     * and, with notify_responder on, the responder request. When a panic runs it cancels the loop,
     * stops the alert and texts the cancel message. alert turns false before the fix check, so
     * with no fix the screen is already in panic state and the next trigger stops it.
     */
    private void alert_alarm_from_headset() {
        Log.d(TAG, "alert_alarm_from_headset:alert:" + alert);
        if (alert) {
            callingHandler.postDelayed(callingRunnable, 0);
            alert = false;
            changeBackground();
            if (isLocationAvailable()) {
                isPanic = "1";
                sendPanicLocationRunnable.run();
                if (preferences.getBoolean("notify_responder", false)) {
                    setResponderAlert();
                    Log.e(TAG, "alert_alarm_from_headset: 1");
                    panicResponder();

                }
            }

            // Sent whether or not a fix was found.
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("Send Alert")
                    .build());
        } else {
            // The same two removals as in onActivityResult. stopAlert then sets alert to true, so
            // the following sendSMSWithLocation sends the cancel text.
            mHandler.removeCallbacks(sendPanicLocationRunnable);
            mHandler.removeCallbacksAndMessages(sendPanicLocationRunnable);
            stopAlert();
            setResponderStop();
            sendSMSWithLocation();
        }
    }

    /**
     * Yes runs the same stop sequence as the stop branch of alert_alarm_from_headset. No leaves
     * the panic running.
     */
    private void showCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.panic_alert_stop));
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHandler.removeCallbacks(sendPanicLocationRunnable);
                mHandler.removeCallbacksAndMessages(sendPanicLocationRunnable);
                stopAlert();
                setResponderStop();
                sendSMSWithLocation();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * Cannot be cancelled, and Yes is its only button. Yes sets alert to false before
     * sendSMSWithLocation, so the position text goes out rather than the cancel text. panicStarted
     * then places the call and starts the loop.
     */
    private void showPanicConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you really want to send alert?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                alert = false;
                sendSMSWithLocation();
                panicStarted();
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel("Send Alert")
                        .build());
            }
        });
        builder.create().show();
    }

    /**
     * Starts a panic. The call is placed only when the isPanicRunning preference is false. When
     * onResume revives a panic that sendPanicAlertVolley already marked as running, no second call
     * is made. The loop starts without a fresh position check, and each send inside it waits for a
     * fix. With notify_responder on, responders are notified from whatever position was last
     * stored.
     */
    private void panicStarted() {
        Log.e(TAG, "panicStarted: CALLED");
        if (!preferences.getBoolean("isPanicRunning", false)) {
            // callingHandler is created in onCreate. This branch creates it again if it is
            // missing.
            if (callingHandler != null) {
                callingHandler.postDelayed(callingRunnable, 0);
            } else {
                callingHandler = new Handler();
                callingHandler.postDelayed(callingRunnable, 0);
            }
        }
        alert = false;
        changeBackground();
        shakeServiceTimer.cancel();
        sendPanicLocationRunnable.run();
        isPanic = "1";
        Log.e(TAG, "panicStarted: " + preferences.getBoolean("notify_responder", false));
        if (preferences.getBoolean("notify_responder", false)) {
            setResponderAlert();
            Log.e(TAG, "alert_alarm_from_headset: 2");
            panicResponder();
        }


    }

    /**
     * Yes records a fix when one is found and sends nothing. Cancel resets the responder flag.
     */
    private void showConfirmationResponder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you really want to send alert to Responder?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isLocationAvailable()) {
                    active_stat = 1;
                }


            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResponderStop();
            }
        });
        builder.create().show();
    }

    /**
     * Sets alert to true first, then sends the deactivate request when online. The red background
     * is cleared and the isPanicRunning preference reset only when that request's reply arrives.
     * Offline, only the toast shows.
     */
    private void stopAlert() {
        alert = true;

        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {

            stopPanicAlertVolley();
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The panic look: red background, hidden company image, alert false. stopPanicAlertVolley
     * restores the black background and the image on a successful reply.
     */
    private void changeBackground() {
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        activePanicImg.setVisibility(View.INVISIBLE);
        alert = false;
    }

    private void setResponderStop() {
        alertResponder = false;
    }

    private void setResponderAlert() {
        alertResponder = true;
    }


    /**
     * Sends one text, split into parts by divideMessage; with the GSM alphabet a 200-character
     * text becomes two parts of up to 153. Every part shares the same sent and delivered
     * PendingIntents, so the receivers get one broadcast per part. The text is then written to the
     * sent-SMS provider. A failure there or in sending is only logged.
     */
    private void sendSMS(String number, String message) {
        Log.e(TAG, "sendSMS phoneNumber: " + number);
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();

        // Request code 0 with an equal Intent gives back the same PendingIntent on every call, so
        // all texts report through one sent and one delivered PendingIntent.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsSentReceiver.class), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsDeliveredReceiver.class), 0);

        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> mSMSMessage = smsManager.divideMessage(message);
            for (int i = 0; i < mSMSMessage.size(); i++) {
                sentPendingIntents.add(i, sentPI);
                deliveredPendingIntents.add(i, deliveredPI);
            }

            smsManager.sendMultipartTextMessage(number, null, mSMSMessage, sentPendingIntents, deliveredPendingIntents);

            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", message);
            Log.d(TAG, "sendSMS: send thread");
            // Stores a copy in the sent box so the text shows in the messaging history. It runs
            // after the send, so a failure here does not undo the send.
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the Play services client each time the screen becomes visible. onStop disconnects
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        googleClient.connect();
    }

    /**
     * Runs on every return to the screen. It checks the device again, revives a stored panic,
     * manages the shake service, may open the shake countdown, restores the tracking icon,
     * refreshes company and partner state, restarts the distance poll and loads the company image.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            getUserDetails(0);
        } else {
            showInternetErrorPopup();
        }


        panicButtonImg.setImageResource(R.drawable.button_active);

        boolean isPanicRunning = preferences.getBoolean("isPanicRunning", false);
        // Restart the panic if it was still running when the screen was left
        if (isPanicRunning && alert) {
            alert = false;
            Log.e(TAG, "onResume: RUNS 2 TIME");

            panicStarted();
        }
        shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
        Log.d(TAG, "onResume: Shake Activated:" + preferences.getBoolean("isShakeActivated", false));
        // isServiceRunning is set only when this branch starts the service, so later resumes of
        // the same instance skip the branch.
        if (!isServiceRunning && !showTimerDialogBoolRespo) {
            if (!preferences.getBoolean("isResponderLoggedIn", false)) {
                if (preferences.getBoolean("isShakeActivated", false)) {
                    startService(shakeServiceIntent);
                    isServiceRunning = true;
                } else {
                    stopService(shakeServiceIntent);
                }
            } else {
                stopService(shakeServiceIntent);
            }

        }

        Log.d(TAG, "onResume() reg:    " + isFromRegistration);
        Log.d(TAG, "onResume() reg:    " + isFromResponder);
        Log.d(TAG, "onResume() reg:    " + showTimerDialogBoolRespo);
        // Shows the shake countdown once. The flags are cleared before it opens, so a later resume
        // does not open it again.
        if (showTimerDialogBoolRespo && !isFromRegistration && !isFromResponder) {
            Log.d(TAG, "onResume() reg:    " + isFromRegistration);
            Log.d(TAG, "onResume() reg:    " + isFromResponder);
            Log.d(TAG, "onResume() reg:    " + showTimerDialogBoolRespo);
            showTimerDialogBoolRespo = false;
            isFromRegistration = false;
            isFromResponder = false;

            shakeServiceTimerDialog(pressButtonResponderCtx);
        }


        if (isTrackingActive && alert) {
            trackLocationBtn.setImageResource(R.drawable.follow_active);
        }

        company_name = preferences.getString("company_name", "not available");
        company_name = company_name.trim();
        country_name = preferences.getString("countryName", "not available");
        country_name = country_name.trim();
        // The row of other useful numbers is shown only when the stored country name contains
        // "Africa", a case-sensitive match.
        if (country_name.contains("Africa")) {
            findViewById(R.id.ll_other_useful_number).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_other_useful_number).setVisibility(View.GONE);
        }
        Log.e(TAG, "onResume: isResponderPartner" + preferences.getString("isResponderPartner", "").equalsIgnoreCase("1"));
        if (preferences.getString("isResponderPartner", "").equalsIgnoreCase("1")) {
            isResponderPartner = true;
        } else {
            isResponderPartner = false;
        }
        // A new handler on each resume. onPause removes the poll from the current one before the
        // next resume replaces it.
        responderHandler = new Handler();
        if (isResponderPartner) {
            responderHandler.postDelayed(responderDistanceRunnable, 10000);
        } else {
            responderHandler.removeCallbacks(null);
            distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.responder_red));
            changetoComingSoonView();
        }


        // With a non-empty company_image URL, Picasso loads it into the company image with
        // home_button as the placeholder. An empty value shows home_button directly. With no key
        // at all, Picasso loads the drawable.
        if (preferences.contains("company_image")) {
            Log.e(TAG, "onResume: company_image" + preferences.getString("company_image", ""));
            if (preferences.getString("company_image", "").length() > 0) {
                Picasso.with(this).load(preferences.getString("company_image", "")).placeholder(R.drawable.home_button).into(activePanicImg, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                    }
                });
            } else {
                activePanicImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_button));
            }
        } else {
            Picasso.with(this).load(R.drawable.home_button).into(activePanicImg, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                }

                @Override
                public void onError() {
                    Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                }
            });
        }

        // in_front is true while this screen is resumed and false from onPause on.
        preferences.edit().putBoolean("in_front", true).apply();
    }

    /**
     * Stops the distance poll and the home countdown and disconnects the client. The panic and
     * follow-me loops on mHandler keep running while the screen is hidden.
     */
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        responderHandler.removeCallbacks(responderDistanceRunnable);
        if (googleClient != null && googleClient.isConnected()) {
            googleClient.disconnect();
        }
        if (panicCounter != null) {
            panicCounter.cancel();
        }
        super.onStop();
    }

    /**
     * Clears in_front and the shake-dialog flag. On Android O and above it starts the shake
     * service again when shake activation is on.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        responderHandler.removeCallbacks(responderDistanceRunnable);
        Constants.APP_SECURITY_ID = "2131689520";
        preferences.edit().putBoolean("in_front", false).apply();
        showTimerDialogBoolRespo = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (preferences.getBoolean("isShakeActivated", false)) {
                startService(shakeServiceIntent);
            }
        }
        super.onPause();
    }

    /**
     * Stops location updates and empties all three handlers, which ends this instance's panic,
     * follow-me and distance loops and any call still pending.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gpsLocationService != null)
            gpsLocationService.stopLocationUpdates();

        mHandler.removeCallbacksAndMessages(null);
        responderHandler.removeCallbacksAndMessages(null);
        callingHandler.removeCallbacksAndMessages(null);
        responderHandler.removeCallbacks(responderDistanceRunnable);
        Log.d(TAG, "onDestroy: CALLED");
    }

    /**
     * Required by the Play services callback interfaces. Nothing reacts to these callbacks.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * A thread that texts one message to each recipient in turn and sleeps 30 s after each one,
     * including the last. Any exception, including an interrupt during a sleep, ends the loop, so
     * later recipients are skipped.
     */
    class SMSSender extends Thread {
        Context context = null;
        String message = null;
        List<String> contacts = null;

        public SMSSender(Context context, String message, List<String> contacts) {
            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        @Override
        public void run() {
            try {
                for (int index = 0; index < contacts.size(); index++) {
                    Log.d(TAG, "SMSSender: " + message);
                    Log.d(TAG, "SMSSender: " + contacts.get(index));
                    // trim removes spaces stored around the number. sendSMS(number, message) runs
                    // on this background thread.
                    sendSMS(contacts.get(index).trim(), message);
                    // Wait 30 seconds between recipients
                    Thread.sleep(30000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(this.getCallingActivity().getClassName(), location.getLatitude() + ":" + location.getLongitude());
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Sends the message bytes on the given path to every node connected through googleClient.
     * await blocks until each result arrives, so this runs on its own thread. It needs the client
     * connected, which holds between onStart and onStop.
     */
    private class SendToWear extends Thread {
        String path, message;

        SendToWear(String path, String message) {
            this.path = path;
            this.message = message;
        }

        public void run() {
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    Log.v("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }

    //region Recording Methods
    private void startRecoding(View view) {
        // Records from the microphone into a new file with a 3GPP container and AAC audio. The
        // name is a 14-digit timestamp plus audio.3gpp, in the BullHorn folder that the play_audio
        // menu item and GetFiles read. mkdir creates only the last folder level. audio_check turns
        // false only after start succeeds.
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String path = Environment.getExternalStorageDirectory().toString();
            Log.d(TAG, "startRecording: path" + path);

            File file = new File(path + "/BullHorn/");
            if (!file.exists()) {
                file.mkdir();
            }
            // Each start gets a new file name, so an earlier recording is replaced only when two
            // start within the same second.
            outputFile = file.getAbsolutePath() + "/" + timeStamp + "audio.3gpp";
            Log.d(TAG, "startRecording: path" + outputFile);


            myRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, encoder, output file, then
            // prepare and start. Calling them in another order throws IllegalStateException.
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myRecorder.setOutputFile(outputFile);
            myRecorder.prepare();
            myRecorder.start();
            audio_check = false;
            audioRecordingBtn.setImageResource(R.drawable.record_active);
            Toast.makeText(getApplicationContext(), "Start recording...", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException | IOException e) {
            // Also a missing microphone permission (setAudioSource) or a failed start. The
            // recorder is released, so the next press starts afresh.
            e.printStackTrace();
            if (myRecorder != null) myRecorder.release();
            myRecorder = null;
        }
    }

    /**
     * Stops and releases the recorder and shows the inactive icon. A successful stop makes the
     * next press start a new recording.
     */
    private void stopRecording(View view) {
        try {
            audioRecordingBtn.setImageResource(R.drawable.record_inactive);
            myRecorder.stop();

            myRecorder.release();
            myRecorder = null;
            audio_check = true;
            Toast.makeText(getApplicationContext(), "Stop recording...", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // The recording is lost, but the recorder is released so a new one can start.
            myRecorder.release();
            myRecorder = null;
            audio_check = true;
        }
    }

    /**
     * Plays the last file this instance recorded. Any failure, including the case where nothing
     * has been recorded yet, is only logged.
     */
    private void play(View view) {
        try {
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(outputFile);
            myPlayer.prepare();
            myPlayer.start();

            Toast.makeText(getApplicationContext(), "Start play the recording...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects files whose names end in audio.3gpp under root. It descends into subfolders that
     * are not hidden and skips hidden ones.
     */
    private ArrayList<File> GetFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        for (File file : files) {
            if (file.isDirectory() && !file.isHidden()) {
                inFiles.addAll(GetFiles(file));
            } else {
                if (file.getName().endsWith("audio.3gpp")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }
    //endregion Recording Methods

    //region OnClickMethods

    private void onClickTransparency(View transparentView) {

        // Marks the first launch as done, written synchronously with commit, and hides the overlay
        // view passed in.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FirstLaunch", false);
        editor.commit();
        transparentView.setVisibility(View.GONE);
    }

    /**
     * Brings the emergency panel back. The toolbar goes to the top, the panic frame sits below it,
     * the non-emergency panel moves to footerHeight and the spread-word panel to screenHeight.
     * After the 500 ms slide, the emergency header text is enlarged by 10 px and the arrows are
     * swapped.
     */
    private void onClickEmergencyHeaderLayout(View view) {

        int heightOfToolbar = toolbar.getHeight();
        int heightOfEmergencyLayout = emergency_layout_header.getHeight();


        toolbar.animate().y(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        heightCheckBool = true;
        frame_panic_screen.animate().y(heightOfToolbar).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_non_emergency.animate().y(footerHeight).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_spread_word.animate().y(screenHeight).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        greenClickedBool = false;

        // The delay equals the animation duration, so the text and arrows change as the slide
        // ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                right_emergency_arrow.setVisibility(View.GONE);
                left_emergency_arrow.setVisibility(View.GONE);
                left_non_emergency_arrow.setVisibility(View.VISIBLE);
                right_non_emergency_arrow.setVisibility(View.VISIBLE);

            }
        }, 500);

    }

    /**
     * Two cases, chosen by greenClickedBool. False shows the non-emergency panel under the
     * emergency header and moves the toolbar up out of view. True means the spread-word panel was
     * opened: it brings the emergency header back, returns the spread-word panel to the footer,
     * then snaps it to screenHeight.
     */
    @SuppressLint("NewApi")
    public void onClickNonEmergencyHeaderLayout(View view) {

        if (!greenClickedBool) {

            int heightOfEmergencyLayout = emergency_layout_header.getHeight();
            float footerHeight = this.footerHeight;
            frame_non_emergency.animate().y(heightOfEmergencyLayout).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            toolbar.animate().y(-heightOfEmergencyLayout).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_panic_screen.animate().y(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_spread_word.animate().y(footerHeight).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_spread_word.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                    emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    right_emergency_arrow.setRotation(180);
                    left_emergency_arrow.setRotation(180);
                    right_emergency_arrow.setVisibility(View.VISIBLE);
                    left_emergency_arrow.setVisibility(View.VISIBLE);
                    left_non_emergency_arrow.setVisibility(View.GONE);
                    right_non_emergency_arrow.setVisibility(View.GONE);

                }
            }, 500);


        } else {

            int heightOfEmergencyLayout = non_emergency_header.getHeight();
            emergency_layout_header.setVisibility(View.VISIBLE);
            emergency_layout_header.animate().y(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            heightCheckBool = true;
            frame_non_emergency.animate().y(heightOfEmergencyLayout).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_spread_word.animate().y(footerHeight).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    frame_spread_word.setY(screenHeight);
                    right_non_emergency_arrow.setRotation(0);
                    left_non_emergency_arrow.setRotation(0);
                    nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                    spreadWordHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    right_non_emergency_arrow.setVisibility(View.GONE);
                    left_non_emergency_arrow.setVisibility(View.GONE);
                    left_spread_word_arrow.setVisibility(View.VISIBLE);
                    right_spread_word_arrow.setVisibility(View.VISIBLE);
                }
            }, 500);
        }


    }


    /**
     * Opens the spread-word panel. The emergency header moves up out of view. The non-emergency
     * panel is placed at y 0 at once by setY, since 0 dp converts to 0 px. The spread-word panel
     * slides to just below it. greenClickedBool makes the next non-emergency tap take the return
     * path.
     */
    private void onClickSpreadWordFooterLayout(View view) {

        greenClickedBool = true;
        int heightOfEmergencyLayout = non_emergency_header.getHeight();
        emergency_layout_header.animate().y(-heightOfEmergencyLayout).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_non_emergency.animate().y(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_non_emergency.setY(convertDpToPixel(0, getApplicationContext()));
        frame_spread_word.animate().y(heightOfEmergencyLayout).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        right_non_emergency_arrow.setRotation(180);
        left_non_emergency_arrow.setRotation(180);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spreadWordHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                right_non_emergency_arrow.setVisibility(View.VISIBLE);
                left_non_emergency_arrow.setVisibility(View.VISIBLE);
                left_spread_word_arrow.setVisibility(View.GONE);
                right_spread_word_arrow.setVisibility(View.GONE);
                emergency_layout_header.setVisibility(View.GONE);

            }
        }, 500);


    }


    /**
     * Opens the dialer with the number filled in. ACTION_DIAL needs no call permission, because
     * the user still presses call.
     */
    private void openDialerForMedical() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + getString(R.string.medical)));
        startActivity(callIntent);
    }


    private void openDialerForfire() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + getString(R.string.fire)));
        startActivity(callIntent);

    }

    /**
     * Needs a fix because the search reads latitude and longitude. It then searches nearby police
     * stations in the background and lists the results.
     */
    private void openDialerForPolice() {
        if (isLocationAvailable()) {
            new GetPlaceList().execute(this);
        } else {
            Toast.makeText(this, "Please check your location settings", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a progress dialog, runs the GooglePlaces search off the main thread, and builds the
     * name list and dialog back on the main thread.
     */
    class GetPlaceList extends AsyncTask<Context, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private PlacesList placesList;
        private ArrayList<String> nameList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PressButtonResponder.this);
            progressDialog.setMessage("Loading details");
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Context... arg) {
            try {
                // The coordinates come from the strings isLocationAvailable stored. Any exception,
                // from parsing or from the search, is only logged.
                placesList = new GooglePlaces(pressButtonResponderCtx).search(Double.parseDouble(latitude), Double.parseDouble(longitude), mRadius, mTypes);
                Log.d("Place", placesList.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            nameList = new ArrayList<>();

            // Names are kept in result order, so the index picked in the dialog is also the index
            // into placesList.results. A failed search (no list) shows the no-station message.
            if (placesList != null && placesList.results.size() != 0) {
                for (int i = 0; i < placesList.results.size(); i++) {
                    Log.d("Place " + i, placesList.results.get(i).toString());
                    nameList.add(placesList.results.get(i).name);
                }
            }

            showListDialog(nameList, placesList);
            progressDialog.cancel();
        }
    }

    /**
     * Copies the names into an array for a single-choice dialog with nothing preselected (-1).
     * Picking a row looks up that place's details by its reference. The dialog is stored in
     * normalalertDialog, the same field that the shake countdown's dialog uses.
     */
    private void showListDialog(ArrayList<String> list, PlacesList placesList) {
        String[] arr = new String[list.size()];
        if (arr.length != 0) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = list.get(i);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(PressButtonResponder.this);
        builder.setTitle("Select police station to call");
        if (arr.length != 0) {
            builder.setSingleChoiceItems(arr, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new GetPlaceDetails(dialog).execute(placesList.results.get(which).reference);

                }
            });
        } else {
            builder.setMessage(getResources().getString(R.string.no_police_data));
        }
        normalalertDialog = builder.create();
        normalalertDialog.show();
    }

    /**
     * Fetches details for one place in the background. With a phone number, it opens the dialer
     * and closes the station list. Otherwise a toast says no number is available and the list
     * stays open.
     */
    class GetPlaceDetails extends AsyncTask<String, Integer, Boolean> {
        DialogInterface dialog;
        ProgressDialog progressDialog;
        PlaceDetails placeDetails;

        public GetPlaceDetails(DialogInterface dialogInterface) {
            this.dialog = dialogInterface;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PressButtonResponder.this);
            progressDialog.setMessage("Loading details");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                placeDetails = new GooglePlaces(pressButtonResponderCtx).getPlaceDetails(strings[0]);
                Log.d("Place", placeDetails.result.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // No details (a failed lookup, or a reply without a result): no number to dial.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) Log.d("Phone", placeDetails.result.formatted_address + "\n" + placeDetails.result.formatted_phone_number);
            if (aBoolean && placeDetails.result.formatted_phone_number != null) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + placeDetails.result.formatted_phone_number));
                startActivity(callIntent);
                // Closes the station list only after the dialer has been opened.
                dialog.cancel();
            } else {
                Toast.makeText(PressButtonResponder.this, "Sorry! No Phonenumber is available", Toast.LENGTH_LONG).show();
            }
            progressDialog.cancel();
        }
    }

    /**
     * Sends the share text to one fixed app package. When that app is missing, startActivity
     * throws ActivityNotFoundException and a toast shows instead.
     */
    private void shareOnWhatsApp(View view) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.whats_app_text_share));
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(pressButtonResponderCtx, "WhatsApp app not installed in your device!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Sends a plain-text subject and body through any app that accepts ACTION_SEND.
     */
    private void onSecurityClicked(View view) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bull Horns");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_text_text_share));

        startActivity(emailIntent);
    }

    private void onReviewAppClicked(View view) {

        new AppRater().showRateDialog(PressButtonResponder.this);

    }


    /**
     * Same plain-text share as the security message, with the share_app_text body.
     */
    private void onShareAppClicked(View view) {

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bull Horns");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_app_text));

        startActivity(sharingIntent);
    }

    //endregion OnClickMethods


    //region UsefulMethods
    private String getCurrentTime() {
        // Builds H:M:S from the local calendar without zero padding, so 9 hours, 5 minutes and 3
        // seconds give 9:5:3.
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        return String.valueOf(hour) + ":" + String.valueOf(min) + ":" + String.valueOf(sec);
    }


    /**
     * Multiplies dp by densityDpi/160. For example, 50 dp at 320 dpi gives 100 px, and at 480 dpi
     * gives 150 px.
     */
    private float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale. For example, 30 px at a
     * scaledDensity of 2.0 gives 15 sp.
     */
    private float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }


    /**
     * Reads the platform's status_bar_height dimension. Returns 0 when the resource is not found
     * and its identifier is 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is held, and always below API 23. Otherwise it
     * starts the request and returns false, so the caller drops this attempt.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is granted");
                return true;
            } else {

                Log.v("Permission", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("Permission", "Permission is granted");
            return true;
        }
    }

    /**
     * Only the storage request is handled, and only by logging. A granted permission does not
     * resume the recording that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_PERMISSION_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //User has allowed this permission
                    Log.v(TAG, "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " + permissions[0] + "was " + grantResults[0]);
                }
                break;
        }
    }

    /**
     * Returns the APP_OPENED count, defaulting to 0. Its argument is not read, and this key
     * differs from "key", which LoadInt and SaveInt use for the launch counter.
     */
    private int checkAppCounter(int appCounter) {

        counterPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return counterPreferences.getInt("APP_OPENED", 0);
    }

    /**
     * Writes asynchronously with apply. The launch counter calls it with the key "key".
     */
    private void SaveInt(String key, int value) {
        counterPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = counterPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Defaults to 0 when nothing is stored, as after onCreate removed the counter on reaching 5.
     */
    private void LoadInt() {
        counterPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        countValue = counterPreferences.getInt("key", 0);

    }

    /**
     * Posts the encrypted position, sent under the keys lat and lang, together with the company
     * name, then shows the result through updateResponderDistance. responderDistanceRunnable calls
     * it only right after isLocationAvailable has succeeded, so the position is the fresh one.
     */
    private void getResponderDistanceVolley() {
        StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.RESPONDER_DISTANCE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        String response = null;
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "getResponderDistanceVolley:" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String status = dataObj.getString("Status");
                            // Status 200 takes responderNumber, and 503 and 400 take Message.
                            // Statuses are compared as strings, and any other value keeps the
                            // previous message.
                            if (status.equalsIgnoreCase("200")) {
                                message = dataObj.getString("responderNumber");
                            }
                            if (status.equalsIgnoreCase("503")) {
                                message = dataObj.getString("Message");
                            }
                            if (status.equalsIgnoreCase("400")) {
                                message = dataObj.getString("Message");
                            }

                            updateResponderDistance(message);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("imei", imei);
                    jsonParam.put("lat", latitude);
                    jsonParam.put("lang", longitude);
                    jsonParam.put("security_company_name", company_name.trim());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }

    /**
     * While idle, schedules the next distance poll 10 s later on responderHandler.
     */
    private void processFinish(Boolean boolean_value) {
        if (alert) {
            responderHandler.postDelayed(responderDistanceRunnable, 10000);
            Log.d(TAG, "processFinish: Distance Runnable Called");
        }
    }

    /**
     * Clears the distance text and shows the grey background and question icon on the responder
     * frame.
     */
    private void changetoComingSoonView() {
        if (distanceTxt != null) {
            distanceTxt.setText("");
        }

        // setBackgroundDrawable is the call available below Jelly Bean (API 16). setBackground is
        // used from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            responderLocFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_circle_bg));
            responderLocFrame.setImageDrawable(getResources().getDrawable(R.drawable.ic_question));
        } else {
            responderLocFrame.setBackground(getResources().getDrawable(R.drawable.grey_circle_bg));
            responderLocFrame.setImageDrawable(getResources().getDrawable(R.drawable.ic_question));
        }
    }

    /**
     * Shows the red state with 0 for null, empty, or any text containing "No". Otherwise it shows
     * the green state with the text itself. A reply of "3" shows 3 in green, while a text such as
     * "No responder" shows 0 in red. contains is case-sensitive, so lower-case "no" alone does not
     * count.
     */
    public void updateResponderDistance(String message) {
        if (message != null) {

            if (message == null || message.equalsIgnoreCase("")) {
                responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
                responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
                distanceTxt.setText("0");
                distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else if (message.contains("No")) {
                responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
                responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
                distanceTxt.setText("0");
                distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.green_circle_bg));
                responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_green));
                distanceTxt.setText(message);
                distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        } else {
            responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
            responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
            distanceTxt.setText("0");
            distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }


    /**
     * Starts the shake countdown and shows its dialog, which cannot be cancelled. start only
     * queues the first tick, and that tick is handled after this method returns, so timerTxt
     * already points at this dialog's view. Cancel stops both countdowns and closes the dialog.
     * Nothing is sent.
     */
    public void shakeServiceTimerDialog(Context context) {
        Log.e(TAG, "shakeServiceTimerDialog: RUN");
        isShakeDialogRunningRespo = true;
        shakeServiceTimer.start();
        normalBuilder = new AlertDialog.Builder(context);
        normalBuilder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_home_counter, null);
        normalBuilder.setView(view);
        timerTxt = (TextView) view.findViewById(R.id.tv_timer);
        inputTxt = (TextView) view.findViewById(R.id.text_timer_message);
        cancelTxt = (TextView) view.findViewById(R.id.tv_cancel);
        timerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_counter);
        timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.box_red), PorterDuff.Mode.MULTIPLY);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeServiceTimer.cancel();
                panicCounter.cancel();
                // With shake activation on, the current vibration is not cancelled and runs out on
                // its own.
                if (!preferences.getBoolean("isShakeActivated", false)) {
                    vibrate.cancel();
                }
                isShakeDialogRunningRespo = false;

                normalalertDialog.dismiss();


            }
        });
        normalalertDialog = normalBuilder.create();
        normalalertDialog.show();
    }

    /**
     * A spinner that cannot be cancelled, stored in pleaseWaitDialog. Only the getUserDetails
     * paths with an index other than 0 dismiss it.
     */
    private void showLoadingDialog() {
        pleaseWaitDialog = new ProgressDialog(pressButtonResponderCtx);
        pleaseWaitDialog.setMessage(pressButtonResponderCtx.getString(R.string.please_wait));
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pleaseWaitDialog.show();
    }

    /**
     * Dialog for the home countdown. It uses the same timer view fields as the shake dialog, so
     * those fields point at whichever dialog opened last. Cancel closes it, stops panicCounter and
     * clears the dialog flags.
     */
    private void showPanicTimerDialog(Context context) {
        isHomeCounterDialogRunning = true;
        isShakeDialogRunningRespo = true;
        homeTimerBuilder = new AlertDialog.Builder(context);
        homeTimerBuilder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_home_counter, null);
        homeTimerBuilder.setView(view);
        inputTxt = (TextView) view.findViewById(R.id.text_timer_message);
        timerTxt = (TextView) view.findViewById(R.id.tv_timer);
        cancelTxt = (TextView) view.findViewById(R.id.tv_cancel);
        timerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_counter);
        timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.box_red), PorterDuff.Mode.MULTIPLY);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeTimeralertDialog.dismiss();
                panicCounter.cancel();
                if (!preferences.getBoolean("isShakeActivated", false)) {
                    vibrate.cancel();
                }

                isShakeDialogRunningRespo = false;
                isHomeCounterDialogRunning = false;
            }
        });
        homeTimeralertDialog = homeTimerBuilder.create();
        homeTimeralertDialog.show();
    }

    /**
     * True when any running process with this app's package name has foreground importance. A null
     * process list gives false.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks that the device is registered. Index 0, used by onCreate and onResume, is silent: no
     * wait dialog and no error toast. Any other index shows both. The body holds imei and, when
     * the stored company name is not blank, security_company_name. A data.success of "1" means the
     * device is known, and the result goes to userExistListener with the same index.
     */
    private void getUserDetails(final int index) {
        if (index != 0) {
            showLoadingDialog();
        }
        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.GET_USER_DETAILS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        String response = null;
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "GETDetails:onResponse: " + response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject object = jsonObject.getJSONObject("data");
                            String success = object.getString("success");
                            userExistListener.isUserExist(success.equalsIgnoreCase("1"), index);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (index != 0) pleaseWaitDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (index != 0) pleaseWaitDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The wait dialog was opened only for an index other than 0, so only then
                        // is it dismissed.
                        if (index != 0) pleaseWaitDialog.dismiss();
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                if (index != 0) Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("imei", imei);
                    // The name is tested after trimming, so a name of only spaces is left out of
                    // the body.
                    if (!preferences.getString("company_name", "").trim().equals("")) {
                        jsonParam.put("security_company_name", preferences.getString("company_name", ""));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d("TAG", params.toString());
                return params;
            }
        };
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);

    }

    /**
     * Result of getUserDetails. A known user with index 1 gets the start or stop confirmation,
     * chosen by alert, and only after a fix is found. An unknown user is sent to registration
     * whatever the index. It runs only when the reply parses; on an error reply or one that does
     * not parse, getUserDetails closes the wait dialog itself.
     */
    UserExistListener userExistListener = new UserExistListener() {
        @Override
        public void isUserExist(boolean isExist, int index) {
            if (index != 0) {
                pleaseWaitDialog.dismiss();
            }
            if (isExist) {
                if (index == 1) {
                    if (isLocationAvailable()) {
                        if (alert) {
                            showPanicConfirmation();
                        } else {
                            showCancelConfirmation();
                        }
                    }
                }
            } else {
                showNoUserFoundDialog(getResources().getString(R.string.user_not_found));
            }


        }
    };


    /**
     * Sends one panic position. isPanicRunning is stored before the request, so even a failed send
     * marks the panic as running for onResume and panicStarted. The body carries isPanic 1 and the
     * local time. A reply with success 0 stops the loop and sends the user to registration.
     */
    private void sendPanicAlertVolley() {
        preferences.edit().putBoolean("isPanicRunning", true).apply();
        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.PANIC_ACTIVATE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                        String response = null;
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "sendPanicAlertVolley:onResponse: " + response);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String success = dataObj.getString("success");
                            if (success.equalsIgnoreCase("1")) {
                                Log.d(TAG, "onResponse: sendPanicAlertVolley " + success);
                            } else {
                                if (success.equalsIgnoreCase("0")) {
                                    // The reply arrives after the loop has queued its next
                                    // 10-second repost, so removing the runnable here stops the
                                    // loop.
                                    mHandler.removeCallbacks(sendPanicLocationRunnable);
                                    mHandler.removeCallbacks(responderDistanceRunnable);
                                    mHandler.removeCallbacks(sendLocationTrackRunnable);
                                    showNoUserFoundDialog(getResources().getString(R.string.user_not_found));
                                }
                                Log.d(TAG, "onResponse: sendPanicAlertToBullhornServer" + success);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();

                try {
                    jsonParam.put("imei", imei);
                    jsonParam.put("latitude", latitude);
                    jsonParam.put("longitude", longitude);
                    jsonParam.put("security_company_name", company_name.trim());
                    jsonParam.put("new", "1");
                    jsonParam.put("isPanic", "1");
                    jsonParam.put("is_medical_emergency", "0");
                    jsonParam.put("is_first_alert", "1");

                    // Device-local time in yyyy-MM-dd HH:mm:ss, with no time zone given.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = df.format(new Date()).trim();
                    jsonParam.put("panic_log_time", formattedDate);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d(TAG, "sendPanicAlertVolley:JSON:  " + jsonParam.toString());
                Log.d(TAG, "sendPanicAlertVolley:Encypted JSON:  " + encryptedtoken);
                Log.d(TAG, "sendPanicAlertVolley:Request:    " + params.toString());

                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }

    /**
     * Same endpoint and body as sendPanicAlertVolley, except that isPanic is 0. The reply is only
     * logged, and unlike the panic send it sets no preference.
     */
    private void sendLocationTrackVolley() {
        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.PANIC_ACTIVATE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                        String response = null;
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "sendLocationTrackVolley:onResponse: " + response);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String success = dataObj.getString("success");
                            if (success.equalsIgnoreCase("1")) {
                                Log.d(TAG, "onResponse: sendLocationTrackVolley" + success);
                            } else {
                                Log.d(TAG, "onResponse: sendLocationTrackVolley" + success);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("imei", imei);
                    jsonParam.put("latitude", latitude);
                    jsonParam.put("longitude", longitude);
                    jsonParam.put("security_company_name", company_name.trim());
                    jsonParam.put("new", "1");
                    jsonParam.put("isPanic", "0");
                    jsonParam.put("is_medical_emergency", "0");
                    jsonParam.put("is_first_alert", "1");

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = df.format(new Date()).trim();
                    jsonParam.put("panic_log_time", formattedDate);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d(TAG, "sendLocationTrackVolley:JSONy:  " + jsonParam.toString());
                Log.d(TAG, "sendLocationTrackVolley:Encypted JSON:   " + encryptedtoken);
                Log.d(TAG, "sendLocationTrackVolley:Request: " + params.toString());
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }

    /**
     * Deactivate request carrying the last stored position. Any reply, whatever its content,
     * clears isPanicRunning. Only success 1 restores the black background and the company image.
     * An error reply leaves both unchanged.
     */
    private void stopPanicAlertVolley() {
        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.PANIC_DEACTIVATE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        // Cleared before decryption, so even a reply that cannot be read counts as
                        // stopped for onResume.
                        preferences.edit().putBoolean("isPanicRunning", false).apply();
                        Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                        String response = null;
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "stopPanicAlertVolley:onResponse: " + response);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String success = dataObj.getString("success");
                            if (success.equalsIgnoreCase("1")) {
                                Log.d(TAG, "onResponse: stopPanicAlertVolley" + success);
                                rootLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                                activePanicImg.setVisibility(View.VISIBLE);
                            } else {
                                Log.d(TAG, "onResponse: stopPanicAlertVolley" + success);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("imei", imei);
                    jsonParam.put("latitude", latitude);
                    jsonParam.put("longitude", longitude);
                    jsonParam.put("security_company_name", company_name.trim());
                    jsonParam.put("new", "1");
                    jsonParam.put("isPanic", "1");
                    jsonParam.put("is_medical_emergency", "0");
                    jsonParam.put("is_first_alert", "1");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = df.format(new Date()).trim();
                    jsonParam.put("panic_log_time", formattedDate);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d(TAG, "stopPanicAlertVolley Json:   " + jsonParam.toString());
                Log.d(TAG, "stopPanicAlertVolley EncrytedToken:  " + encryptedtoken);
                Log.d(TAG, "stopPanicAlertVolley Request:   " + params.toString());
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }

    /**
     * Deactivate endpoint with isPanic 0 and an alert_type field. The reply is only logged, and
     * trackLocation has already reset the follow-me state before this runs.
     */
    private void stopLocationTrackVolley() {
        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.PANIC_DEACTIVATE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                        String response = null;
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "stopLocationTrackVolley:onResponse: " + response);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String success = dataObj.getString("success");
                            if (success.equalsIgnoreCase("1")) {
                                Log.d(TAG, "onResponse: stopLocationTrackVolley" + success);
                            } else {
                                Log.d(TAG, "onResponse: stopLocationTrackVolley" + success);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("imei", imei);
                    jsonParam.put("latitude", latitude);
                    jsonParam.put("longitude", longitude);
                    jsonParam.put("security_company_name", company_name.trim());
                    jsonParam.put("new", "1");
                    jsonParam.put("isPanic", "0");
                    jsonParam.put("is_medical_emergency", "0");
                    jsonParam.put("is_first_alert", "1");
                    // The one field that sets this body apart from the panic deactivate request.
                    jsonParam.put("alert_type", "follow me");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = df.format(new Date()).trim();
                    jsonParam.put("panic_log_time", formattedDate);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d(TAG, "stopLocationTrackVolley:JSONy:  " + jsonParam.toString());
                Log.d(TAG, "stopLocationTrackVolley:Encypted JSON:   " + encryptedtoken);
                Log.d(TAG, "stopLocationTrackVolley:Request: " + params.toString());
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }


    /**
     * Asks the responder endpoint to notify responders near the last stored position, sent under
     * the keys lat and lang. The company name is read from preferences rather than from the cached
     * field. A success status stores responder-distance in message, and 503 and 400 store Message.
     * Nothing here updates the view.
     */
    private void panicResponder() {
        Log.e(TAG, "panicResponder: PANIC");
        final StringRequest myReq = new StringRequest(Request.Method.POST,
                Constants.RESPONDER_NOTIFY_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        Log.d(TAG, "panicResponder: EncryptedResponse: " + encryptedResponse);
                        String response = "";
                        try {
                            response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "panicResponder: onResponse: " + response);

                        try {
                            JSONObject dataObj = null;
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("data")) {
                                dataObj = jsonObject.getJSONObject("data");
                            }
                            String status = dataObj.getString("Status");

                            if (status.equalsIgnoreCase("success")) {
                                message = dataObj.getString("responder-distance");
                            }
                            if (status.equalsIgnoreCase("503")) {
                                message = dataObj.getString("Message");
                            }
                            if (status.equalsIgnoreCase("400")) {
                                message = dataObj.getString("Message");
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String body = new String(networkResponse.data);
                                JSONObject jsonObject = new JSONObject(body);
                                String getMessage = jsonObject.getString("Message");
                                Toast.makeText(PressButtonResponder.this, getMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("imei", imei);
                    jsonParam.put("lat", latitude);
                    jsonParam.put("lang", longitude);
                    // Read from preferences with the default "not available", so this body carries
                    // the current stored value even if company_name has not been refreshed.
                    jsonParam.put("security_company_name", preferences.getString("company_name", "not available").trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedtoken = new AESBase64Wrapper().encryptAndEncode(jsonParam.toString());
                params.put("token", encryptedtoken);
                Log.d(TAG, "panicResponder Json:   " + jsonParam.toString());
                Log.d(TAG, "panicResponder EncrytedToken:  " + encryptedtoken);
                Log.d(TAG, "panicResponder Request:   " + params.toString());
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                1f));
        MyVolley.getInstance(PressButtonResponder.this).addToRequestQueue(myReq);
    }
}
