/*
 * Runs the crime report screen. The user picks a crime type, writes details, marks the crime as
 * actual or suspicious and whether they witnessed it, and sets a date and time. They choose a
 * location from the device's fix or by tapping or searching in a map dialog, can attach a cropped
 * photo, and must accept the privacy terms. Listeners write the answers into shared fields such as
 * lat_, log_, type, the int flags, time_set and photo. On submit, validate checks those fields and
 * UploadDataToURl sends them as an encrypted "token" form field, plus an optional PNG, then
 * decrypts the reply. Place suggestions in the map dialog are debounced on a background
 * HandlerThread, and adapter refreshes are posted back to the UI thread.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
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

import io.nlopez.smartlocation.SmartLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.ConnectionDetector;
import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.GooglePlaceAPI.DownloadLatLongAsync;
import net.talrolor.panic.button.GooglePlaceAPI.GetAddressAsyncTask;
import net.talrolor.panic.button.GooglePlaceAPI.PlacesAutoCompleteAdapter;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map readiness, clicks on the two location rows and the
 * submit button, both radio groups, Google API client callbacks and the geocode result from
 * DownloadLatLongAsync.
 */
public class ReportActivity extends AppCompatActivity
        implements OnMapReadyCallback, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DownloadLatLongAsync.OnGeocodeComplete {

    /**
     * Set to this in onCreate. onMapReady and the place lookups run on the background thread read
     * it, so it must be set before dialog_map runs.
     */
    private Context context;

    //------------Map Variables--------------------------
    SupportMapFragment mySupportMapFragment;
    /**
     * Null until onMapReady hands over the map. Every marking path checks it for null first.
     */
    GoogleMap map;

    /**
     * Its resultList is replaced on the background thread and read on the UI thread when a
     * GET_AUTO_COMPLETE_LIST message arrives.
     */
    private PlacesAutoCompleteAdapter autoCompleteAdapter;
    private UiSettings mapUiSettings;

    /**
     * Started once in dialog_map together with mThreadHandler and quit in onDestroy.
     */
    HandlerThread mHandlerThread;

    //---------------Widget-----------------------------
    Button submit_data;
    /**
     * okButton and cancelButton are looked up in the map dialog's layout, not the activity's.
     * Everything else comes from the activity or its action bar.
     */
    TextView text_details, map_location_text,text_tital,okButton,cancelButton,
            time_text,date_text,location_text;
    EditText searchBarEt,edit_type_detail;
    ImageView imageView;

    private AutoCompleteTextView autoCompleteTextView;


    private GPSLocationService gpsLocationService;


    //-------------Date Picker Variable---------------------
    private int mYear, mMonth, mDay;
    /**
     * Both dialogs are built at the end of onCreate and shown by time_picker and date_picker when
     * their text views gain focus.
     */
    private TimePickerDialog tpd;
    private DatePickerDialog dpd;
    /**
     * Holds the chosen time as "HH:mm:ss" and is sent as "time". It is set by time_current at
     * start and by each accepted time pick.
     */
    String time_set = "";
    /**
     * Created with the activity. The date picker writes the chosen year, month and day into it,
     * and its fields seed the date picker's starting value.
     */
    final Calendar c = Calendar.getInstance();

    /**
     * Built once in dialog_map and shown again by each locationByMarker call. The same map
     * fragment and search box therefore keep their state between openings.
     */
    Dialog dialog = null;
    boolean check1 = true;

    String lat_log="";
    /**
     * Shown while UploadDataToURl runs and hidden again in its onPostExecute.
     */
    private ProgressBar progBarOnSubmit = null;

    //------Checkbox and RadioButton-------------------
    CheckBox checkBox_privacy;
    RadioGroup radio_crime_group, radio_witnessed_group;
    RadioButton radio_button_actual,radio_button_sucpicius,radio_button_witnessed,radio_button_someone;
    /**
     * The values follow the radio buttons and checkbox: actual 1 and suspicious 0, witnessed 1 and
     * someone 0, privacy checked 1 and unchecked 0. Each is sent as a string.
     */
    int actual_crime_int,privacy_int,witnessed_int;
    /**
     * type is set by the spinner listener. description is read from the details box in validate,
     * so the upload sends the text as it was at the last validation.
     */
    String type = "", description = "";

    /**
     * Filled by getIMEI. It is an empty string when phone-state permission is missing.
     */
    private String imei_no = null;
    /**
     * lat_ and log_ hold decimal strings and are always written together. Sources are the GPS fix,
     * a map tap, the my-location button or a geocode result. Both stay null until one of those
     * happens, which validate checks.
     */
    private String lat_ = null;
    private String log_ = null;


    /**
     * onResume connects it inside a try, so any exception there is only printed. onStop
     * disconnects only when it is non-null.
     */
    GoogleApiClient mGoogleApiClient;

    private ProgressBar progressBarSmall;

    /**
     * URI of the last cropped image. It is saved with the instance state, and onResume loads it
     * into imageView again.
     */
    private Uri mImageCaptureUri;

    private int RESULT_LOAD_IMAGE = 1001;

    private ImageView imageViewThumbSmall, imageViewThumbnail;
    /**
     * The two rows the user taps to choose the location source: the current fix or a point on the
     * map.
     */
    private LinearLayout llByGps, llByMap;

    File mediaFile;
    SimpleDateFormat dateFormat,timeDateFormat,timeformat;
    String time="";
    String date="";

    Spinner spinner_type_crime;
    boolean check_location=false;
    private TextView textview_privacy;

    /**
     * These paths are only saved and restored with the instance state. thumbnailFilePath is the
     * one loaded by populateData.
     */
    private String photoUrl,filePath,thumbnailSmallFilePath,thumbnailFilePath,originalFilePath;
    private float accuracy;
    private double altitude;
    private String provider;
    private File mediaStorageDir;
    private int chooserType;
    /**
     * photoTaken turns true only when Picasso finishes loading an image into imageView. photo then
     * holds that bitmap, which the upload compresses and attaches.
     */
    private boolean photoTaken;
    private Bitmap photo;
    int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Restored from the instance state. When true, onRestoreInstanceState reloads the thumbnail.
     */
    private boolean isActivityResultOver = false;


    //----------Shared Preference-------------------------
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    public String photo_url;
    Handler handler;
    private String TAG = ReportActivity.class.getSimpleName();
    /**
     * Asked before every network lookup in the map dialog. When it reports offline, searches,
     * suggestion fetches and reverse geocoding are skipped silently.
     */
    ConnectionDetector connectionDetector;

    /**
     * Rebuilt in onStart and again on each submit, so the online check reflects the moment of
     * sending.
     */
    Connectivity connectivity;

    //------------Finding Location Bollean--------------
    boolean my_location_boolean=true;

    //===========================================================Android Life Cycle=========================================

    /**
     * First time call in Android life Cycle
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Views, listeners and the map dialog are set up only when Constants.APP_SECURITY_ID is
        // not empty. The calendar and picker code after this block uses views and formats assigned
        // inside it.
        if(!Constants.APP_SECURITY_ID.equals("")) {
            // Shows a custom action bar layout. text_tital is looked up from it later by
            // initializeUi.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar_activity);
            setContentView(R.layout.report_activity);

            context = this;

            // Resolved once per screen, and the same value goes into every upload from this
            // screen.
            imei_no = getIMEI();


            handler = new Handler();

            // Must run before initializeUi, which reads the saved privacy choice from these
            // preferences.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // ----------call GPSLocation Service Here---------------------------------
            gpsLocationService = new GPSLocationService(this);
            // This first call's result is not kept here. isLocationAvailable and the my-location
            // button ask the service again when they need a fix.
            gpsLocationService.getLocation();

            // Assigns the widget fields that everything below uses.
            initializeUi();


            // Must exist before dialog_map; the map dialog's listeners ask it whether the device is online.
            connectionDetector = new ConnectionDetector(getApplicationContext());

            text_tital.setVisibility(View.VISIBLE);
            text_tital.setTextColor(ContextCompat.getColor(this, R.color.header_bar_report));
            text_tital.setText("REPORT ACTIVITY");

            // All three views go to onClick, which tells them apart by id.
            llByGps.setOnClickListener(this);
            llByMap.setOnClickListener(this);
            submit_data.setOnClickListener(this);

            // ===============================Dialog For Map==========================
            dialog_map();

            //=====================Getting Current date and time=====================
            time_current();
            date_current();

            //---------------------------------------------------------
            radio_crime_group.setOnCheckedChangeListener(this);
            radio_button_sucpicius.setChecked(true);


            radio_witnessed_group.setOnCheckedChangeListener(this);
            radio_button_someone.setChecked(true);

            //--------------------Spinner---------------

            String text[]=getResources().getStringArray(R.array.type_crime_arrays);
            ArrayAdapter<String> spinnerArrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,text);

            spinner_type_crime.setAdapter(spinnerArrayAdapter);
            spinner_type_crime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    spinner_type_crime.setSelection(i);
                    // type takes the text of the chosen entry, including the placeholder when
                    // position 0 is selected. validate catches that case by position.
                    type = (String) spinner_type_crime.getSelectedItem();
                    Log.e(TAG, "onItemSelected: "+type );

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Saves the choice so the next opening starts with it, and keeps privacy_int in step
            // with the box.
            checkBox_privacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    editor=preferences.edit();
                    if (checkBox_privacy.isChecked()){
                        editor.putBoolean("checkBox_privacy",checkBox_privacy.isChecked());
                        privacy_int=1;
                    }else{
                        editor.putBoolean("checkBox_privacy",checkBox_privacy.isChecked());
                        privacy_int=0;
                    }
                    editor.apply();
                }
            });
            // The box was checked in initializeUi, before this listener existed.
            privacy_int = checkBox_privacy.isChecked() ? 1 : 0;

        }

//==================================Calender Work Here================================================

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Starts at the hour and minute found by time_current. The last argument false asks for a
        // 12-hour clock face.
        tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            // These shadow the activity field c and are created once, with the listener. So openingDay
            // holds the date the screen was opened, not the date the picker is used. Only hour and
            // minute of c are changed and formatted.
            Calendar c = Calendar.getInstance();
            Calendar openingDay = Calendar.getInstance();
            @Override
            public void onTimeSet(TimePicker view, int hourofDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hourofDay);
                c.set(Calendar.MINUTE, minute);

                // Formatted as zero-padded 24-hour "HH:mm", so comparing two such strings orders
                // them by time of day.
                String chosenTime = timeDateFormat.format(c.getTime());
                String openingDate = dateFormat.format(openingDay.getTime());
                Log.e("date compaib","d1"+openingDate+"/ d"+date);

                // Compare as dates, since "dd-MM-yyyy" strings do not sort chronologically
                boolean isPastDay;
                try {
                    // True when the report date is earlier than the day the screen opened. Any
                    // time is then accepted, since that whole day is already over.
                    isPastDay = dateFormat.parse(openingDate).compareTo(dateFormat.parse(date)) > 0;
                } catch (ParseException e) {
                    // Falls back to comparing the strings if either date fails to parse.
                    isPastDay = openingDate.compareTo(date) > 0;
                }

                if(isPastDay){
                    // This local time shadows the field time. The field keeps the opening time,
                    // which later picks are compared against.
                    String time = timeDateFormat.format(c.getTime());
                    time_set = timeformat.format(c.getTime());
                    time_text.setText(time);

                }else if(time.compareTo(chosenTime)>=0){
                    String time = timeDateFormat.format(c.getTime());
                    time_set = timeformat.format(c.getTime());
                    time_text.setText(time);

                }else{
                    Toast.makeText(ReportActivity.this, "Please select time below current time.", Toast.LENGTH_LONG).show();
                }
            }
        }, mHour, mMinute, false);

        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Writes into the activity field c, not the calendar inside the time listener,
                // then formats it with the shared dateFormat.
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // date feeds the time listener's past-day check. The upload sends the text shown
                // in date_text.
                date = dateFormat.format(c.getTime());

                date_text.setText(date);
            }
        }, mYear, mMonth, mDay);

        // Opens the matching picker each time the view gains focus, rather than on a click.
        date_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    date_picker(v);
                }
            }
        });

        time_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    time_picker(v);
                }
            }
        });

        // Makes links inside the privacy text respond to taps.
        textview_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Calling All Views Here
     **/
    private void initializeUi() {

        //---------------------Progress Bar-------------------------------
        progBarOnSubmit=findViewById(R.id.prog_bar_on_submit);

        text_tital = (TextView) findViewById(R.id.ab_title);

        //--------------------Date And Time---------------------

        time_text=(TextView)findViewById(R.id.time_text);

        //-----------------Radio Button For Crime Type-------------------------------
        radio_crime_group=findViewById(R.id.radio_group_actual);
        radio_button_actual=findViewById(R.id.radio_button_actual);
        radio_button_sucpicius=findViewById(R.id.radio_button_suspicious);

        //-------------------Check Box Privacy----------
        checkBox_privacy=(CheckBox)findViewById(R.id.check_box_privacy);
        textview_privacy=(TextView)findViewById(R.id.privacy_textview);
        // Restores the saved choice, defaulting to checked when nothing has been saved yet.
        checkBox_privacy.setChecked(preferences.getBoolean("checkBox_privacy", true));

        //-----------------------------------------------------------------

        //----------------Radio Button For Who is Related-----------------------------
        radio_witnessed_group=findViewById(R.id.radio_group_witnessed);
        radio_button_witnessed=findViewById(R.id.radio_button_witnessed);
        radio_button_someone=findViewById(R.id.radio_button_someone);

        //-----------------------------------------------------------------

        progressBarSmall = (ProgressBar) findViewById(R.id.progressBarSmall);

        //-----------------Spinner for Type of crime-------------------------------
        spinner_type_crime=(Spinner)findViewById(R.id.spinner_type_crime);

        //------------------------------

        edit_type_detail=(EditText)findViewById(R.id.edit_type_detail);

        date_text=(TextView)findViewById(R.id.date_text);

        imageView=(ImageView)findViewById(R.id.image_view);

        location_text=(TextView)findViewById(R.id.location_text);

        map_location_text=(TextView)findViewById(R.id.map_location_text);

        submit_data=(Button)findViewById(R.id.submit_data);
        llByGps = (LinearLayout) findViewById(R.id.ll_location_by_gps);
        llByMap = (LinearLayout) findViewById(R.id.ll_location_by_map);

    }

    //===========================================================Date And Current Time Service===============================


    private int mHour, mMinute;





    /**
     * Records the moment the screen opened. time becomes the upper bound for times picked on the
     * opening day, and mHour and mMinute seed the time picker.
     */
    public void time_current(){

        final Calendar cldr = Calendar.getInstance();
        // 24-hour, zero-padded patterns, so string comparison of two "HH:mm" values matches their
        // order in time.
        timeDateFormat=new SimpleDateFormat("HH:mm");
        timeformat=new SimpleDateFormat("HH:mm:ss");
        time = timeDateFormat.format(cldr.getTime());
        time_set = timeformat.format(cldr.getTime());

        mHour = cldr.get(Calendar.HOUR_OF_DAY);
        mMinute = cldr.get(Calendar.MINUTE);

        time_text.setText(time);
    }

    public void date_current(){
        final Calendar c = Calendar.getInstance();
        // This same format is used to parse dates in the time listener, so both must stay
        // "dd-MM-yyyy".
        dateFormat=new SimpleDateFormat("dd-MM-yyyy");
        date = dateFormat.format(c.getTime());

        date_text.setText(dateFormat.format(c.getTime()));

    }



    //===========================================================Date And Current Time Service===============================

    /**
     * Validating Code
     */

    private boolean validate() {

        description = edit_type_detail.getText().toString();

        if (spinner_type_crime.getSelectedItemPosition() == 0) {
            // The spinner has no error slot of its own, so the error is set on the view showing
            // the selected placeholder entry.
            TextView errorText = (TextView) spinner_type_crime.getSelectedView();
            focusOnView(spinner_type_crime);
            errorText.setError("Please select crime type.");
            return false;
        }

        if (description.length() == 0) {
            edit_type_detail.setError("Type of crime details required!");
            focusOnView(edit_type_detail);
            return false;
        }

        // Rejects only when both coordinates are null. Every setter writes both together.
        if (lat_ == null && log_ == null) {
            location_text.setError("Please Select Location");
            focusOnView(findViewById(R.id.locationTV));
            return false;
        }

        // Submission is blocked until the terms box is checked, even though the box starts checked
        // by default.
        if (!checkBox_privacy.isChecked()){
            checkBox_privacy.setError("Please select the Privacy and Terms of use");
            return false;
        }

        return true;
    }




    //============================Report Activity Map======================================================


    public void dialog_map(){
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.report_map_dialog);

        okButton = (TextView) dialog.findViewById(R.id.ok);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        autoCompleteTextView = (AutoCompleteTextView) dialog.findViewById(R.id.autoCompleteTextView);

        autoCompleteAdapter = new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.autocomplete_list_item);

        autoCompleteTextView.setAdapter(autoCompleteAdapter);

        // Created once, online or not, since the box looks places up once the device is online.
        // onDestroy quits the thread.
        if (mThreadHandler == null) {
            mHandlerThread = new HandlerThread("MainActivity", Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();

            mThreadHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    // handleMessage runs on the background looper. The adapter may only be
                    // refreshed on the UI thread, so the work is posted there.
                    runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             if (msg.what == GET_AUTO_COMPLETE_LIST){
                                 ArrayList<String> resultList = autoCompleteAdapter.resultList;
                                 try {
                                     // A non-empty list refreshes the dropdown. An empty or
                                     // missing list invalidates it so stale entries disappear.
                                     if (resultList != null && resultList.size() > 0) {
                                         autoCompleteAdapter.notifyDataSetChanged();
                                     } else {
                                         autoCompleteAdapter.notifyDataSetInvalidated();
                                     }
                                 } catch (IllegalStateException e){
                                     e.printStackTrace();
                                 }
                                 catch (Exception e){
                                     e.printStackTrace();
                                 }
                             }
                         }
                     });
                }
            };
        }

        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's search action geocodes the typed text. DownloadLatLongAsync
                // receives the map, and its result comes back through onGeocodeComplete. The
                // action is consumed even when offline, so nothing else handles it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (connectionDetector.isConnectingToInternet()) {
                        new DownloadLatLongAsync(ReportActivity.this, map).execute(textView.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The suggestion string picked from the dropdown is geocoded the same way as a
                // typed search.
                final String str = (String) parent.getItemAtPosition(pos);

                if (connectionDetector.isConnectingToInternet()) {
                    new DownloadLatLongAsync(ReportActivity.this, map).execute(str);
                }

            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // onTextChanged and afterTextChanged schedule the same lookup, and each call first
                // clears anything still pending.
                final String value = cs.toString();

                if (connectionDetector.isConnectingToInternet()) {
                    // Clearing pending work debounces the lookup. Example: typing three letters
                    // 100 ms apart cancels the first two lookups, and one lookup for the full text
                    // runs 500 ms after the last key.
                    mThreadHandler.removeCallbacksAndMessages(null);
                    mThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the background thread, so the blocking autocomplete call
                            // does not stall typing. It then messages the same handler, which hops
                            // to the UI thread.
                            autoCompleteAdapter.resultList = autoCompleteAdapter.mPlaceAPI
                                    .autocomplete(context, value);

                            // When the lookup returns nothing, no refresh message is sent and the
                            // dropdown keeps its previous entries.
                            if (autoCompleteAdapter.resultList.size() > 0) {
                                mThreadHandler.sendEmptyMessage(GET_AUTO_COMPLETE_LIST);

                            }
                        }
                    }, 500);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable edt) {


                final String value = edt.toString();

                if (connectionDetector.isConnectingToInternet()) {
                    mThreadHandler.removeCallbacksAndMessages(null);
                    mThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoCompleteAdapter.resultList = autoCompleteAdapter.mPlaceAPI
                                    .autocomplete(context, value);

                            if (autoCompleteAdapter.resultList.size() > 0) {
                                mThreadHandler.sendEmptyMessage(GET_AUTO_COMPLETE_LIST);

                            }
                        }
                    }, 500);
                }
            }

        });

        myFragmentManager = getSupportFragmentManager();
        // The map fragment sits in the dialog's layout but is found through the activity's
        // fragment manager.
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);
    }


    public void time_picker(View view){
        Log.e("time_picker","-------");
        tpd.show();
    }


    public void date_picker(View view){
        Log.e("date_picker","-------");
        // Caps the date picker at the current moment so a future day cannot be chosen. Times are
        // limited separately by the time listener.
        dpd.getDatePicker().setMaxDate(new Date().getTime());
        dpd.show();
    }


// ================================Services================================================================
/**
 * Reads the current location and marks it on the map
 */

    private boolean isLocationAvailable() {
        boolean is_location_available = true;

        if (new Connectivity(this).isAvailable()){

            Location location = gpsLocationService.getLocation();

            if (isGpsEnabled()) {
                if (location != null) {
                    // A latitude of exactly 0 is treated as no fix yet.
                    if (location.getLatitude() != 0) {
                        lat_ = String.valueOf(location.getLatitude());
                        log_ = String.valueOf(location.getLongitude());

                        accuracy = location.getAccuracy();
                        altitude = location.getAltitude();
                        provider = location.getProvider();

                        String locationInfo = "Latitude: "+ lat_ +
                                "\nLongitude: "+ log_ +
                                "\nAltitude: "+ altitude +
                                "\nAccuracy: "+ accuracy +
                                "\nProvider: "+ provider+"\n";
                        Log.d(TAG, "isLocationAvailable:" + locationInfo);

                        progressBarSmall.setVisibility(View.GONE);

                        location_text.setVisibility(View.VISIBLE);
                        map_location_text.setTextColor(ContextCompat.getColor(this, R.color.white));
                        location_text.setTextColor(ContextCompat.getColor(this, R.color.header_bar_report));
                        Toast.makeText(this, "Location Update !", Toast.LENGTH_SHORT).show();
                        is_location_available = true;

                        LatLng googleMapLatLng;

                        // Marked only once onMapReady has given the map.
                        if (lat_ != null &&  log_ != null && map != null) {
                            googleMapLatLng = new LatLng(Double.parseDouble(lat_), Double.parseDouble(log_));
                            map.addMarker(new MarkerOptions().position(googleMapLatLng));

                            // Zoom level 4 is a wide, country-scale view around the marker.
                            map.animateCamera( CameraUpdateFactory.newLatLngZoom(googleMapLatLng, 4));
                        }

                    } else {
                        progressBarSmall.setVisibility(View.GONE);
                        Toast.makeText(this, "Please try again!!", Toast.LENGTH_SHORT).show();
                        is_location_available = false;
                    }
                } else {
                    progressBarSmall.setVisibility(View.GONE);
                    Toast.makeText(this, "Please try again!!", Toast.LENGTH_SHORT).show();
                    is_location_available = false;
                }
            } else {
                progressBarSmall.setVisibility(View.GONE);
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                is_location_available = false;
            }
        }else{
            // Without a connection the location text is shown again, so the row does not stay
            // blank.
            progressBarSmall.setVisibility(View.GONE);
            location_text.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
            is_location_available = false;
        }

        return is_location_available;
    }



    //=============================================================================================



    private void focusOnView(final View view) {
        // Takes focus first, then scrolls by the view's own top offset.
        view.requestFocus();
        view.scrollTo(0, view.getTop());
    }

    /**
     * The only message code the lookup handler reacts to.
     */
    private final static int GET_AUTO_COMPLETE_LIST = 1;

    /**
     * Bound to mHandlerThread's looper. It stays null until dialog_map runs.
     */
    Handler mThreadHandler;

    private SupportMapFragment fragment;



    FragmentManager myFragmentManager;








    /**
     * Takes a View so it can act as a click handler. With a null URI the cropper first asks for an
     * image source, then crops to a 1:1 square. The result returns to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void capture_image(View view){
        // start picker to get image for cropping and then use the image in cropping activity

        CropImage.activity(null)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setAspectRatio(1,1)
                .start(this);
    }

    //==================================================================================================


    //======================================Image Activity=============================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the location settings screen with location still off, the location row is
        // reset to its idle look.
        if(requestCode==GPSLocationService.REQUEST_LOCATION_SETTINGS){
            if(!isGpsEnabled()) {
                progressBarSmall.setVisibility(View.GONE);
                location_text.setVisibility(View.VISIBLE);
                map_location_text.setTextColor(ContextCompat.getColor(this, R.color.white));
                location_text.setTextColor(ContextCompat.getColor(this,R.color.white));
            }
        }

        // The cropper's error code passes this check too, so a failed crop reaches the toast
        // below.
        if (resultCode == RESULT_OK || resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

            Log.i(TAG, "OnActivityResult");
            Log.i(TAG, "File Path : " + filePath);
            Log.i(TAG, "Chooser Type: " + chooserType);

            if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if(resultCode == RESULT_OK){
                    // The cropped file's URI is kept for onResume and saved state. loadImage sets
                    // photoTaken only once the image has actually loaded.
                    mImageCaptureUri = result.getUri();
                    loadImage(imageView, mImageCaptureUri);
                    Log.d(TAG, "onActivityResult: Cropping Successful");
                } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }

            }
        }
    }




    private void selectImage() {
        // The chosen label is matched by its text, so the three strings here and in the checks
        // below must stay identical.
        final CharSequence[] items = { "Take Photo", "Choose from Gallery","Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo"))
                {
                    takePicture();
                }
                else if (items[item].equals("Choose from Gallery")) {
                   chooseImage();
                }else if(items[item].equals("Cancel")){
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    private void takePicture() {
    }


    private void reinitializeImageChooser() {
    }


    private void chooseImage() {
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back by onRestoreInstanceState under the same name.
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
            // The three paths are read back only alongside "activity_result_over".
            // onSaveInstanceState always writes that key.
            if (savedInstanceState.containsKey("activity_result_over")) {
                isActivityResultOver = savedInstanceState.getBoolean("activity_result_over");
                originalFilePath = savedInstanceState.getString("orig");
                thumbnailFilePath = savedInstanceState.getString("thumb");
                thumbnailSmallFilePath = savedInstanceState.getString("thumbs");
            }
        }

        Log.i(TAG, "Restoring Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        Log.i(TAG, "Activity Result Over: " + isActivityResultOver);

        if(isActivityResultOver){
            populateData();
        }
    }

    private void populateData() {
        Log.i(TAG, "Populating Data");

        // The stored path is parsed as a URI and handed to Picasso.
        loadImage(imageView, Uri.parse(thumbnailFilePath));
    }

    private void loadImage(final ImageView imageView, final Uri path) {
        // Picasso loads asynchronously. fit() scales to the view's measured size, and the
        // placeholder shows until the load ends. On error photoTaken keeps its old value.
        Picasso.with(this).load(path).fit().placeholder(R.drawable.notavailable).centerInside().into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "Picasso Success Loading Thumbnail - " + String.valueOf(path));
                photoTaken = true;
                // Takes the bitmap from the activity's imageView field, not the imageView
                // parameter. The two are the same view only when called with that field.
                photo = ((BitmapDrawable)ReportActivity.this.imageView.getDrawable()).getBitmap();
                Log.i(TAG, "Picasso Success Loading Thumbnail - " + String.valueOf(path));
            }

            @Override
            public void onError() {
                Log.e(TAG, "Picasso Error Loading Thumbnail Small - " + String.valueOf(path));
            }
        });
    }

    /**
     * Decodes in two passes: bounds only, then a sampled decode rotated upright from the EXIF
     * orientation tag. Returns null if the file cannot be read.
     */
    private Bitmap decodeMyFile(File f){
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //The new size we want to scale to
            final int REQUIRED_SIZE_WIDTH=200, REQUIRED_SIZE_HEIGHT=200;

            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubles the sample size while halving again keeps both sides at or above 200.
            // Example: 1600x1200 goes to scale 2 (800x600), then 4 (400x300), then stops because
            // 1200/4/2 = 150. The scale <= 8 test caps the sample size at 16.
            while(o.outWidth/scale/2>=REQUIRED_SIZE_WIDTH && o.outHeight/scale/2>=REQUIRED_SIZE_HEIGHT && scale <= 8)
                scale*=2;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;

            // The matrix rotates the decoded bitmap by 90, 180 or 270 degrees to match the tag.
            // Unknown or normal tags leave it unrotated.
            Matrix matrix = new Matrix();
            // rotate according to the EXIF orientation
            ExifInterface exif1 = new ExifInterface(f.toString());
            int orientation = exif1.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    Bitmap bmp1 = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
                    return rotatedBitmap;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    Bitmap bmp2 = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap rotatedBitmap2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), matrix, true);
                    return rotatedBitmap2;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    Bitmap bmp3 = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap rotatedBitmap3 = Bitmap.createBitmap(bmp3, 0, 0, bmp3.getWidth(), bmp3.getHeight(), matrix, true);
                    return rotatedBitmap3;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    matrix.postRotate(0);
                    Bitmap bmp4 = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap rotatedBitmap4 = Bitmap.createBitmap(bmp4, 0, 0, bmp4.getWidth(), bmp4.getHeight(), matrix, true);
                    return rotatedBitmap4;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException ioe) {
            ioe.printStackTrace();

        }
        return null;
    }


    //======================================Image Activity ENd ====================================================
    /**
     * Map And Gps Services
     * Android Map Life Cycle
     */

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the cropped image into the view, for example after the activity has been
        // recreated.
        if(mImageCaptureUri != null){
            loadImage(imageView, mImageCaptureUri);
        }

        try {
            mGoogleApiClient.connect();
        } catch (Exception e) {
           e.printStackTrace();
        }
}

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (mGoogleApiClient != null)  mGoogleApiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectivity = new Connectivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears pending lookups and stops the background looper. It is guarded by mThreadHandler
        // because the thread exists only when the handler was created.
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
    }


    /**
     * Sends the report. onPreExecute runs on the UI thread and writes the photo to a cache file.
     * doInBackground builds and posts the multipart request and reads the reply. onPostExecute
     * reports the result and deletes the file. Started with no params, so the Context varargs are
     * empty.
     */
    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean>{
        String message;
        String dateText;
        MultipartUtility multipartUtility;
        private Uri imageToSendUri;

        @Override
        protected void onPreExecute() {
            progBarOnSubmit.setVisibility(View.VISIBLE);

            // The date is read from the view here on the UI thread, since doInBackground must not
            // touch views.
            dateText = date_text.getText().toString();

            String path = getCacheDir().getAbsolutePath();
            FileOutputStream out = null;
            try {
                // One fixed name in the cache directory, so each upload overwrites the previous
                // file. onPostExecute deletes it.
                out = new FileOutputStream(path + "/myBitamp.png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if(photoTaken){
                // PNG is lossless, so the quality hint of 80 has no effect on the output.
                photo.compress(Bitmap.CompressFormat.PNG, 80, out);
                // The plain path is wrapped in a URI. getPath later gives the same path back to
                // open the file.
                imageToSendUri = Uri.parse(path + "/myBitamp.png");
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            boolean success = false;

            try {
                multipartUtility = new MultipartUtility(Constants.ADD_CRIMES_URL, "UTF-8");
                if(photoTaken){
                    try {
                        multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    // The radio and checkbox flags are sent as strings "0" or "1".
                    jsonObject.put("actual",""+actual_crime_int);
                    jsonObject.put("witnessed",""+witnessed_int);
                    jsonObject.put("privacy",""+privacy_int);
                    jsonObject.put("time",time_set);

                    String is_show_alert_int;
                    // Inverts PressButton.isAddAlert: true sends "0", false sends "1".
                    if (PressButton.isAddAlert) {
                        is_show_alert_int = "0";
                    }else{
                        is_show_alert_int = "1";
                    }
                    jsonObject.put("is_show_alert",is_show_alert_int);

                    jsonObject.put("type",type);
                    jsonObject.put("description",description);
                    jsonObject.put("imei",imei_no);
                    jsonObject.put("lat",""+lat_);
                    jsonObject.put("lng",""+log_);
                    jsonObject.put("date",dateText);
                    // When no company name is stored, org.json's put with a null value drops the
                    // key from the JSON.
                    jsonObject.put("security_company_name",preferences.getString("company_name", null));

                    Log.e(TAG, "is_show_alert: "+is_show_alert_int );
                    Log.e("imei no : ",imei_no);
                    Log.e(TAG, "doInBackground: lat_"+lat_+" lng_"+log_);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "doInBackground:AddCrime " + jsonObject.toString());

                AESBase64Wrapper wrapper = new AESBase64Wrapper();
                // The whole JSON is encrypted and encoded into a single "token" form field. Only
                // the photo travels outside it.
                String data = wrapper.encryptAndEncode(jsonObject.toString());
                multipartUtility.addFormField("token", data);

                // finish sends the request and returns the response body as a string.
                String result = multipartUtility.finish();

                Log.e(TAG, "UPloadTask:doInBackground: " + result);

                try {
                    // If decryption fails, result keeps the raw body and JSON parsing is tried on
                    // that.
                    result = new AESBase64Wrapper().decodeAndDecrypt(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "doInBackground:AddCrime Response " + result);
                try {
                    // Success requires a "data" object whose "success" is 1. Otherwise its "error"
                    // text is kept in message. Any parse or I/O failure leaves success false and
                    // message null.
                    jsonObject = new JSONObject(result).getJSONObject("data");

                    if(jsonObject.getInt("success") == 1) {
                        success = true;
                    } else {
                        message = jsonObject.getString("error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progBarOnSubmit.setVisibility(View.INVISIBLE);
            // Deletes the cache PNG written in onPreExecute.
            if(photoTaken) new File(imageToSendUri.getPath()).delete();

            if (success) {

                new AlertDialog.Builder(ReportActivity.this).setMessage(getString(R.string.thankyou_crime_alert))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        }).show();

            } else {
                // An error message from the server shows the user_deleted_text dialog. Any other
                // failure shows a generic retry toast.
                if(message!=null)
                    new AlertDialogManager().showAlertDialog(ReportActivity.this, null, getString(R.string.user_deleted_text), false);
                else
                    Toast.makeText(ReportActivity.this, "Please try again", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(success);
        }
    }



    //=========================================================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.ll_location_by_gps:
                // The progress spinner replaces the location text while the fix is read.
                progressBarSmall.setVisibility(View.VISIBLE);
                location_text.setVisibility(View.GONE);

                // Hides the location text and shows the spinner while the fix is read.
                // isLocationAvailable hides the spinner again on every path.
                isLocationAvailable();
                break;

            case R.id.ll_location_by_map:
                locationByMarker();
                break;

            case R.id.submit_data:

                if (validate()) {
                        // A new Connectivity is made so the check reflects the network at the
                        // moment of submitting.
                        connectivity = new Connectivity(this);

                        if(connectivity.isAvailable()) {

                            new UploadDataToURl().execute();

                        }else {
                            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                        }
                    }

                break;
        }


    }



    /**
     * Returns the device id, falling back to ANDROID_ID
     * @return
     */

    @SuppressLint("HardwareIds")
    private String getIMEI() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String imei = telephonyManager.getDeviceId();
        Log.e(TAG, "getIMEI: BEFORE "+imei );
        if (null == imei) {
            imei = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        Log.e(TAG, "getIMEI: AFTER "+imei );
        return imei;
    }

    /**
     * Radio button action Listener
     * @param radioGroup
     * @param i
     */


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.radio_button_actual:
                actual_crime_int=1;
                break;
            case R.id.radio_button_suspicious:
                actual_crime_int=0;
                break;
            case R.id.radio_button_witnessed:
                witnessed_int=1;
                break;
            case R.id.radio_button_someone:
                witnessed_int=0;
                break;
        }
    }



    @Override
    public void onGeocodeComplete(Double latitude, Double longitude) {

        Log.e(TAG, "onGeocodeComplete: Latitude: "+latitude+" Longitude: "+longitude );
        lat_=String.valueOf(latitude);
        log_=String.valueOf(longitude);
    }


    //----------------------------Map Click Option--------------------------------------------------

    public void locationByMarker(){
        dialog.show();

        if (lat_ != null && log_ != null && map != null) {
            LatLng googleMapLatLng = new LatLng(Double.parseDouble(lat_), Double.parseDouble(log_));
            map.addMarker(new MarkerOptions().position(googleMapLatLng));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(googleMapLatLng, 4));

        }  else {
            isLocationAvailable();

        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates were already stored by the map tap or search, so OK only switches
                // the highlight from the GPS row to the map row.
                if (dialog.isShowing()) {
                    map_location_text.setTextColor(ContextCompat.getColor(ReportActivity.this, R.color.header_bar_report));
                    location_text.setTextColor(ContextCompat.getColor(ReportActivity.this, R.color.white));

                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing()){
                    // Cancel only closes the dialog. A point tapped before cancelling stays in
                    // lat_ and log_.
                    dialog.dismiss();
                }
            }
        });

    }


    /**
     * On Map Ready for No. of Process
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so later code can use it even when Play services is unavailable.
        map = googleMap;

        int googleServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (googleServicesAvailable == ConnectionResult.SUCCESS) {

            if (map != null) {
                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(false);
                mapUiSettings.setMyLocationButtonEnabled(true);

                // The my-location layer needs either location permission; the tap and my-location
                // listeners below are attached either way.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }

            }
        } else {
            // Shows Play services' own resolution dialog, under request code 10.
            GoogleApiAvailability.getInstance().getErrorDialog(this, googleServicesAvailable, 10).show();
        }

        if (map != null) {
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latlng) {
                    // Clearing first keeps a single marker. The tapped point becomes the report
                    // location right away.
                    map.clear();
                    map.addMarker(new MarkerOptions().position(latlng));

                    lat_ = "" + latlng.latitude;
                    log_ = "" + latlng.longitude;
                    if (connectionDetector.isConnectingToInternet()) {
                        // Reverse geocodes the point into an address shown in the search box. The
                        // request URL is built from string resources plus the coordinates and key.
                        new GetAddressAsyncTask(ReportActivity.this, autoCompleteTextView).execute(getString(R.string.API_ADDRESS) + lat_ + "," + log_ + "&key=" + getString(R.string.mapApiKey));
                    }

                    map.getMaxZoomLevel();
                }
            });
        }

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Takes the service's current fix, if any, as the report location and marks it
                // alone on the map.
                Location location = gpsLocationService.getLocation();
                if (location != null) {
                    lat_ = String.valueOf(location.getLatitude());
                    log_ = String.valueOf(location.getLongitude());
                    map.clear();
                    map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())));

                    if (connectionDetector.isConnectingToInternet()) {
                        new GetAddressAsyncTask(ReportActivity.this, autoCompleteTextView).execute(getString(R.string.API_ADDRESS) + lat_ + "," + log_ + "&key=" + getString(R.string.mapApiKey));
                    }
                }
                // Returning false lets the map also run its default action of moving the camera to
                // the user's position.
                return false;
            }
        });
    }

//=============================================Location Provider#################################################

public String getPath(Uri uri, Activity activity) {
    Cursor cursor = activity.managedQuery(uri, new String[]{MediaStore.Images.Media.DATA},
            null, null, null);
    String path = "";
    String thePath = null;
    if (cursor != null) {

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        try {
            path = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        thePath = path;
    }
    if (thePath == null) {
        return "";
    } else {
        return thePath;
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

    /**
     * The answer comes from SmartLocation's any-provider check, so network-only location counts as
     * enabled.
     */
    private boolean isGpsEnabled() {

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            //do nothing...
        }
        try {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            //do nothing...
        }
        return SmartLocation.with(this).location().state().isAnyProviderAvailable();
    }

}
