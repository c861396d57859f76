/*
 * Collects a user's profile, emergency contacts, security company, alert radius, home location and
 * photo on one Android screen, then registers them with a server. onCreate loads the radius
 * choices and a bundled country CSV, builds the views and listeners, then fetches any record
 * stored for this device id and fills the form through setValuesToForm. Choosing a country
 * rebuilds the company spinner, either locally from the CSV or, for South Africa, from an
 * encrypted server call that ends in processList. Submitting runs registerUser, which validates,
 * persists the toggles, texts newly added contacts on a background thread and uploads everything
 * as encrypted multipart through UploadDataToURl, which then opens one of two follow-up screens.
 * Many listeners write the default SharedPreferences at once, and those keys, together with fields
 * such as companyName, countryName and isCompanyNameInList, are the state these steps share.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.WebAppInterface;
import net.talrolor.panic.button.beanclass.CompaniesModel;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.AuraApis;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.InAppPurchase;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the SimpleDateFormat instances built without an explicit locale in
 * getRegistrationDate and in the upload body.
 */
@SuppressLint("SimpleDateFormat")
public class Registration extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnFocusChangeListener, View.OnClickListener, GetCompaniesList {

    /**
     * Request code for the phone-state permission. onRequestPermissionsResult reloads the saved
     * user details only when a grant arrives under this code.
     */
    private final int REQUEST_READ_PHONE_STATE = 100;
    /**
     * Request code onMapReady uses when it asks for fine and coarse location before it enables the
     * map's my-location layer.
     */
    private final int REQUEST_ACCESS_FINE_LOCATION = 200;
    /**
     * Request code for the storage permission request made in UploadDataToURl.onPreExecute.
     */
    private final int REQUEST_READ_EXTERNAL_STORAGE = 101;
    /**
     * Request code for the overlay settings screen. onActivityResult matches it and either records
     * the grant or asks again.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 6;


    public CheckBox auraTermsCondition;
    /**
     * Company name as the server last returned it in setValuesToForm. checkIsCompanyChanged
     * compares the current selection against it during the upload.
     */
    private String serverCompanyName;
    /**
     * Set by checkIsCompanyChanged during the upload. When it is true, a repeat registration only
     * finishes this screen and does not relaunch the button screen.
     */
    private boolean isCompanyChanged;
    private EditText otherCompanyName, otherCompanyNo;
    private TextView linkTextView;

    /**
     * Checkbox states turned into 0 or 1 by checkBox(), and partly by setValuesToForm, then sent
     * as strings in the upload body.
     */
    private int sendNotificationInt, shareMyLocationInt, recieveLocationNotificationInt, notifyResponderNotificationInt;
    /**
     * Contacts that already got the registration SMS, read from the "numbers" preference in
     * onCreate. It is an empty set when nothing is stored, so on first use every contact is
     * texted.
     */
    private Set<String> savedNumbers;
    private TextView tvAuraLink;
    private WebView auraWebview;
    private Dialog auraTermCondtionDialog;
    private CardView auraAccept;

    private LinearLayout locationByGps, locationByMap, vehicleDetailsLayout, genderLayout;
    private RelativeLayout termsAndCondtionLayout;
    private TextView tvCurrentLocation, tvMapLocation;
    private ProgressBar locationProgressBar, addImgProgressBar;
    private boolean check_location;
    private Context context;
    private String cemail, filePath;
    private CheckBox notifyUsersCB, sound_notification, isShakeActivated, recieveLocationNotification;
    /**
     * Home latitude and longitude. The pair 0.0/0.0 means no location has been chosen, and
     * validate rejects it. The GPS button, the map tap listener and setValuesToForm write these
     * fields.
     */
    double lat_, log_;
    private double altitude;
    private Uri mImageCaptureUri;
    private InAppPurchase inAppPurchase;
    private CheckBox notifyResponder;
    private int chooserType;
    private String originalFilePath, thumbnailFilePath, thumbnailSmallFilePath;
    private String userID;

    //for map dailog box
    private Dialog dialog;
    private TextView okButton, cancelButton;
    private UiSettings mapUiSettings;
    private LocationRequest mLocationRequest;
    private boolean my_location_check = true;
    /**
     * Default shared preferences, assigned in onCreate before any other method reads them. Because
     * the field is static, the reference outlives this activity instance.
     */
    private static SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private float accuracy;
    /**
     * countrySelected is the trimmed country name chosen in initializeCompanySpinner. It is sent
     * as country_name and saved as countryName after a successful upload, and it stays empty until
     * a real country is picked.
     */
    private String provider, countrySelected = "";
    GoogleApiClient mGoogleApiClient;
    private File mediaStorageDir;

    private String TAG = Registration.class.getSimpleName();
    private TextView text_title;
    private String countryName;
    private List<String> companyNameCheckList;

    private String network_provider;
    private String vehicleMake, vehicleModel, vehicleColor, vehicleRegNo, vehicle_details, gender = "";

    // Registration Form
    private EditText companyNameEt, emailET, cemailET;
    private AutoCompleteTextView contact1ET, contact2ET, contact3ET, contact4ET, contact5ET;
    private String imei_no;
    private ImageView addImage;
    private String fname, lname, email, mobile, companyNumber, companyName, contact1, contact2, contact3, contact4,
            contact5;
    private String device_name;
    /**
     * regId is the messaging token loaded by gcm_id(). Radius "0" means no distance was picked
     * (spinner position 0), and validate blocks it. photo_url is the server photo that onResume
     * redisplays.
     */
    private String regId = "", radius = "0", photo_url;
    private String registration_date;
    private EditText fnameET, lnameET, companyNumberET, mobileET, etVehicleMake, etVehicleModel, etVehicleColor,
            etVehicleRegNo;
    private Button btnRegisterUser;
    private CheckBox sent_notification;
    private RadioButton rdBtnmale, rdBtnFemale;

    /**
     * Spinner labels for the alert distance. Index 0 is a prompt and the other entries are
     * kilometre values, sent verbatim as radius.
     */
    private ArrayList<String> radiusList;
    /**
     * countryList has the prompt at index 0 followed by the CSV rows in file order, so a country
     * spinner position indexes it directly. countryAlpha holds the second CSV column in the same
     * order, without the prompt.
     */
    private ArrayList<String> countryAlpha;
    private ArrayList<String> countryList;
    private Spinner spinnerRange;
    private Spinner countrySpinner, companySpinner;
    /**
     * Maps the second CSV column of each row to that row's country name.
     */
    private HashMap<String, String> countryNameHashMap;
    /**
     * Maps a country name to the last CSV column, only for rows with more than two columns.
     * initializeCompanySpinner uses it to build the "<country> Emergency Services-<number>" entry.
     */
    private HashMap<String, String> countryNumberHashMap;
    private boolean cancelDownload;
    /**
     * Guards showSelectCountryPopup so that repeated touches on an empty company spinner do not
     * stack dialogs.
     */
    private boolean isCountryPopupOpened;
    /**
     * True while the server photo downloads. captureImage refuses to start cropping until Picasso
     * reports success or an error.
     */
    private boolean isDownloadingImage;
    /**
     * Last selected positions of the two spinners. onResume reapplies them when they are not zero.
     */
    private int companySpinnerCount, countrySpinnerCount;
    private boolean isActivityResultOver = false;
    /**
     * Starts true, and hideFieldsOnCompanySelection changes it for each country or company. While
     * it is true the gender, vehicle and terms fields stay hidden, validate skips the gender
     * check, and a successful registration opens PressButtonResponder.
     */
    private boolean isCompanyNameInList = true;
    /**
     * Set once a bitmap is on screen, from a crop result or the server photo. The upload then
     * writes photo to a cache PNG and attaches it.
     */
    private boolean photoTaken;
    private Bitmap photo;
    private ArrayList<String> companyList;
    /**
     * Fixed names, filled in initializeUi, that checkIsCompanyChanged iterates.
     */
    private ArrayList<String> companyCheckList;
    /**
     * Turns true on the first touch-up on the company spinner. Only after that does selecting the
     * prompt clear the emergency number.
     */
    private boolean flagCompanySpinner;
    /**
     * Parallel to companyList: entry i describes the company at spinner position i+1, because
     * position 0 is the prompt.
     */
    private ArrayList<CompaniesModel> companyDetailList;
    private ArrayList<String> companyNameList;
    /**
     * Numbers split from the "name@number" server entries, in the same order as the spinner items
     * that follow the prompt.
     */
    private ArrayList<String> companyNumbersList;


    public void uncheckAuraTerms() {
        // Unchecking also fires the checkbox listener, which writes false for isAuraServiceActive
        // and IS_TERMS_ACCEPTED when the state actually changes. The explicit write below covers a
        // box that was already unchecked.
        auraTermsCondition.setChecked(false);
        preferences.edit().putBoolean("IS_TERMS_ACCEPTED", false).apply();
    }

    // Method called onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        Log.v("Registration", "onCreateRegistration");
        // The field must be set before the preference lookup and before the dialogs built later,
        // because they read this context.
        context = this;
        gpsLocationService = new GPSLocationService(Registration.this);
        // Asks for a fix once at startup. isLocationAvailable calls getLocation again when the
        // user presses the GPS button.
        gpsLocationService.getLocation();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        Log.e(TAG, "panicStarted: " + preferences.getBoolean("notify_responder", false));
        inAppPurchase = new InAppPurchase(this);
        setupToolBar();

        // The device id has to exist before getUserDetails sends it. Without READ_PHONE_STATE it
        // is empty, and validate later stops with "IMEI Not Found!".
        imei_no = getIMEI();
        buildGoogleApiClient();

        // Day-month-year string from getRegistrationDate. The upload sends its own timestamp,
        // taken at send time, instead of this field.
        registration_date = getRegistrationDate();
        // Contacts texted on an earlier submit, which sendSmsToSelectedContact skips. A missing
        // preference falls back to an empty set, so the later contains() checks never see null.
        savedNumbers = preferences.getStringSet("numbers", null);
        if (savedNumbers == null)
            savedNumbers = new HashSet<>();
        // The radius and country lists must be filled before eventHandling builds spinner adapters
        // from them. initializeUi must run before eventHandling so the views exist when listeners
        // are attached.
        setUpDistanceList();
        loadCountryFromCsv(context);
        initializeUi();
        eventHandling();
        // Builds the map dialog now. The map itself arrives later through onMapReady.
        dialogMap();
        // Offline, the popup's only button closes the activity, so the form is never shown without
        // a connection.
        if (new Connectivity(Registration.this).isAvailable())
            getUserDetails();
        else
            showInternetErrorPopup();
        // On API 28 and above this opens a settings screen over the form that is already set up.
        requestPermission();
    }

    private void setupToolBar() {
        // Replaces the default action bar with a custom layout, then shows and tints its title
        // view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_activity);
        text_title = findViewById(R.id.ab_title);
        text_title.setVisibility(View.VISIBLE);
        text_title.setText(R.string.activation);
        text_title.setTextColor(ContextCompat.getColor(this, (R.color.header_bar_registration)));
    }

    /**
     * Fills countryList, countryAlpha and the two maps from a bundled CSV asset; those fields are
     * what callers use. Each row is split on commas: column 0 is the country name, column 1 the
     * short code, and, when there are more than two columns, the last one becomes the emergency
     * number.
     */
    private List<String[]> loadCountryFromCsv(Context context) {
        countryList = new ArrayList<>();
        // Keeping the prompt at index 0 aligns spinner positions with this list, which
        // initializeCompanySpinner relies on when it calls countryList.get(pos).
        countryList.add("Select country from list");
        countryAlpha = new ArrayList<>();
        countryNameHashMap = new HashMap<>();
        countryNumberHashMap = new HashMap<>();
        String[] currentLine;
        String line;
        List<String[]> resultList = new ArrayList<>();

        final AssetManager assetManager = context.getAssets();
        final InputStream stream;
        try {
            stream = assetManager.open("emergency_number_list_tidied.csv");
        } catch (IOException e) {
            e.printStackTrace();
            // When the asset cannot be opened, countryList holds only the prompt, so the country
            // spinner offers nothing else.
            return resultList;
        }
        final InputStreamReader streamReader = new InputStreamReader(stream);
        // try-with-resources closes the reader and, through it, the asset stream. A read error
        // part way through keeps the rows loaded so far.
        try(final BufferedReader bufferedReader = new BufferedReader(streamReader)) {
            while ((line = bufferedReader.readLine()) != null) {
                // Example: the row "Name, AB, x, 999" yields countryList "Name", countryAlpha
                // "AB", countryNameHashMap AB→Name and countryNumberHashMap Name→999.
                currentLine = line.split(",");
                countryList.add(currentLine[0].trim());
                countryAlpha.add(currentLine[1].trim());
                countryNameHashMap.put(currentLine[1].trim(), currentLine[0].trim());
                // A row with only a name and a code gets no number, so initializeCompanySpinner
                // offers just the prompt and Other for that country.
                if (currentLine.length > 2)
                    countryNumberHashMap.put(currentLine[0].trim(), currentLine[currentLine.length - 1].trim());
            }
        } catch (IOException ignored) { }

        return resultList;
    }

    private void setUpDistanceList() {
        // The prompt at index 0 maps to radius "0" in the range spinner listener. Every other
        // label is sent as typed here.
        radiusList = new ArrayList<>();
        radiusList.add("Select Radius (KM)");
        radiusList.add("1");
        radiusList.add("3");
        radiusList.add("5");
        radiusList.add("10");
        radiusList.add("20");
        radiusList.add("50");
        radiusList.add("100");
    }

    /**
     * Builds the GoogleApiClient if it has not been built yet.
     */

    private void buildGoogleApiClient() {
        // Repeated calls keep the first client, which onStart and onResume connect and onStop
        // disconnects.
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).addConnectionCallbacks(this).build();
    }

    private void initializeUi() {

        otherCompanyName = (EditText) findViewById(R.id.other_emergency_company_name);
        // Only letters and spaces can be typed into the other-company name field; see
        // getEditTextFilter.
        otherCompanyName.setFilters(new InputFilter[]{getEditTextFilter()});
        otherCompanyNo = (EditText) findViewById(R.id.other_emergency_company_number);
        linkTextView = (TextView) this.findViewById(R.id.link_textview);
        // findViewById returns null when the id is absent from the inflated layout, and this check
        // keeps that case from crashing.
        if (linkTextView != null) {
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        tvAuraLink = (TextView) this.findViewById(R.id.tv_auralink);
        tvAuraLink.setClickable(true);
        tvAuraLink.setMovementMethod(LinkMovementMethod.getInstance());
        auraTermConditionDialog();
        notifyUsersCB = (CheckBox) findViewById(R.id.notify_contact);
        sent_notification = (CheckBox) findViewById(R.id.send_notification);
        sound_notification = (CheckBox) findViewById(R.id.sound_notification);
        isShakeActivated = (CheckBox) findViewById(R.id.isShakeActivated);
        shareMyLocation = (CheckBox) findViewById(R.id.share_my_location);
        recieveLocationNotification = (CheckBox) findViewById(R.id.recieve_panic_notification);
        auraTermsCondition = (CheckBox) findViewById(R.id.chkb_auraservice);
        // Defaults when nothing is stored: notify contacts and send notification start on, mute
        // and shake start off.
        notifyUsersCB.setChecked(preferences.getBoolean("notify_contact", true));
        sent_notification.setChecked(preferences.getBoolean("send_notification", true));
        sound_notification.setChecked(preferences.getBoolean("muteAlerts", false));
        isShakeActivated.setChecked(preferences.getBoolean("isShakeActivated", false));
        preferences.edit().putBoolean("IS_COUNTRY_SA", false).apply();
        // Stays hidden until a South Africa choice shows it, in the country listener or in
        // setValuesToForm.
        auraTermsCondition.setVisibility(View.GONE);
        preferences.edit().putBoolean("isAuraServiceActive", true).apply();
        genderLayout = (LinearLayout) findViewById(R.id.gender_layout);
        vehicleDetailsLayout = (LinearLayout) findViewById(R.id.vehicle_details_layout);
        termsAndCondtionLayout = (RelativeLayout) findViewById(R.id.terms_condition_layout);
        notifyResponder = (CheckBox) findViewById(R.id.send_responder_notification);
        // Stays hidden until hideFieldsOnCompanySelection shows it for the listed companies.
        notifyResponder.setVisibility(View.GONE);
        tvCurrentLocation = (TextView) findViewById(R.id.tv_current_location);
        tvMapLocation = (TextView) findViewById(R.id.tv_map_location);
        locationByGps = (LinearLayout) findViewById(R.id.ll_location_bygps);
        locationByMap = (LinearLayout) findViewById(R.id.ll_location_bymap);
        locationProgressBar = (ProgressBar) findViewById(R.id.progress_bar_small);
        // map_text and current_text record which location source was used last, so that source's
        // label stays highlighted on later launches.
        if (preferences.getBoolean("map_text", false))
            tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
        if (preferences.getBoolean("current_text", false))
            tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));

        // form fields
        contact1ET = (AutoCompleteTextView) findViewById(R.id.contact1);
        contact2ET = (AutoCompleteTextView) findViewById(R.id.contact2);
        contact3ET = (AutoCompleteTextView) findViewById(R.id.contact3);
        contact4ET = (AutoCompleteTextView) findViewById(R.id.contact4);
        contact5ET = (AutoCompleteTextView) findViewById(R.id.contact5);
        fnameET = (EditText) findViewById(R.id.firstName);
        lnameET = (EditText) findViewById(R.id.lastName);
        emailET = (EditText) findViewById(R.id.email);
        cemailET = (EditText) findViewById(R.id.confirm_email);
        mobileET = (EditText) findViewById(R.id.mobile);
        companyNumberET = (EditText) findViewById(R.id.emergency_number);
        rdBtnmale = (RadioButton) findViewById(R.id.rdbtn_male);
        rdBtnFemale = (RadioButton) findViewById(R.id.rdbtn_female);
        etVehicleMake = (EditText) findViewById(R.id.et_vehical_make);
        etVehicleModel = (EditText) findViewById(R.id.et_vehical_model);
        etVehicleColor = (EditText) findViewById(R.id.et_vehical_color);
        etVehicleRegNo = (EditText) findViewById(R.id.et_vehical_regno);
        addImage = (ImageView) findViewById(R.id.thumbnail);
        addImgProgressBar = (ProgressBar) findViewById(R.id.progbar_add_image);
        progressBarOnSubmit = (ProgressBar) findViewById(R.id.probar_onsubmit);
        companySpinner = findViewById(R.id.spinner);
        countrySpinner = findViewById(R.id.spinnerCountry);
        spinnerRange = findViewById(R.id.spinnerRange);
        btnRegisterUser = (Button) findViewById(R.id.btn_save_details);
        // checkIsCompanyChanged iterates these fixed names. The same names also appear in the
        // fixed set that hideFieldsOnCompanySelection checks.
        companyCheckList = new ArrayList<>();
        companyCheckList.add("Marlands Community Policing");
        companyCheckList.add("First Response Panic and Medical");
        companyCheckList.add("Armour-Me");

    }



    private void eventHandling() {
        // Attaches every listener. Several checkbox listeners write their preference at once, so a
        // toggle persists even if the form is never submitted; checkBox() writes them all again on
        // submit.
        tvAuraLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Each radio button stores the gender in the field that validate and the upload read, and
        // also under "aura_gender", which setValuesToForm reads back to restore the choice.
        rdBtnFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putString("aura_gender", "female").apply();
                    gender = "female";
                }
            }
        });
        rdBtnmale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putString("aura_gender", "male").apply();
                    gender = "male";
                }
            }
        });
        // Writes the mute preference as soon as the box changes.
        sound_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("muteAlerts", isChecked).apply();
            }
        });

        isShakeActivated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("isShakeActivated", isChecked).apply();
            }
        });
        // Asks for confirmation only when the box is turned on while the stored value is still
        // off. checkBox() writes the preference on submit, and declining the dialog unchecks the
        // box.
        shareMyLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !preferences.getBoolean("shareMyLocation", false)) {
                    showShareLocationConfirmationDialog();
                }
            }
        });

        notifyResponder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(TAG, "onCheckedChanged: notify_responder");
                preferences.edit().putBoolean("notify_responder", isChecked).apply();
            }
        });

        // Programmatic setChecked calls from onResume, setValuesToForm and
        // hideFieldsOnCompanySelection also reach this listener when they change the state, so
        // they can open the terms dialog too.
        auraTermsCondition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("isAuraServiceActive", isChecked).apply();
                preferences.edit().putBoolean("IS_TERMS_ACCEPTED", isChecked).apply();

                if (isChecked) {
                    auraTermCondtionDialog.show();
                }
            }
        });

        locationByGps.setOnClickListener(this);
        locationByMap.setOnClickListener(this);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countryList);
        countrySpinner.setAdapter(dataAdapter);

        ArrayAdapter<String> dataRangeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, radiusList);
        spinnerRange.setAdapter(dataRangeAdapter);
        // Position 0 is the prompt and leaves radius at "0". Any other position sends its label,
        // so position 4 gives "10".
        spinnerRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    radius = "0";
                else
                    radius = spinnerRange.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs for user picks and for programmatic setSelection calls. The emergency number is
        // cleared before the company list is rebuilt, so a number from the previous country cannot
        // remain.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryName = countrySpinner.getSelectedItem().toString();
                companyNumberET.setText("");
                // initializeCompanySpinner reads countryName, so that field must be set above
                // first.
                initializeCompanySpinner(position);
                if (countryName.equalsIgnoreCase("South Africa")) {
                    preferences.edit().putBoolean("IS_COUNTRY_SA", true).apply();
                    auraTermsCondition.setVisibility(View.VISIBLE);
                } else {
                    preferences.edit().putBoolean("IS_COUNTRY_SA", false).apply();
                    auraTermsCondition.setVisibility(View.GONE);
                }
                // Passing the country name lets South Africa show the extra fields before any
                // company is picked. A later company pick calls the method again with the company
                // name.
                hideFieldsOnCompanySelection(countryName);
                countrySpinnerCount = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // On finger-up, if the adapter holds only the prompt (no country chosen yet), a popup asks
        // for the country. Returning true consumes the touch so the empty dropdown does not open.
        companySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e(TAG, " companySpinner setOnTouchListener: " + !isCountryPopupOpened + " -- " + (companySpinner.getAdapter().getCount() < 2));
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    flagCompanySpinner = true;
                    if (!isCountryPopupOpened && companySpinner.getAdapter().getCount() < 2) {
                        showSelectCountryPopup();
                        return true;
                    }
                }
                return false;
            }
        });
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                companySpinnerCount = position;
                if (position == 0) {
                    // Clears the number only after a real touch, so the programmatic selection of
                    // 0 during setup keeps a restored number.
                    if (flagCompanySpinner)
                        companyNumberET.setText("");
                } else {
                    String item = parent.getItemAtPosition(position).toString().trim();
                    if (item.equalsIgnoreCase("Other")) {
                        setVisibleOther();
                        editor = preferences.edit();
                        editor.putInt("OTHER_POSITION", position);
                        editor.apply();
                        getCurrentCompanyDetails(item);
                        hideFieldsOnCompanySelection("Other");
                        // Removes only the numbers that an earlier company choice prefilled.
                        clearContact();
                    } else {
                        setInVisibleOther();
                        // Keeps the text before " @". The labels built in this class carry no "
                        // @", so the whole label is usually kept.
                        companyName = item.split(" @")[0];
                        hideFieldsOnCompanySelection(companyName);
                        Log.d(TAG, "onItemSelected: " + companyName);
                        getCurrentCompanyDetails(companyName);

                        // For South Africa the number list from processList sits one index lower
                        // than the spinner because of the prompt, so position 3 reads
                        // companyNumbersList.get(2).
                        if (companyNumbersList != null && countryName.equalsIgnoreCase("South Africa")) {
                            companyNumberET.setText(companyNumbersList.get(position - 1));
                        } else {
                            // For other countries the number is the part of the label after a
                            // hyphen: "X Emergency Services-112" splits into "X Emergency
                            // Services" and "112". A label without a hyphen leaves the field
                            // unchanged.
                            Adapter comboBox_adapter = companySpinner.getAdapter();
                            List<String> values = new ArrayList();
                            for (int fixValueNumber = 0; fixValueNumber < comboBox_adapter.getCount(); fixValueNumber++) {
                                values.add((String) comboBox_adapter.getItem(fixValueNumber));
                            }
                            String itemText = values.get(position);
                            String[] arr = itemText.split("-");
                            if (arr.length > 1) {
                                companyNumberET.setText(arr[1]);
                            }
                        }
                        // Known company names prefill particular contact slots from string
                        // resources, and any other name clears earlier prefills. A name that
                        // matches the outer check skips both.
                        if (!companyName.contains("SA CAN")) {
                            if (companyName.contains("Plett Security")) {
                                contact4ET.setText(getString(R.string.sms_number_plett_1));
                                contact5ET.setText(getString(R.string.sms_number_plett_2));
                            } else if (companyName.contains("Marland") || companyName.contains("First Response")) {
                                contact4ET.setText(getString(R.string.sms_number_mcp_1));
                                contact5ET.setText(getString(R.string.sms_number_mcp_2));
                            } else if (companyName.contains("Easy Security")) {
                                contact5ET.setText(getString(R.string.sms_number_ess_1));
                            } else if (companyName.contains("Ramsgate CPF")) {
                                contact1ET.setText(getString(R.string.sms_number_rams_1));
                                contact2ET.setText(getString(R.string.sms_number_rams_2));
                            } else if (companyName.contains("Secure Alert")) {
                                contact5ET.setText(getString(R.string.secure_alert_sms));
                            } else {
                                clearContact();
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnRegisterUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });
    }

    /**
     * Empties a contact field only while it still holds one of the numbers the company picker
     * prefills, so numbers the user typed survive. Slots 1, 2, 4 and 5 are checked; slot 3 is not
     * touched.
     */
    private void clearContact() {
        if (contact4ET.getText().toString().equals(getString(R.string.sms_number_plett_1)) || contact4ET.getText().toString().equals(getString(R.string.sms_number_mcp_1))) {
            contact4ET.setText("");
        }
        if (contact5ET.getText().toString().equals(getString(R.string.sms_number_sacan)) || contact5ET.getText().toString().equals(getString(R.string.sms_number_plett_2)) ||
                contact5ET.getText().toString().equals(getString(R.string.sms_number_ess_1)) || contact5ET.getText().toString().equals(getString(R.string.sms_number_mcp_2))
                || contact5ET.getText().toString().equals(getString(R.string.sms_number_mobwatch_2)) || contact5ET.getText().toString().equals(getString(R.string.secure_alert_sms))) {
            contact5ET.setText("");
        }
        if (contact1ET.getText().toString().equals(getString(R.string.sms_number_rams_1))) {
            contact1ET.setText("");
        }
        if (contact2ET.getText().toString().equals(getString(R.string.sms_number_rams_2))) {
            contact2ET.setText("");
        }
    }

    /**
     * Rebuilds the company spinner for the country at position pos. Position 0 leaves only the
     * prompt. A country other than South Africa gets its list built right here; South Africa gets
     * its list from the server, and processList installs that adapter later. The previous company
     * is selected again only when this country equals the one saved after the last successful
     * registration.
     */
    protected void initializeCompanySpinner(int pos) {
        if (pos == 0) {
            companyNameList = new ArrayList<>();
            companyNameList.add(0, "Select from list or enter other number");
            ArrayAdapter<String> companyDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    companyNameList);
            companySpinner.setAdapter(companyDataAdapter);
            setInVisibleOther();
        } else {
            countrySelected = countryList.get(pos).trim();
            if (!countrySelected.equals("")) {
                Log.e(TAG, "initializeCompanySpinner: " + !countrySelected.equalsIgnoreCase("South Africa"));
                if (!countrySelected.equalsIgnoreCase("South Africa")) {
                    companyNameList = new ArrayList<>();
                    companyNameList.add(0, "Select from list or enter other number");
                    if (countryNumberHashMap.get(countrySelected) != null)
                        companyNameList.add(countrySelected + " Emergency Services-" + countryNumberHashMap.get(countrySelected));
                    companyNameList.add("Other");
                    ArrayAdapter<String> companyDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                            companyNameList);
                    companySpinner.setAdapter(companyDataAdapter);
                    setInVisibleOther();
                } else {
                    // The request is asynchronous, so until the response arrives the spinner keeps
                    // its previous adapter, and the selection code below runs against that
                    // adapter.
                    if (new Connectivity(Registration.this).isAvailable())
                        getCompanyListFromServer();
                    else
                        showInternetErrorPopup();
                }
                if (countryName.equalsIgnoreCase(preferences.getString("countryName", ""))) {
                    int count = 0;
                    if (!countryName.equalsIgnoreCase("South Africa")) {
                        if (companyName != null) {
                            // getCompanyIndex matches by substring, so a stored "Other" finds the
                            // Other entry. No match gives 0, the prompt.
                            count = getCompanyIndex();
                            companySpinner.setSelection(count);
                        } else {
                            companySpinner.setSelection(0);
                        }
                    } else {
                        Adapter companyComboBox_adapter = companySpinner.getAdapter();
                        List<String> companyValues = new ArrayList();
                        for (int fixValueNumberCompany = 0; fixValueNumberCompany < companyComboBox_adapter.getCount(); fixValueNumberCompany++) {
                            companyValues.add((String) companyComboBox_adapter.getItem(fixValueNumberCompany));
                        }
                        count = companyValues.indexOf(companyName);
                        companySpinner.setSelection(count);
                    }
                } else {
                    // A country other than the saved one starts from the prompt and drops any
                    // other-company text.
                    companySpinner.setSelection(0);
                    otherCompanyNo.setText("");
                    otherCompanyName.setText("");
                }
            }
        }
    }

    /**
     * Requesting permission for system alert windows. (Android version 9 and above)
     */
    private void requestPermission() {
        // Runs only on API 28 and above, and only until the grant has been recorded.
        // onActivityResult calls back here each time the user returns without granting, so the
        // settings screen reopens until permission is given.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && !preferences.getBoolean("overlay_permission_granted", false)) {
            Intent overlaySettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(overlaySettingsIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Method to get list of companies from server.
     */
    private void getCompanyListFromServer() {
        // POSTs the device id, encrypted into a single "token" form field, and expects an
        // encrypted JSON reply whose data.response array lists the companies. Ordinary companies
        // keep server order. The two names handled in the first branches are held aside and
        // appended after all of them, which puts Other last. companyList gets "name@number"
        // strings and companyDetailList the model at the same index.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                Constants.RESPONDER_GET_COMPANIES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                    // If decryption fails, response becomes null, the JSON parse below then fails
                    // inside the try, and both lists stay empty.
                    response = aesBase64Wrapper.decodeAndDecrypt(response);

                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                Log.d(TAG, "getCompanyListFromServer:onResponse: " + response);
                companyList = new ArrayList<>();
                companyDetailList = new ArrayList<>();
                String acme = "", other = "";
                CompaniesModel acmesecurity = new CompaniesModel();
                CompaniesModel othersecurity = new CompaniesModel();
                try {
                    JSONObject arrayData = new JSONObject(response);
                    JSONArray jsonArray = arrayData.getJSONObject("data").getJSONArray("response");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        jsonObject = new JSONObject(String.valueOf(jsonObject));
                        String company_name = jsonObject.getString("company_name");
                        String security_number = jsonObject.getString("security_number");
                        String company_image = jsonObject.getString("company_image");
                        String country = jsonObject.getString("country");
                        String is_responder_partner = jsonObject.getString("is_responder_partner");
                        Log.e(TAG, "getCompanyListFromServer onResponse: " + company_name + "--" + security_number);

                        if (company_name.equalsIgnoreCase("ACME Security")) {
                            acme = company_name.trim() + "@" + security_number;
                            acmesecurity.setCompanyName(company_name);
                            acmesecurity.setCountryName(country);
                            acmesecurity.setCompanyImage(company_image);
                            acmesecurity.setSecurityNumber(security_number);
                            acmesecurity.setIsResponderPartner(is_responder_partner);
                        } else if (company_name.equalsIgnoreCase("Other")) {
                            other = company_name.trim() + "@" + security_number;
                            othersecurity.setCompanyName(company_name);
                            othersecurity.setCountryName(country);
                            othersecurity.setCompanyImage(company_image);
                            othersecurity.setSecurityNumber(security_number);
                            othersecurity.setIsResponderPartner(is_responder_partner);
                        } else if (company_name.trim().length() > 0 && security_number.length() > 0) {
                            companyList.add(company_name.trim() + "@" + security_number);
                            companyDetailList.add(new CompaniesModel(company_name, is_responder_partner, company_image, country, security_number));
                        }
                    }
                    // Added after the loop so these two entries come after every ordinary company
                    // in both lists.
                    companyList.add(acme);
                    companyDetailList.add(acmesecurity);
                    companyList.add(other);
                    companyDetailList.add(othersecurity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // processList runs only when parsing produced at least one entry.
                        if (companyList.size() > 0)
                            processList(companyList);
                    }
                });
                progressBarOnSubmit.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    NetworkResponse response = error.networkResponse;
                    Log.d(TAG, "getCompanyListFromServer:Error:   " + error.toString());
                    // Only an error body carrying a JSON "Message" field produces a toast.
                    // Timeouts and bodies that cannot be parsed are only logged.
                    if (response != null) {
                        String json = new String(response.data);
                        JSONObject jsonObj = new JSONObject(json);
                        String msg = jsonObj.getString("Message");
                        Toast.makeText(Registration.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.GONE);
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("imei", imei_no);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedString = aesBase64Wrapper.encryptAndEncode(jsonBody.toString());
                params.put("token", encryptedString);
                Log.d(TAG, "getCompanyListFromServer:JSON:       " + jsonBody.toString());
                Log.d(TAG, "getCompanyListFromServer:Encypted JSON:       " + encryptedString);
                Log.d(TAG, "getCompanyListFromServer:Request:     " + params.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };
        // Timeout and retry count come from NetWorkRequestConfig. Every Volley request in this
        // class uses the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }


    // read the stored firebase token
    private void gcm_id() {
        // Reads the token from a separate preferences file, not the default one. It is null when
        // nothing is stored, and the upload then omits device_token.
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("successive_firebase", 0);
        regId = pref.getString("regId", null);
        Log.d(TAG, "token::  "+regId);
    }

    /**
     * Asks the server for the record tied to this device id. When the decrypted reply has
     * data.success "1" it fills the form through setValuesToForm. Any other success value wipes
     * the default preferences and shows the first-time information popup, so this is also the path
     * for a new user.
     */
    private void getUserDetails() {
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, Constants.GET_USER_DETAILS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "EncryptedResponse: "+response);
                try {
                    AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                    response = aesBase64Wrapper.decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                Log.d(TAG, "GETUserDetails:onResponse: " + response);
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    String success = data.getString("success");
                    if (success.equalsIgnoreCase("1")) {
                        setValuesToForm(data);
                    } else {
                        // clear() removes every key in the default preferences, including
                        // check_load, so the next successful upload counts as a first
                        // registration.
                        preferences.edit().clear().apply();
                        showInformationPopup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressBarOnSubmit.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    com.android.volley.NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String json = new String(response.data);
                        JSONObject jsonObj = new JSONObject(json);
                        String msg = jsonObj.getString("Message");
                        Toast.makeText(Registration.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBarOnSubmit.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("imei", imei_no);
                    jsonBody.put("security_company_name", companyName);
                    // A non-blank stored company_name replaces the in-memory companyName put
                    // above.
                    if (!getCompanyName(Registration.this.context, "company_name").trim().equals("")) {
                        jsonBody.put("security_company_name", getCompanyName(Registration.this.context, "company_name").trim());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedString = aesBase64Wrapper.encryptAndEncode(jsonBody.toString());
                params.put("token", encryptedString);
                Log.d(TAG, "JSON:GETUserDetails: " + jsonBody.toString());
                Log.d(TAG, "Encypted JSON:GETUserDetails:    " + encryptedString);
                Log.d(TAG, "Request:GETUserDetails:  " + params.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    private String getRegistrationDate() {
        // Day-month-year with a two-digit day and month and a four-digit year, in the device's
        // default locale.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(c.getTime());
    }

    private String getNetwork() {
        // SIM operator name from TelephonyManager, sent as network_provider.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperatorName();
    }

    private String getCountryAlpha() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimCountryIso();
    }

    private String getDeviceName() {
        // Capitalises the first letter of the manufacturer only: "acme" and "Model1" give "Acme
        // Model1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
    }

    @SuppressLint("HardwareIds")
    public String getIMEI() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // Without READ_PHONE_STATE the empty result makes validate stop with an IMEI error, and
        // device_name and network_provider stay unset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String deviceId = telephonyManager.getDeviceId();
        Log.e(TAG, "getIMEI: BEFORE "+deviceId);
        if(deviceId == null)
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e(TAG, "getIMEI: AFTER "+deviceId);
        device_name = getDeviceName();
        network_provider = getNetwork();
        return deviceId;
    }

    /**
     * One spinner shared by every network call on this screen. Each request shows it and its
     * handlers hide it again.
     */
    private ProgressBar progressBarOnSubmit;

    /**
     * Sends one message to each contact in turn on its own thread, pausing 30 seconds after every
     * send. With three contacts the last text goes out about 60 seconds after the first. Any
     * exception, including an interrupt during sleep, ends the loop for the remaining contacts.
     */
    class SMSSender extends Thread {

        String message = null;
        List<String> contacts = null;
        Context context;

        public SMSSender(Context context, String msg, List<String> contacts) {
            this.context = context;
            this.message = msg;
            this.contacts = contacts;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    sendSMS(contacts.get(i).trim(), message);
                    sleep(30 * 1000);
                    Log.e(TAG, "run: RUNNING");
                    System.out.println(contacts.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the form and stores the profile and vehicle fields before validation, so they persist
     * even when validation fails. It derives companyName and companyNumber from the spinner or
     * from the other-company fields. Only when validate passes does it persist the toggles, load
     * the messaging token, text new contacts, optionally start the third-party account calls, and
     * start the upload.
     */
    private void registerUser() {

        fname = fnameET.getText().toString().trim();
        lname = lnameET.getText().toString().trim();
        email = emailET.getText().toString().trim();
        cemail = cemailET.getText().toString().trim();
        mobile = mobileET.getText().toString().trim();
        vehicleMake = etVehicleMake.getText().toString() != null ? etVehicleMake.getText().toString().trim() : "";
        vehicleModel = etVehicleModel.getText().toString() != null ? etVehicleModel.getText().toString().trim() : "";
        vehicleColor = etVehicleColor.getText().toString() != null ? etVehicleColor.getText().toString().trim() : "";
        vehicleRegNo = etVehicleRegNo.getText().toString() != null ? etVehicleRegNo.getText().toString().trim() : "";
        // The four vehicle fields joined with a comma and four spaces, e.g. "Make,    Model,
        // Red,    ABC1".
        vehicle_details = vehicleMake + ",    " + vehicleModel + ",    " + vehicleColor + ",    " + vehicleRegNo;

        editor = preferences.edit();
        editor.putString("fname", fname);
        editor.putString("lname", lname);
        editor.putString("email", email);
        editor.putString("mobile", mobile);
        editor.putString("vehicle_make", vehicleMake);
        editor.putString("vehicle_model", vehicleModel);
        editor.putString("vehicle_color", vehicleColor);
        editor.putString("vehicle_regno", vehicleRegNo);
        editor.apply();
        companyNumber = companyNumberET.getText().toString().trim();
        // The label is cut at "@", and position 0 (the prompt) gives null, which validate reports
        // as no company. A label containing "UCT" keeps its full text.
        companyName = companySpinner.getSelectedItem().toString();
        if (!companyName.contains("UCT"))
            companyName = companySpinner.getSelectedItemPosition() != 0 ? companySpinner.getSelectedItem().toString().split("@")[0] : null;
        // For Other, the real name and number come from the free-text fields and are saved under
        // COMPANY_NAME and COMPANY_NUMBER. commit() writes them synchronously, and processList and
        // setValuesToForm later read COMPANY_NAME to recognise and restore the choice.
        if (companyName != null && (companyName.equalsIgnoreCase("Other") || companyName.equalsIgnoreCase("Other -111") || companyName.equalsIgnoreCase("Other @111"))) {

            if (companyName.contains("-"))
                companyName = companySpinner.getSelectedItemPosition() != 0 ? companySpinner.getSelectedItem().toString().split("-")[0] : null;
            else
                companyName = companySpinner.getSelectedItemPosition() != 0 ? companySpinner.getSelectedItem().toString() : null;
            companyNumber = otherCompanyNo.getText().toString().trim();
            String otherName = otherCompanyName.getText().toString().trim();
            editor = preferences.edit();
            editor.putString("COMPANY_NUMBER", companyNumber);
            editor.putString("COMPANY_NAME", otherName);
            editor.commit();
        }
        contact1 = contact1ET.getText().toString().trim();
        contact2 = contact2ET.getText().toString().trim();
        contact3 = contact3ET.getText().toString().trim();
        contact4 = contact4ET.getText().toString().trim();
        contact5 = contact5ET.getText().toString().trim();

        // Nothing is sent, stored as toggles or texted unless every check passes.
        if (validate()) {
            checkBox();
            gcm_id();
            if (new Connectivity(Registration.this).isAvailable()) {
                sendSmsToSelectedContact(); // SEND SMS TO SELECT CONTACT
                // The third-party account calls run only when isPurchased is set. Without a cached
                // access token, AuraApis requests a token first.
                if (preferences.getBoolean("isPurchased", false)) {
                    if (preferences.getString("aura_access_token", "").equalsIgnoreCase(""))
                        new AuraApis(Registration.this).getAuraAccessToken();
                    else
                        new AuraApis(Registration.this).createAuraServiceUser(preferences.getString("aura_access_token", ""), preferences.getString("email", ""));
                }
                Log.e(TAG, "registerUser: " + radius);
                // The upload starts after the SMS thread is launched, and the two run
                // independently.
                new UploadDataToURl().execute();
            } else
                showInternetErrorPopup();
        }
    }

    private final void focusOnView(View view) {
        // Focuses the view and then scrolls it to its own top offset.
        view.requestFocus();
        view.scrollTo(0, view.getTop());
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so the user sees one
     * error at a time. Contact 1 is required. Contacts 2 to 5 may be empty because
     * validPhoneNumber accepts an empty string. Gender is required only while isCompanyNameInList
     * is false.
     */
    private boolean validate() {

        if (imei_no == null || imei_no.length() == 0) {
            showErrorDialog("IMEI Not Found!");
            return false;
        } else if (fname.length() == 0) {
            fnameET.setError("First name required!");
            focusOnView(fnameET);
            return false;
        } else if (lname.length() == 0) {
            lnameET.setError("Surname required!");
            focusOnView(lnameET);
            return false;
        } else if (gender.equalsIgnoreCase("") && !(isCompanyNameInList)) {
            showErrorDialog("Please Check Male or Female");
            return false;
        } else if (email.length() == 0) {
            emailET.setError("Email required!");
            focusOnView(emailET);
            return false;
        } else if (validEmail(email)) {
            emailET.setError("Email not vaild!");
            focusOnView(emailET);
            return false;
        } else if (cemail.length() == 0) {
            cemailET.setError("Confirm email!");
            focusOnView(cemailET);
            return false;
        } else if (validEmail(cemail)) {
            cemailET.setError("Email not vaild!");
            focusOnView(cemailET);
            return false;
        } else if (!cemail.equals(email)) {
            cemailET.setError("Confirm email not matched!");
            focusOnView(cemailET);
            return false;
        } else if (mobile.length() == 0) {
            mobileET.setError("Mobile number required!");
            focusOnView(mobileET);
            return false;
        } else if (!validPhoneNumber(mobile)) {
            mobileET.setError("Please enter correct Mobile number required!");
            focusOnView(mobileET);
            return false;
        } else if (companyName == null) {
            Toast.makeText(context, "Please select a security company.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (companyNumber.length() == 0 || companyName.length() == 0) {
            if (companyNumberET.getVisibility() == View.VISIBLE) {
                companyNumberET.setError("Emergency number required!");
                focusOnView(companyNumberET);
            } else if (otherCompanyName.getVisibility() == View.VISIBLE && companyName.length() == 0) {
                otherCompanyName.setError("Company name required!");
                focusOnView(otherCompanyName);
            } else if (otherCompanyNo.getVisibility() == View.VISIBLE && companyNumber.length() == 0) {
                otherCompanyNo.setError("Emergency number required!");
                focusOnView(otherCompanyNo);
            }
            return false;
        } else if (contact1.length() == 0) {

            contact1ET.setError("Required!");
            focusOnView(contact1ET);
            return false;

        } else if (!validPhoneNumber(contact1)) {
            contact1ET.setError("Please enter correct contact number!");
            focusOnView(contact1ET);
            return false;
        } else if (!validPhoneNumber(contact2)) {
            contact2ET.setError("Please enter correct contact number!");
            focusOnView(contact2ET);
            return false;
        } else if (!validPhoneNumber(contact3)) {
            contact3ET.setError("Please enter correct contact number!");
            focusOnView(contact3ET);
            return false;
        } else if (!validPhoneNumber(contact4)) {
            contact4ET.setError("Please enter correct contact number!");
            focusOnView(contact4ET);
            return false;
        } else if (!validPhoneNumber(contact5)) {
            contact5ET.setError("Please enter correct contact number!");
            focusOnView(contact5ET);
            return false;
        } else if (radius.equalsIgnoreCase("0")) {
            Toast.makeText(context, "Please Select Distance.", Toast.LENGTH_LONG).show();
            return false;
        } else if (lat_ == 0.0 && log_ == 0.0) {
            tvCurrentLocation.setError("Please Select Location");
            focusOnView(tvCurrentLocation);
            return false;
        }
        return true;

    }

    /**
     * The OK button moves focus to the surname field whatever the message is.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                focusOnView(lnameET);
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Rejects only a non-empty string made entirely of '0' characters; everything else passes.
     * "000" gives false, while "0821" and "" give true. Other characters are not checked.
     */
    public boolean validPhoneNumber(String mobile) {
        if (mobile.length() != 0) {
            int flag = 0;
            for (int i = 0; i < mobile.length(); i++) {
                if (mobile.charAt(i) != '0') {
                    flag++;
                    break;
                } else
                    continue;
            }
            if (flag == 0)
                return false;
        }

        return true;
    }

    private boolean validEmail(String email) {
        // Inverted on purpose for callers: true means the text does not match Android's email
        // address pattern.
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Each add-contact button opens ContactList with a request code equal to its slot, 1 to 5.
     * onActivityResult writes the returned number back into that slot.
     */
    public void openContactList(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.add_cont1:

                i = new Intent(this, ContactList.class);
                startActivityForResult(i, 1);

                break;

            case R.id.add_cont2:

                i = new Intent(this, ContactList.class);
                startActivityForResult(i, 2);

                break;

            case R.id.add_cont3:

                i = new Intent(this, ContactList.class);
                startActivityForResult(i, 3);

                break;

            case R.id.add_cont4:

                i = new Intent(this, ContactList.class);
                startActivityForResult(i, 4);

                break;

            case R.id.add_cont5:
                i = new Intent(this, ContactList.class);
                startActivityForResult(i, 5);

                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String number = "";

        super.onActivityResult(requestCode, resultCode, data);
        // number stays "" when no data came back. The contact slots use it only for RESULT_OK.
        if (data != null)
            number = data.getStringExtra("number");

        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returning without the overlay grant asks again through requestPermission. Once
            // granted, the stored flag stops further prompts.
            if (!Settings.canDrawOverlays(context)) {
                requestPermission();
            } else {
                preferences.edit().putBoolean("overlay_permission_granted", true).apply();
            }
        }

        if (requestCode == GPSLocationService.REQUEST_LOCATION_SETTINGS) {
            // If the providers are still off after the user returns from location settings, both
            // location labels go back to white.
            if (!isGpsEnabled()) {
                locationProgressBar.setVisibility(View.GONE);
                locationByGps.setVisibility(View.VISIBLE);
                tvMapLocation.setTextColor(getResources().getColor(R.color.white));
                tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
            }
        }
        switch (requestCode) {
            case 1:

                if (resultCode == RESULT_OK) {

                    contact1ET.setText(number);
                    contact1ET.requestFocus();
                    contact1ET.setSelection(contact1ET.getText().length());
                }

                break;

            case 2:

                if (resultCode == RESULT_OK) {

                    contact2ET.setText(number);
                    contact2ET.requestFocus();
                    contact2ET.setSelection(contact2ET.getText().length());
                }

                break;

            case 3:

                if (resultCode == RESULT_OK) {

                    contact3ET.setText(number);
                    contact3ET.requestFocus();
                    contact3ET.setSelection(contact3ET.getText().length());
                }

                break;

            case 4:

                if (resultCode == RESULT_OK) {

                    contact4ET.setText(number);
                    contact4ET.requestFocus();
                    contact4ET.setSelection(contact4ET.getText().length());
                }

                break;

            case 5:

                if (resultCode == RESULT_OK) {

                    contact5ET.setText(number);
                    contact5ET.requestFocus();
                    contact5ET.setSelection(contact5ET.getText().length());
                }

                break;

        }
        Log.i(TAG, "File Path : " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        // On success the cropped file's URI is kept and shown. loadImage sets photo and photoTaken
        // once Picasso finishes.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                mImageCaptureUri = result.getUri();
                loadImage(addImage, mImageCaptureUri, addImgProgressBar);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                Toast.makeText(
                        this,
                        "Cropping failed: " + result.getError(),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The cases fall through. Losing focus on contact2 shows the "loss focus" toast four
        // times: its own, contact3's, contact4's and the final else. contact5 reaches only the
        // final block, and contact1 returns after a single toast.
        switch (view.getId()) {

            case R.id.contact1:

                if (!hasFocus) {
                    CharSequence tex = "loss focus";
                    Toast tost = Toast.makeText(this, tex, Toast.LENGTH_SHORT);
                    tost.show();
                }

                return;

            case R.id.contact2:

                if (!hasFocus) {
                    CharSequence tex = "loss focus";
                    Toast tost = Toast.makeText(this, tex, Toast.LENGTH_SHORT);
                    tost.show();
                }
                // fall through

            case R.id.contact3:

                if (!hasFocus) {
                    CharSequence tex = "loss focus";
                    Toast tost = Toast.makeText(this, tex, Toast.LENGTH_SHORT);
                    tost.show();
                }
                // fall through

            case R.id.contact4:

                if (!hasFocus) {
                    CharSequence tex = "loss focus";
                    Toast tost = Toast.makeText(this, tex, Toast.LENGTH_SHORT);
                    tost.show();
                }
                // fall through

            case R.id.contact5:

                break;

            default:
                return;
        }
        if (hasFocus) {
            CharSequence tex = "hasFocus";
            Toast tost = Toast.makeText(this, tex, Toast.LENGTH_SHORT);
            tost.show();
        } else {
            CharSequence tex = "loss focus";
            Toast tost = Toast.makeText(this, tex, Toast.LENGTH_SHORT);
            tost.show();
        }
    }


    /**
     * Builds the terms dialog without showing it: a WebView renders a bundled HTML asset with
     * JavaScript on and exposes WebAppInterface to page scripts as "Android". Accept marks the
     * service active, ticks the box and starts the in-app purchase flow.
     */
    private void auraTermConditionDialog() {
        auraTermCondtionDialog = new Dialog(context);
        auraTermCondtionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        auraTermCondtionDialog.setContentView(R.layout.aura_termcondtion_dailog);
        auraTermCondtionDialog.setCancelable(true);
        auraWebview = (WebView) auraTermCondtionDialog.findViewById(R.id.aura_webview);
        auraAccept = (CardView) auraTermCondtionDialog.findViewById(R.id.aura_accept_cv);
        auraAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                auraTermCondtionDialog.dismiss();
                preferences.edit().putBoolean("isAuraServiceActive", true).apply();
                // Ticks the box from the value just written, which is true. The checkbox listener
                // fires only if the box was unchecked.
                auraTermsCondition.setChecked(preferences.getBoolean("isAuraServiceActive", false));
                inAppPurchase.processInAppPurchase();
            }
        });

        auraWebview.setVerticalScrollBarEnabled(true);

        auraWebview.setHorizontalScrollBarEnabled(false);

        auraWebview.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Enable JavaScript
        auraWebview.getSettings().setJavaScriptEnabled(true);

        auraWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        auraWebview.setWebViewClient(new WebViewClient());

        auraWebview.setWebChromeClient(new WebChromeClient());

        auraWebview.loadUrl("file:///android_asset/AuraTermsOfUse.html");
    }

    private GPSLocationService gpsLocationService;

    /**
     * Returns true only when there is a connection, a provider is enabled and GPSLocationService
     * yields a location with a non-zero latitude. It then stores lat_ and log_, records the
     * current location as the active source and toasts. Every other path toasts a reason and
     * returns false.
     */
    private boolean isLocationAvailable() {

        if (new Connectivity(Registration.this).isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (isGpsEnabled()) {
                if (location != null && location.getLatitude() != 0) {
                    try {
                        lat_ = location.getLatitude();
                        log_ = location.getLongitude();
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();

                    String res = "Latitude: " + lat_ + "\n" + "Longitude: " + log_ + "\n" + "Altitude: " + altitude
                            + "\n" + "Accuracy: " + accuracy + "\n" + "Provider: " + provider + "\n";
                    Log.d(TAG, "isLocationAvailable:" + res);

                    locationProgressBar.setVisibility(View.GONE);
                    locationByGps.setVisibility(View.VISIBLE);
                    // Makes the current-location label the highlighted one, both now and on later
                    // launches through initializeUi.
                    editor = preferences.edit();
                    editor.putBoolean("current_text", true);
                    editor.putBoolean("map_text", false);
                    editor.apply();
                    tvMapLocation.setTextColor(getResources().getColor(R.color.white));
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    Toast.makeText(this, "Location Update !", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    locationProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                locationProgressBar.setVisibility(View.GONE);
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Opens the map picker. When both coordinates are non-zero, it marks the existing point and
     * zooms to level 4.
     */
    private void locationByMarker() {
        dialog.show();
        if ((lat_ != 0) && (log_ != 0)) {
            LatLng latLng = null;
            try {
                latLng = new LatLng(lat_, log_);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            if (latLng != null) {
                map.addMarker(new MarkerOptions().position(latLng));
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4));
            }
        }
        // OK only records the map as the chosen source, in preferences and in the label colours.
        // The tap listener in onMapReady writes the coordinates as the user taps. These listeners
        // are attached again on each show, replacing the previous ones.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    editor = preferences.edit();
                    editor.putBoolean("map_text", true);
                    editor.putBoolean("current_text", false);
                    editor.apply();
                    tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    GoogleMap map;
    SupportMapFragment mySupportMapFragment;
    FragmentManager myFragmentManager;

    private void dialogMap() {
        // The map fragment is found through the activity's fragment manager, and getMapAsync hands
        // the map to onMapReady.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_dialog);
        okButton = (TextView) dialog.findViewById(R.id.ok);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        myFragmentManager = getSupportFragmentManager();
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);
    }

    // to check whether gps is enable or not
    private boolean isGpsEnabled() {
        // True when either the GPS or the network provider is on. A provider check that throws
        // counts as off.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled || network_enabled) {
            return true;

        }

        return false;
    }

    private CheckBox shareMyLocation;

    /**
     * Snapshot of every toggle at submit time. It stores them as booleans and copies four of them
     * into the 0/1 ints the upload sends. isAuraServiceActive is forced to true whatever the terms
     * box shows.
     */
    private void checkBox() {
        editor = preferences.edit();

        sendNotificationInt = sent_notification.isChecked() ? 1 : 0;
        shareMyLocationInt = shareMyLocation.isChecked() ? 1 : 0;
        recieveLocationNotificationInt = recieveLocationNotification.isChecked() ? 1 : 0;
        notifyResponderNotificationInt = notifyResponder.isChecked() ? 1 : 0;
        Log.d(TAG, "checkBox: " + "sendNotificationInt:" + sendNotificationInt + "-" + "shareMyLocationInt:" + shareMyLocationInt + "-" + "recieveLocationNotificationInt:"
                + recieveLocationNotificationInt + ":");
        editor.putBoolean("send_notification", sent_notification.isChecked());
        editor.putBoolean("muteAlerts", sound_notification.isChecked());
        editor.putBoolean("isShakeActivated", isShakeActivated.isChecked());
        editor.putBoolean("notify_contact", notifyUsersCB.isChecked());
        editor.putBoolean("shareMyLocation", shareMyLocation.isChecked());
        editor.putBoolean("recieveLocationNotification", recieveLocationNotification.isChecked());
        editor.putBoolean("notify_responder", notifyResponder.isChecked());
        editor.putBoolean("isAuraServiceActive", true);
        Log.e(TAG, "checkBox: notifyResponder-- " + notifyResponder.isChecked());
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Exit restores company_image from the copy that getCurrentCompanyDetails keeps in
        // company_image_new, undoing image changes made during this visit, then closes the screen.
        if (id == R.id.exit) {
            preferences.edit().putString("company_image", preferences.getString("company_image_new", "")).apply();
            finish();
        }

        // Returns true for every item, so items other than exit are consumed without any action.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The GPS button shows the spinner and tries for an immediate fix, and on failure the
        // current-location label goes back to white. The map button opens the picker dialog.
        switch (v.getId()) {

            case R.id.ll_location_bygps:
                this.locationProgressBar.setVisibility(View.VISIBLE);
                if (!isLocationAvailable()) {
                    this.tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));

                }

                break;

            case R.id.ll_location_bymap:
                locationByMarker();
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on each start; onStop disconnects.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume: "+ preferences.getString("company_number", ""));
        super.onResume();

        // Changing the box here runs its listener, which can also write the two terms preferences
        // and open the terms dialog.
        if (preferences.getBoolean("isPurchased", false)) {
            auraTermsCondition.setChecked(true);
        } else {
            auraTermsCondition.setChecked(false);
        }

        try {
            mGoogleApiClient.connect();
        } catch (Exception err) {
            err.printStackTrace();
        }
        // in_front is true from onResume to onPause, recording in preferences whether this screen
        // is in the foreground.
        preferences.edit().putBoolean("in_front", true).apply();

        AppEventsLogger.activateApp(this);
        // Position 0 is skipped, so restoring the positions never clears a choice.
        if (countrySpinnerCount != 0)
            countrySpinner.setSelection(countrySpinnerCount);
        if (companySpinnerCount != 0)
            companySpinner.setSelection(companySpinnerCount);
        // The cropped file is decoded synchronously, downscaled and rotated by decodeMyFile, for
        // an instant preview. Picasso then reloads it and sets photo and photoTaken.
        if (mImageCaptureUri != null) {
            Log.d(TAG, "onResume: " + mImageCaptureUri.getPath());
            photo = decodeMyFile(new File(mImageCaptureUri.getPath()));
            addImage.setImageBitmap(photo);
            loadImage(addImage, mImageCaptureUri, addImgProgressBar);
        } else if (photo_url != null) {
            Log.d(TAG, "onResume: " + photo_url);
            addImgProgressBar.setVisibility(View.VISIBLE);
            Picasso.with(this).load(photo_url).fit().placeholder(R.drawable.notavailable).centerInside()
                    .into(addImage, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {

                            addImgProgressBar.setVisibility(View.GONE);
                            photoTaken = true;
                            BitmapDrawable drawable = (BitmapDrawable) addImage.getDrawable();
                            photo = drawable.getBitmap();
                            Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                        }

                        @Override
                        public void onError() {

                            addImgProgressBar.setVisibility(View.GONE);
                            Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                        }
                    });
        } else {
            addImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.notavailable));
        }

        Log.e(TAG, "onResume: RESPPONDER1" + notifyResponder.isChecked());

    }

    @Override
    protected void onPause() {
        Constants.APP_SECURITY_ID = "2131689520";
        super.onPause();
        // Cleared on every pause so that in_front is false whenever the screen is not in front.
        preferences.edit().putBoolean("in_front", false).apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Disconnect errors are logged and ignored so that stopping always completes.
            mGoogleApiClient.disconnect();
        } catch (Exception err) {
            err.printStackTrace();
        }
        cancelDownload = true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the task held in mRegisterTask when one is set, before the activity is
        // destroyed.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        super.onDestroy();
    }

    AsyncTask<Void, Void, Void> mRegisterTask;

    // Processing Companylist
    @Override
    public void processList(ArrayList<String> companyList) {
        Log.e(TAG, "processList: " + companyList.size());
        ArrayList<String> companyNameList = new ArrayList<>();
        companyNumbersList = new ArrayList<>();

        for (int i = 0; i < companyList.size(); i++) {
            Log.e(TAG, "processList: " + companyList.get(i));
            String companyName = companyList.get(i).split("@")[0];
            String companyNumber = companyList.get(i).split("@")[1];
            companyNameList.add(companyName);
            companyNumbersList.add(companyNumber);
        }
        // The prompt goes in after the loop, so companyNumbersList has no prompt and stays one
        // index behind the spinner.
        companyNameList.add(0, "Select the security company from list*");

        if (countryName.equalsIgnoreCase("South Africa"))
            companySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, companyNameList));

        String otherName = preferences.getString("COMPANY_NAME", "");

        // For the saved country, the stored company is selected again, or Other when the stored
        // name equals the saved other-company name. For a different country the spinner resets to
        // the prompt.
        if (countryName.equalsIgnoreCase(preferences.getString("countryName", ""))) {
            if (this.companyName != null && !this.companyName.equalsIgnoreCase(otherName)) {
                companySpinner.setSelection(companyNameList.indexOf(this.companyName));
                setInVisibleOther();

            } else if (this.companyName != null && this.companyName.equalsIgnoreCase(otherName)) {
                companySpinner.setSelection(companyNameList.indexOf("Other"));
                setVisibleOther();
            }
        } else {
            if (this.companyName != null && !this.companyName.equalsIgnoreCase(otherName)) {
                companySpinner.setSelection(0);
                setInVisibleOther();
            } else if (this.companyName != null && this.companyName.equalsIgnoreCase(otherName)) {
                companySpinner.setSelection(0);
                otherCompanyNo.setText("");
                otherCompanyName.setText("");
                setVisibleOther();
            }
        }
    }

    @Override
    public void processCompaniesList(ArrayList<CompaniesModel> companyDetailList) {
        this.companyDetailList = companyDetailList;
        getCurrentCompanyDetails(getCompanyName(context, "company_name"));
    }

    /**
     * Uploads the registration off the main thread and then routes to the next screen.
     * imageToSendUri links the photo written in onPreExecute to the file part added in
     * doInBackground.
     */
    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean> {

        MultipartUtility multipartUtility;
        Uri imageToSendUri;

        @Override
        protected void onPreExecute() {
            progressBarOnSubmit.setVisibility(View.VISIBLE);

            String cacheDir = getCacheDir().getAbsolutePath();
            FileOutputStream destFile = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permission = { //requesting for permission on runtime.
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    if (checkSelfPermission(permission[0]) != PackageManager.PERMISSION_GRANTED) {
                        // The permission dialog is asynchronous, and this method does not wait for
                        // the user's answer.
                        ActivityCompat.requestPermissions(Registration.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, REQUEST_READ_EXTERNAL_STORAGE);

                    }
                }
                // The app's own cache needs no storage permission.
                destFile = new FileOutputStream(cacheDir + "/myBitamp.png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (photoTaken) {
                // Write the Bitmap to the File.
                photo.compress(Bitmap.CompressFormat.PNG, 100, destFile);
                // Now set the URI of the new File.
                imageToSendUri = Uri.parse(cacheDir + "/myBitamp.png");
            }
            try {
                if (destFile != null) destFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {

            boolean registered = false;
            String serverResponse = null;
            JSONObject reply = null;

            try {

                multipartUtility = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");

                if (photoTaken) {
                    Log.d("Photo found----", "yes");
                    try {
                        multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                        Log.d("imageToSendUri", "" + imageToSendUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    System.gc();
                }

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("imei", imei_no);
                jsonBody.put("device_name", device_name);
                jsonBody.put("network_provider", network_provider);
                // Timestamp taken at upload time in yyyy-MM-dd HH:mm:ss. The registration_date
                // field is not sent.
                jsonBody.put("registration_date", new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format(new Date()));
                jsonBody.put("user_fname", fname);
                jsonBody.put("user_lname", lname);
                jsonBody.put("user_mobile_no", mobile);
                jsonBody.put("user_email", email);
                jsonBody.put("vehicle_details", vehicle_details);
                jsonBody.put("gender", gender);
                jsonBody.put("user_street", "");
                jsonBody.put("user_city", "");
                jsonBody.put("emergency_no", companyNumber);
                jsonBody.put("first_contact", contact1);
                jsonBody.put("second_contact", contact2);
                jsonBody.put("third_contact", contact3);
                jsonBody.put("fourth_contact", contact4);
                jsonBody.put("fifth_contact", contact5);
                jsonBody.put("country_name", countrySelected);
                // Coordinates and toggle values are sent as strings, such as "1" or "0".
                jsonBody.put("home_latitude", "" + lat_);
                jsonBody.put("home_longitude", "" + log_);
                jsonBody.put("crime_notification", "" + sendNotificationInt);
                jsonBody.put("share_my_location", "" + shareMyLocationInt);
                jsonBody.put("receive_ppp_notification", "" + recieveLocationNotificationInt);
                jsonBody.put("notify_responder", "" + notifyResponderNotificationInt);
                // The company-change check runs only while notify_contact is off. Otherwise
                // isCompanyChanged keeps its earlier value, which starts false.
                if (!preferences.getBoolean("notify_contact", true)) {
                    checkIsCompanyChanged();
                }
                // device_token is omitted when gcm_id found no stored token.
                if (regId != null && !regId.equals("")) {
                    jsonBody.put("device_token", regId);
                }
                jsonBody.put("radius", radius);
                if (companyName != null)
                    jsonBody.put("security_company_name", companyName.trim());
                Log.d(TAG, "User Registration:   " + jsonBody.toString());
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedString = aesBase64Wrapper.encryptAndEncode(jsonBody.toString());
                multipartUtility.addFormField("token", encryptedString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If building the request threw before multipartUtility was created, this call
                // throws too. serverResponse then stays null and the generic error path below
                // runs.
                serverResponse = multipartUtility.finish();
                Log.d(TAG, "response::>> " + serverResponse);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                serverResponse = aesBase64Wrapper.decodeAndDecrypt(serverResponse);
                Log.d(TAG, "response::>> " + serverResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String server_success = null;

            try {
                reply = new JSONObject(serverResponse);
                server_success = reply.getJSONObject("data").getString("success");

                // server_success is assigned before parseInt, so a non-numeric value still reaches
                // the comparison below after the catch.
                if (Integer.parseInt(server_success) == 1)
                    userID = reply.getJSONObject("data").getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (server_success != null) {

                if (server_success.equalsIgnoreCase("1")) {
                    registered = true;
                    // Saves the snapshot later launches rely on. countryName and company_name
                    // drive the reselection in initializeCompanySpinner and processList, and
                    // user_id identifies this user.
                    editor = preferences.edit();
                    editor.putBoolean("valid_user", true);
                    editor.putString("company_number", companyNumberET.getText().toString().trim());
                    editor.putString("company_name", Registration.this.companyName);
                    editor.putString("countryName", countrySelected);
                    setCompanyName(Registration.this.context, "", Registration.this.companyName);
                    editor.putString("contact1", contact1);
                    editor.putString("contact2", contact2);
                    editor.putString("contact3", contact3);
                    editor.putString("contact4", contact4);
                    editor.putString("contact5", contact5);
                    editor.putString("fname", fname);
                    editor.putString("lname", lname);
                    editor.putString("user_mobile_no", mobile);
                    editor.putString("user_email", email);
                    editor.putString("lat", String.valueOf(lat_));
                    editor.putString("log", String.valueOf(log_));
                    editor.putString("user_id", userID);
                    editor.apply();
                } else {
                    try {
                        final String message = reply.getJSONObject("data").getString("message");
                        // dialogs must be shown on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(message);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getResources().getString(R.string.something_wrong_txt));
                    }
                });
            }

            return registered;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            Log.e(TAG, "UPLOADDATATOURL onPostExecute: " + result);
            progressBarOnSubmit.setVisibility(View.INVISIBLE);
            if (photoTaken && imageToSendUri != null) {
                File file = new File(imageToSendUri.getPath());
                file.delete();
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(Registration.this);
            // Logged whether or not the registration succeeded.
            logger.logEvent("fb_mobile_complete_registration");
            if (result) {
                if (!preferences.getBoolean("check_load", false)) {

                    editor = preferences.edit();
                    Intent intent;
                    preferences.edit().putBoolean("IS_COMPANY_NAME_INLIST", isCompanyNameInList).apply();
                    if (isCompanyNameInList) {
                        Log.v("REGISTRATION: ERROR", String.valueOf(isCompanyNameInList));
                        intent = new Intent(Registration.this, PressButtonResponder.class);

                    } else {
                        intent = new Intent(Registration.this, PressButton.class);
                    }
                    intent.putExtra("FROM_REGISTRATION", true);
                    startActivity(intent);
                    editor.putBoolean("check_load", true).apply();
                    finish();
                } else if (!isCompanyChanged) {
                    Intent intent;
                    preferences.edit().putBoolean("IS_COMPANY_NAME_INLIST", isCompanyNameInList).apply();
                    if (isCompanyNameInList) {
                        Log.e(TAG, "notify_responder--panicStarted: " + preferences.getBoolean("notify_responder", false));
                        Log.v("REGISTRATION: ERROR1", String.valueOf(isCompanyNameInList));
                        intent = new Intent(Registration.this, PressButtonResponder.class);
                    } else {
                        intent = new Intent(Registration.this, PressButton.class);
                    }
                    intent.putExtra("FROM_REGISTRATION", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else {
                    finish();
                }
            }

            super.onPostExecute(result);

        }
    }

    // call this function when you need to send the message

    private void sendSMS(String phoneNumber, String message) {
        ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();

        // Both PendingIntents use request code 0 and flags 0 but target different receiver
        // classes, so they stay distinct.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsSentReceiver.class), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsDeliveredReceiver.class), 0);

        try {
            SmsManager smsManager = SmsManager.getDefault();

            ArrayList<String> mSMSMessage = smsManager.divideMessage(message);
            // One entry per part, because sendMultipartTextMessage pairs the intent lists with the
            // parts by index.
            for (int i = 0; i < mSMSMessage.size(); i++) {
                sentPIs.add(i, sentPI);
                deliveredPIs.add(i, deliveredPI);
            }
            smsManager.sendMultipartTextMessage(phoneNumber, null, mSMSMessage, sentPIs, deliveredPIs);

            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", message);
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            Log.e(TAG, "sendSMS: " + values);
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }

    /**
     * Manipulates the map once available. This callback is triggered when the map
     * is ready to be used. This is where we can add markers or lines, add listeners
     * or move the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map. Only when Play services report SUCCESS does it enable zoom, compass and
        // my-location controls and add the tap listener; otherwise Play services' own error dialog
        // is shown.
        map = googleMap;
        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (statusCode == ConnectionResult.SUCCESS) {
            if (map != null) {
                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(true);
                mapUiSettings.setMyLocationButtonEnabled(true);
                // On API 23 and above the my-location layer needs a runtime grant. Without it,
                // permission is requested and the layer stays off for now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                }, REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        map.setMyLocationEnabled(true);
                    }
                } else {
                    map.setMyLocationEnabled(true);
                }

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng point) {
                        // clear() removes the previous marker, so only the last tap shows and lat_
                        // and log_ hold the last tapped point.
                        map.clear();
                        map.addMarker(new MarkerOptions().position(point));
                        lat_ = point.latitude;
                        log_ = point.longitude;
                    }
                });
            }
        } else {
            // Google Play Services are not available
            int requestCode = 10;
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, statusCode, requestCode);
            errorDialog.show();
        }
    }

    /**
     * Starts the cropper with a square aspect ratio, and the result comes back through
     * onActivityResult under CropImage's request code. Refused while isDownloadingImage is set,
     * since the download callback would replace photo.
     */
    public void captureImage(View view) {
        if (!isDownloadingImage) {
            CropImage.activity(null).setGuidelines(CropImageView.Guidelines.ON_TOUCH).setAspectRatio(1, 1).start(this);
        } else {
            Toast.makeText(this, "Please wait!Image downloading in progress.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_READ_PHONE_STATE) {
            Log.v(TAG, "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " + permissions[0] + "was " + grantResults[0]);
            if (new Connectivity(Registration.this).isAvailable())
                getUserDetails();
            else
                showInternetErrorPopup();
        }
    }

    /**
     * Method to decode the file to bitmap
     */
    private Bitmap decodeMyFile(File f) {
        Bitmap b = null;

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream fis;
        try {
            fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            // The scale doubles while both halved dimensions stay at least 300 px, and the loop
            // ends once it passes 8, so the result is 1, 2, 4, 8 or 16. For 1200x900: 600 and 450
            // pass, giving 2, then 300 and 225 fail, so the scale stays 2. For 4000x3000 it stops
            // at 8.
            while ((o.outWidth / scale / 2) >= 300 && (o.outHeight / scale / 2) >= 300) {
                scale *= 2;
                if (scale > 8)
                    break;
            }

            Matrix matrix = new Matrix();

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            ExifInterface exifReader = new ExifInterface(f.toString());
            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap cropedBmp = null;
            // Only the 90, 180 and 270 degree tags rotate. Mirrored or unknown tags fall to the
            // default branch, which rotates by 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, o2);
                    fis.close();
                    cropedBmp = Bitmap.createBitmap(b, 0, 0,  b.getWidth(), b.getHeight(), matrix, true);
                    return cropedBmp;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, o2);
                    fis.close();
                    cropedBmp = Bitmap.createBitmap(b, 0, 0,  b.getWidth(), b.getHeight(), matrix, true);
                    return cropedBmp;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, o2);
                    fis.close();
                    cropedBmp = Bitmap.createBitmap(b, 0, 0,  b.getWidth(), b.getHeight(), matrix, true);
                    return cropedBmp;

                default:
                    matrix.postRotate(0);
                    fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, o2);
                    fis.close();
                    cropedBmp = Bitmap.createBitmap(b, 0, 0,  b.getWidth(), b.getHeight(), matrix, true);
                    return cropedBmp;
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("uri", mImageCaptureUri);
        outState.putBoolean("photoTaken", photoTaken);
        Log.i(TAG, "Saving Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        outState.putBoolean("activity_result_over", isActivityResultOver);
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        outState.putString("orig", originalFilePath);
        outState.putString("thumb", thumbnailFilePath);
        outState.putString("thumbs", thumbnailSmallFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageCaptureUri = savedInstanceState.getParcelable("uri");
        photoTaken = savedInstanceState.getBoolean("photoTaken");
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("chooser_type"))
                chooserType = savedInstanceState.getInt("chooser_type");

            if (savedInstanceState.containsKey("media_path"))
                filePath = savedInstanceState.getString("media_path");

            if (savedInstanceState.containsKey("activity_result_over")) {
                isActivityResultOver = savedInstanceState
                        .getBoolean("activity_result_over");
                originalFilePath = savedInstanceState.getString("orig");
                thumbnailFilePath = savedInstanceState.getString("thumb");
                thumbnailSmallFilePath = savedInstanceState.getString("thumbs");
            }

        }
        Log.i(TAG, "Restoring Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        Log.i(TAG, "Activity Result Over: " + isActivityResultOver);
        if (isActivityResultOver) {
            loadImage(addImage, mImageCaptureUri, addImgProgressBar);
        }
    }


    /**
     * Loads imgUri into the view through Picasso, fitted and centred, with a placeholder
     * meanwhile. On success photo becomes the displayed bitmap and photoTaken turns true, which is
     * what the upload attaches. On error both keep their previous values.
     */
    private void loadImage(ImageView addImgDisplay, Uri imgUri, final ProgressBar progressBar) {

        addImgProgressBar.setVisibility(View.VISIBLE);
        Picasso.with(this).load(imgUri).fit().placeholder(R.drawable.notavailable)
                .centerInside().into(addImgDisplay, new com.squareup.picasso.Callback() {

            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                photoTaken = true;
                // The cast holds because the drawable Picasso sets on success is a BitmapDrawable
                // subclass.
                BitmapDrawable drawable = (BitmapDrawable) addImage.getDrawable();
                photo = drawable.getBitmap();
                Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
            }
        });
    }

    /**
     * Compares only when the server returned a company name that equals the current companyName
     * ignoring case; otherwise isCompanyChanged becomes false. Each pass of the loop overwrites
     * the flag, so the last entry of companyCheckList decides the result.
     */
    private void checkIsCompanyChanged() {
        if (serverCompanyName != null && serverCompanyName.length() > 0 && serverCompanyName.toLowerCase().equalsIgnoreCase(companyName.toLowerCase())) {
            for (int i = 0; i < companyCheckList.size(); i++) {
                if (serverCompanyName.equalsIgnoreCase(companyCheckList.get(i)))
                    isCompanyChanged = false;
                else
                    isCompanyChanged = !serverCompanyName.equalsIgnoreCase(companyCheckList.get(i)) || !companyName.equalsIgnoreCase(companyCheckList.get(i));
            }
        } else {
            isCompanyChanged = false;
        }
    }

    //Hide the all Fields when company is selected
    private void hideFieldsOnCompanySelection(String companyNameNew) {
        if ("Marlands Community Policing".toLowerCase().equals(companyNameNew.toLowerCase()) || "First Response Panic and Medical".toLowerCase().equals(companyNameNew.toLowerCase())
                || "Armour-Me".toLowerCase().equals(companyNameNew.toLowerCase())|| "Woza".toLowerCase().equals(companyNameNew.toLowerCase())||  "Cheaters".toLowerCase().equals(companyNameNew.toLowerCase()) ) {

            isCompanyNameInList = true;
            genderLayout.setVisibility(View.GONE);
            vehicleDetailsLayout.setVisibility(View.GONE);
            termsAndCondtionLayout.setVisibility(View.GONE);
            tvAuraLink.setVisibility(View.GONE);
            notifyResponder.setVisibility(View.VISIBLE);
            notifyResponder.setChecked(preferences.getBoolean("notify_responder", false));
        } else if (companyNameNew.equalsIgnoreCase("South Africa")) {
            isCompanyNameInList = false;
            genderLayout.setVisibility(View.VISIBLE);
            vehicleDetailsLayout.setVisibility(View.VISIBLE);
            termsAndCondtionLayout.setVisibility(View.VISIBLE);
            tvAuraLink.setVisibility(View.VISIBLE);
            notifyResponder.setVisibility(View.GONE);
            if (preferences.getBoolean("IS_TERMS_ACCEPTED", false))
                auraTermsCondition.setChecked(true);
            else auraTermsCondition.setChecked(false);
        } else if (countryName.equalsIgnoreCase("South Africa") && (!"Marlands Community Policing".toLowerCase().equals(companyNameNew.toLowerCase()) || !"First Response Panic and Medical".toLowerCase().equals(companyNameNew.toLowerCase())
                || !"Woza".toLowerCase().equals(companyNameNew.toLowerCase()) || !"Armour-Me".toLowerCase().equals(companyNameNew.toLowerCase()))
                || !"Cheaters".toLowerCase().equals(companyNameNew.toLowerCase())) {
            isCompanyNameInList = false;
            genderLayout.setVisibility(View.VISIBLE);
            vehicleDetailsLayout.setVisibility(View.VISIBLE);
            termsAndCondtionLayout.setVisibility(View.VISIBLE);
            tvAuraLink.setVisibility(View.VISIBLE);
            notifyResponder.setVisibility(View.GONE);
            if (preferences.getBoolean("IS_TERMS_ACCEPTED", false))
                auraTermsCondition.setChecked(true);
            else auraTermsCondition.setChecked(false);
        } else {
            isCompanyNameInList = true;
            genderLayout.setVisibility(View.GONE);
            vehicleDetailsLayout.setVisibility(View.GONE);
            termsAndCondtionLayout.setVisibility(View.GONE);
            tvAuraLink.setVisibility(View.GONE);
            notifyResponder.setVisibility(View.VISIBLE);
            notifyResponder.setChecked(preferences.getBoolean("notify_responder", false));

        }
        Log.e(TAG, "hideFieldsOnCompanySelection: "+notifyResponder.isChecked());
    }

    // Show Comapany details for selected company
    private void getCurrentCompanyDetails(String companyName) {
        preferences.edit().putString("company_image_new", preferences.getString("company_image", "")).apply();
        Log.d(TAG, "getCurrentCompanyDetails: " + "COMPANY NAME= " + companyName);
        if (companyName != null && !companyName.isEmpty() && !companyName.equals("null") && countryName.equalsIgnoreCase("South Africa")
                && (companyName.equalsIgnoreCase("ACME Security") || companyName.equalsIgnoreCase("Woza") || companyName.equalsIgnoreCase("First Response Panic and Medical") ||
                companyName.equalsIgnoreCase("Marlands Community Policing") || companyName.equalsIgnoreCase("Plett Security")
                || companyName.equalsIgnoreCase("Krugersdorp CPF Sector 7") || companyName.equalsIgnoreCase("Armour-Me") || companyName.equalsIgnoreCase("Cheaters"))) {
            Log.e(TAG, "getCurrentCompanyDetails: " + (companyDetailList.size() > 0));
            if (companyDetailList.size() > 0) {
                for (int i = 0; i < companyDetailList.size(); i++) {
                    if (companyDetailList.get(i).getCompanyName().equalsIgnoreCase(companyName)) {
                        preferences.edit().putString("isResponderPartner", companyDetailList.get(i).getIsResponderPartner()).apply();
                        preferences.edit().putString("company_image", companyDetailList.get(i).getCompanyImage()).apply();

                            // If this changes the position, the company spinner listener runs
                            // again and calls this method with the same name.
                            companySpinner.setSelection(i + 1);

                        return;
                    } else if (companyDetailList.get(i).getCompanyName().equalsIgnoreCase("Other")) {
                        preferences.edit().putString("isResponderPartner", "0").apply();
                        preferences.edit().putString("company_image", companyDetailList.get(i).getCompanyImage()).apply();
                    }
                }
            }
        } else {
            Log.e(TAG, "getCurrentCompanyDetails: " );
            preferences.edit().putString("isResponderPartner", "0").apply();

            preferences.edit().putString("company_image", "").apply();
        }
    }

    public String getCompanyName(Context context, String key) {
        // Ignores the context argument and reads the key from the default preferences, giving ""
        // when it is absent.
        return preferences.getString(key, "");
    }

    public void setCompanyName(Context context, String key, String value) {
        // Ignores the context argument and writes asynchronously with apply().
        preferences.edit().putString(key, value).apply();
    }

    // Make other visible
    private void setVisibleOther() {
        // The single emergency-number field and the other-company pair are never visible together.
        // validate uses this visibility to decide where to show an error.
        companyNumberET.setVisibility(View.GONE);
        otherCompanyName.setVisibility(View.VISIBLE);
        otherCompanyNo.setVisibility(View.VISIBLE);
    }

    // Make other invisible
    private void setInVisibleOther() {
        companyNumberET.setVisibility(View.VISIBLE);
        otherCompanyName.setVisibility(View.GONE);
        otherCompanyNo.setVisibility(View.GONE);
    }

    /**
     * Returns the first entry of companyNameList that contains companyName as a substring, or 0
     * (the prompt) when none does. With companyName "Other" and the list [prompt, "X Emergency
     * Services-112", "Other"] it returns 2.
     */
    private int getCompanyIndex() {
        for (int i = 0; i < companyNameList.size(); i++) {
            if (companyNameList.get(i).contains(companyName)) {
                return i;
            }
        }
        return 0;
    }

    // Store Registration value from server
    public void setValuesToForm(JSONObject data) {
        String countrySelected;
        if (data != null) {
            try {
                JSONObject jsonObject = data.getJSONObject("user_info");
                countrySelected = jsonObject.getString("country_name");
                int countryPosition = countryList.indexOf(countrySelected.trim());
                String radiusTemp = jsonObject.getString("radius");
                int radiusPosition = radiusList.indexOf(radiusTemp.trim());
                if (radiusPosition != -1)
                    spinnerRange.setSelection(radiusPosition);
                else
                    spinnerRange.setSelection(0);

                if (countryPosition != -1) {

                    initializeCompanySpinner(countryPosition);
                    countrySpinner.setSelection(countryPosition);

                } else {
                    initializeCompanySpinner(0);
                    countrySpinner.setSelection(0);
                }
                companyName = jsonObject.getString("security_company_name");
                // Kept for checkIsCompanyChanged at upload time.
                serverCompanyName = companyName;
                countryName = jsonObject.getString("country_name");
                if (countryName.equalsIgnoreCase("South Africa")) {
                    preferences.edit().putBoolean("IS_COUNTRY_SA", true).apply();
                    auraTermsCondition.setVisibility(View.VISIBLE);
                } else {
                    preferences.edit().putBoolean("IS_COUNTRY_SA", false).apply();
                    auraTermsCondition.setVisibility(View.GONE);
                }
                String otherName = preferences.getString("COMPANY_NAME", "");
                int otherPos = preferences.getInt("OTHER_POSITION", 0);
                // For Other, the server sends only that label, so the free-text pair is filled
                // from the locally saved COMPANY_NAME and COMPANY_NUMBER.
                if (companyName != null && !companyName.equalsIgnoreCase("Other")) {
                    Adapter comboBox_adapter = companySpinner.getAdapter();
                    List<String> values = new ArrayList<String>();
                    for (int fixValueNumber = 0; fixValueNumber < comboBox_adapter.getCount(); fixValueNumber++) {
                        values.add((String) comboBox_adapter.getItem(fixValueNumber));
                    }
                    setInVisibleOther();
                } else if (companyName != null && companyName.equalsIgnoreCase("Other")) {
                    Adapter comboBox_adapter = companySpinner.getAdapter();
                    List<String> values = new ArrayList<String>();
                    for (int fixValueNumber = 0; fixValueNumber < comboBox_adapter.getCount(); fixValueNumber++) {
                        values.add((String) comboBox_adapter.getItem(fixValueNumber));
                    }
                    setVisibleOther();
                    otherCompanyName.setText(otherName);
                    otherCompanyNo.setText(preferences.getString("COMPANY_NUMBER", ""));
                }

                fnameET.setText(jsonObject.getString("user_fname"));
                lnameET.setText(jsonObject.getString("user_lname"));
                emailET.setText(jsonObject.getString("user_email"));
                // The confirmation field gets the same address, so an unchanged restored form
                // passes the email match check.
                cemailET.setText(jsonObject.getString("user_email"));
                mobileET.setText(jsonObject.getString("user_mobile_no"));
                contact1ET.setText(jsonObject.getString("first_contact"));
                contact2ET.setText(jsonObject.getString("second_contact"));
                contact3ET.setText(jsonObject.getString("third_contact"));
                contact4ET.setText(jsonObject.getString("fourth_contact"));
                contact5ET.setText(jsonObject.getString("fifth_contact"));

                // Vehicle fields and gender come from local preferences written by registerUser
                // and the radio listeners, not from the server reply.
                etVehicleMake.setText(preferences.getString("vehicle_make", ""));
                etVehicleModel.setText(preferences.getString("vehicle_model", ""));
                etVehicleColor.setText(preferences.getString("vehicle_color", ""));
                etVehicleRegNo.setText(preferences.getString("vehicle_regno", ""));
                gender = preferences.getString("aura_gender", "");
                if (gender.equalsIgnoreCase("male")) {
                    rdBtnmale.setChecked(true);
                    rdBtnFemale.setChecked(false);
                } else if (gender.equalsIgnoreCase("female")) {
                    rdBtnmale.setChecked(false);
                    rdBtnFemale.setChecked(true);
                }
                if (jsonObject.has("share_my_location")) {
                    // Any value other than "0" counts as on, for example "1".
                    preferences.edit().putBoolean("shareMyLocation", !jsonObject.getString("share_my_location").equals("0") ? true : false).apply();
                    shareMyLocation.setChecked(!jsonObject.getString("share_my_location").equals("0") ? true : false);
                }
                if (jsonObject.has("receive_ppp_notification")) {
                    recieveLocationNotificationInt = Integer.parseInt(jsonObject.getString("receive_ppp_notification"));
                    preferences.edit().putBoolean("recieveLocationNotification", recieveLocationNotificationInt != 0).apply();
                    recieveLocationNotification.setChecked(recieveLocationNotificationInt != 0);
                }
                if (jsonObject.has("notify_responder")) {
                    notifyResponderNotificationInt = Integer.parseInt(jsonObject.getString("notify_responder"));
                    preferences.edit().putBoolean("notify_responder", notifyResponderNotificationInt != 0).apply();
                    notifyResponder.setChecked(notifyResponderNotificationInt != 0);
                    Log.e(TAG, "setValuesToForm: notifyResponder-"+notifyResponder.isChecked());
                }
                // Home coordinates are reused only after a registration has completed on this
                // device (check_load). Otherwise they are zeroed, so validate forces a new pick.
                if (preferences.getBoolean("check_load", false)) {
                    if (!jsonObject.getString("home_latitude").equals("")
                            && !jsonObject.getString("home_longitude").equals("")) {
                        lat_ = Double.parseDouble(jsonObject.getString("home_latitude"));
                        log_ = Double.parseDouble(jsonObject.getString("home_longitude"));
                    }
                } else {
                    lat_ = 0;
                    log_ = 0;
                }
                if (jsonObject.has("user_photo")) {
                    photo_url = jsonObject.getString("user_photo");
                    addImgProgressBar.setVisibility(View.VISIBLE);

                    // Blocks captureImage until Picasso finishes, whether it succeeds or fails.
                    isDownloadingImage = true;
                    Picasso.with(this).load(photo_url).fit().placeholder(R.drawable.notavailable)
                            .centerInside().into(addImage, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            isDownloadingImage = false;
                            addImgProgressBar.setVisibility(View.GONE);
                            photoTaken = true;
                            BitmapDrawable drawable = (BitmapDrawable) addImage.getDrawable();
                            photo = drawable.getBitmap();
                            Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                        }

                        @Override
                        public void onError() {
                            isDownloadingImage = false;
                            addImgProgressBar.setVisibility(View.GONE);
                            Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                        }
                    });
                } else {
                    addImgProgressBar.setVisibility(View.INVISIBLE);
                }
                companyNumberET.setText(jsonObject.getString("emergency_no"));
                // The terms box follows isPurchased, overriding any value
                // hideFieldsOnCompanySelection applied from IS_TERMS_ACCEPTED.
                auraTermsCondition.setChecked(preferences.getBoolean("isPurchased", false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Outside Other, the locally stored company_number replaces the emergency_no from the
        // server set above.
        if (companyName != null && !companyName.equalsIgnoreCase("South Africa") && !companyName.equalsIgnoreCase("Other"))
            companyNumberET.setText(preferences.getString("company_number", ""));
    }

    /**
     * The dialog cannot be cancelled, and OK finishes the activity, so every caller ends the
     * screen when there is no connection.
     */
    private void showInternetErrorPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please Check your internet connection!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();

    }

    // show popup for location sharing
    private void showShareLocationConfirmationDialog() {
        // Declining unchecks the share-location box. Agreeing leaves it checked for checkBox() to
        // store on submit.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.shareLocationConfirm));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.not_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareMyLocation.setChecked(false);
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    // show popup asking the user to fill in their details
    private void showInformationPopup() {
        // Shown when the server has no record for this device, after the preferences were cleared.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please add your details and the details of your emergency contacts to activate your panic button. We keep your information private and we do not spam.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Sets isCountryPopupOpened until the user taps OK, so the company spinner's touch listener
     * does not open a second copy.
     */
    protected void showSelectCountryPopup() {
        isCountryPopupOpened = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You must select your country so we can provide emergency numbers in your country.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                isCountryPopupOpened = false;
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Removes every character other than ASCII letters and spaces from inserted text. Returning
     * null keeps the input unchanged; otherwise the filtered copy replaces it, so pasting "Ab1 c"
     * inserts "Ab c".
     */
    public static InputFilter getEditTextFilter() {
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                // keep only letters and spaces
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        // you should preserve spans if you have any.
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else
                        return sb;
                }
            }

            private boolean isCharAllowed(char c) {
                // Matches a single character against the letters-and-space pattern; the pattern is
                // compiled again on each call.
                Pattern ps = Pattern.compile("^[a-zA-Z ]+$");
                Matcher ms = ps.matcher(String.valueOf(c));
                return ms.matches();
            }
        };
    }

    /**
     * POSTs client credentials as JSON. When the reply has a non-empty accessToken, it stores the
     * token synchronously with commit() and creates the service user with it at once. A missing
     * field raises JSONException and ends the flow, and HTTP errors are only logged.
     */
    private void getAuraAccessToken() {
        Map<String, String> params = new HashMap<>();
        params.put("clientId", "YOUR_AURA_CLIENT_ID");
        params.put("clientSecret", "YOUR_AURA_CLIENT_SECRET");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                "https://panic.aura.services/panic-api/oauth/token", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        String accessToken = response.getString("accessToken");
                        String expiresIn = response.getString("expiresIn");
                        String tokenType = response.getString("tokenType");
                        Log.d(TAG, "onResponse: AURATOKEN:  " + expiresIn + "\n" + tokenType);
                        if (accessToken != null && accessToken.length() != 0) {
                            editor = preferences.edit();
                            editor.putString("aura_access_token", accessToken);
                            editor.commit();
                            createAuraServiceUser(accessToken);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: AURATOKEN: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Stores the token again, then POSTs the form's email with an Authorization header of the form
     * "Bearer <token>". Success and error replies are only logged.
     */
    private void createAuraServiceUser(String accessToken) {
        editor = preferences.edit();
        editor.putString("aura_access_token", accessToken);
        editor.commit();
        final String authorization = "Bearer " + accessToken;
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", email);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                "https://panic.aura.services/panic-api/oauth/user", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse: AURA_USER:  " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: AURA_USER: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authorization);
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Collects the non-empty contacts into a set, so a number entered twice is texted once, and
     * stores that set as "numbers" for the next visit. Only numbers missing from savedNumbers are
     * texted, and only while notify_contact is on. Example: saved {A, B} and form {A, C} store {A,
     * C} and text only C.
     */
    private void sendSmsToSelectedContact() {
        String sms = getString(R.string.contact_mentioned_message_part1);
        editor = preferences.edit();
        Set<String> numbers = new HashSet<String>();
        if (!contact1.equalsIgnoreCase("")) {
            numbers.add(contact1);

        }
        if (!contact2.equalsIgnoreCase("")) {
            numbers.add(contact2);

        }
        if (!contact3.equalsIgnoreCase("")) {
            numbers.add(contact3);

        }
        if (!contact4.equalsIgnoreCase("")) {
            numbers.add(contact4);

        }
        if (!contact5.equalsIgnoreCase("")) {
            numbers.add(contact5);

        }
        // save current numbers for next time
        editor.putStringSet("numbers", numbers);
        editor.apply();
        // skip numbers that already received the registration SMS, so only new contacts get it
        List<String> phoneNumbersList = new ArrayList<String>();
        for (String nos : numbers) {
            if (!savedNumbers.contains(nos)) {
                phoneNumbersList.add(nos);
            }
        }
        // The sender thread receives this list of numbers that were not texted before.
        contactsList = phoneNumbersList;

        if (preferences.getBoolean("notify_contact", true)) {
            SMSSender smsSender = new SMSSender(Registration.this, sms, contactsList);
            smsSender.start();
        }
    }

    private List<String> contactsList;
}
