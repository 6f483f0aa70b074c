/*
 * Hosts the game screen, an OFCView placed in the main layout, and wires the platform into it by
 * storing this activity, its preferences and the view in static fields of OFCLib. On the first
 * creation in a process, onCreate picks the orientation from the screen's smallest side, sends a
 * Firebase push token to the backend through the view, and starts an update check. Push links
 * arrive as an intent extra. A link in the launching intent is handed to OFCLib straight away; one
 * that arrives while the activity runs is kept in extra_link until onResume. The update path
 * fetches a JSON version file, asks the user, downloads an APK into a cache directory and opens
 * the package installer.
 */
package com.ralnorel.pokerlt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OFCActivity extends Activity
{
    /**
     * Compared with SDK_INT to choose sensor-driven portrait over a fixed orientation on phones.
     */
    public final static int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;
    
    OFCView mView;
    /**
     * Set to true in onStop and never reset in this class, so it stays true for the rest of the
     * process.
     */
    public static boolean m_bWasInBackground = false;
    /**
     * Used by onActivityResult on Lollipop and later as the result when the chooser returns
     * without data, as after a camera capture.
     */
    public static String mCameraPhotoPath = "";

    /**
     * Static and false until the first onResume has run. Sound is set from the saved MuteSound
     * preference only on later resumes, not on the first one.
     */
    static boolean first_resume;
    
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    public final static int SCREEN_ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    
    int activities = 0;
    /**
     * Static, so it outlives activity re-creation within the process. Once the second setup block
     * in onCreate sets it, later instances skip orientation selection, cookie clearing, push
     * registration and the update check.
     */
    public static boolean ActivityCreated = false;
    public static boolean m_IsTablet = false;
    /**
     * Language code sent to the backend together with the push token: the device-derived code,
     * replaced by the user's menu choice when one is saved.
     */
    public static String m_strLanguage;
    
    TextWatcher textWatcher = null;
    public static String regid = "";
    public static String SENDER_ID = "YOUR_SENDER_ID";
    static String download_error = "";
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request code that onActivityResult matches to route file-chooser results to the WebView
     * callbacks below.
     */
    public final static int FILECHOOSER_RESULTCODE=2888;
    private final static int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Pending chooser callbacks, each consumed once and set back to null in onActivityResult. The
     * single-Uri one is used below Lollipop and the array one from Lollipop on.
     */
    public static ValueCallback<Uri> mUploadMessage;
    public static ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pre-Lollipop fallback result when the chooser returns RESULT_OK with a null intent.
     */
    public static Uri mCapturedImageURI;
    public final static int RESULT_OK = Activity.RESULT_OK;
    
    private static HttpClient httpClient;
    Context context = null;
    /**
     * Push link waiting to be handed to OFCLib. It is set back to an empty string after handoff so
     * the same link is not delivered twice.
     */
    String extra_link = "";
    /**
     * True when the link came with the launching intent in onCreate and false when it came through
     * onNewIntent. This decides whether startLinkLaunch or onResume delivers the link.
     */
    boolean m_newLaunch = false;
    
    @Override
    protected void onNewIntent(Intent intent) { //Handles push notification links when the activity is already running
    	
    	// The view is hidden here and shown again by onResume or by onWindowFocusChanged once the
    	// window regains focus.
    	mView.setVisibility(View.GONE);
    	super.onNewIntent(intent);
        Log.v(Constants.LOG_TAG, "onNewIntent  " + intent);
        Log.v(Constants.LOG_TAG, "onNewIntent extras  " + intent.getExtras());
        Log.v(Constants.LOG_TAG, "onNewIntent extras  " + intent.getStringExtra(Constants.EXTRA_LINK_PROPERTY));

		// Passing false leaves the link in extra_link; onResume, which the platform calls after
		// onNewIntent when the activity comes to the front, then delivers it.
		startLinkLaunch(intent, false);
    }
    
    /**
     * Reads the link extra and records whether this is a new launch. Only a new launch with a
     * non-empty link is handed to OFCLib here; otherwise the link stays in extra_link for
     * onResume. For example, a cold start carrying a link posts it at once with newLaunch true,
     * while the same link via onNewIntent waits and is delivered with false.
     */
    void startLinkLaunch(Intent intent, boolean newLaunch)
    {
        Log.v(Constants.LOG_TAG, "startLinkLaunch  " + intent);
    	
		if(intent == null)
			return;
		
		// Stored before the early return below, because onResume relies on this field for non-new
		// launches.
		extra_link = intent.getStringExtra(Constants.EXTRA_LINK_PROPERTY);
		Log.v(Constants.LOG_TAG, "extra_link " + extra_link);
		
		m_newLaunch = newLaunch;
		
		if ( !m_newLaunch || (extra_link == null) || extra_link.isEmpty())
			return;
		
        // Called from onCreate, which runs on the UI thread, so runOnUiThread runs this inline,
        // before OFCView is created later in onCreate.
        runOnUiThread(new Runnable() {
            @Override
			public void run()
            {
                Log.v(Constants.LOG_TAG, "notification to parse: " + extra_link);
                OFCLib.addpushnotification(extra_link, newLaunch);
                extra_link = "";
            }
        });
    }
    
    private void sendNotification(String title, String msg, String tag, String link)
    {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, OFCActivity.class);
        notificationIntent.putExtra(Constants.EXTRA_LINK_PROPERTY, link);
        
        Log.i(Constants.LOG_TAG, "sendNotification: if " + tag + " link " + link);
        
        int rCode = (int)( System.currentTimeMillis() % Integer.MAX_VALUE );
        PendingIntent contentIntent = PendingIntent.getActivity(this, rCode, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
        		new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(tag, 1, mBuilder.build());
    }
    
    /**
     * Called when activity is first created.
     * @param savedInstanceState
     */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Turns on crash reporting. The analytics instance is kept in a static field so other
        // classes can log events.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        // Keep the soft keyboard hidden when the activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Keep the screen on while this activity is visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // These OFCLib statics must be set before anything below calls into OFCLib; the phone
        // orientation branch already calls OFCLib.activity.
        OFCLib.activity = this;
        // Both fields point at the same activity-private preferences file. commit writes
        // synchronously, so the values are on disk before OFCLib reads them.
        OFCLib.preferences = getPreferences(MODE_PRIVATE);
        OFCLib.preferencesEditor = getPreferences(MODE_PRIVATE).edit();
        OFCLib.deviceName = android.os.Build.MODEL;  //Stores device model name, necessary to match devices for "simpler graphics" option
        
        // The files directory path and the SDK level are published through preferences for readers
        // on the OFCLib side.
        File dir = getApplicationContext().getFilesDir();
        OFCLib.preferencesEditor.putString("DocumentsDirectory", dir.getAbsolutePath());
        OFCLib.preferencesEditor.putInt("DeviceSDKVersion", android.os.Build.VERSION.SDK_INT);
        OFCLib.preferencesEditor.commit();  //Save the changes

        // Replace the VM policy with one that has no checks enabled
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // If the lookup fails, OFCLib.app_version keeps whatever value it already had.
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }

        if (packageInfo != null)
            OFCLib.app_version = packageInfo.versionCode;
        
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.main);

        RelativeLayout layout = findViewById(R.id.openglView);

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        // Pixels divided by density give dp. For example, 1080 px at density 3.0 is 360 dp. A
        // 1600x2560 screen at density 2.0 is 800x1280 dp, and its smaller side of 800 is at least
        // 600, so it counts as a tablet. Taking the smaller side makes the test independent of the
        // current orientation.
        float dpWidth = mDisplayMetrics.widthPixels / mDisplayMetrics.density;
        float dpHeight = mDisplayMetrics.heightPixels / mDisplayMetrics.density;
        float minimumSide = Math.min(dpWidth, dpHeight);

        // First-creation only: tablets are locked to sensor landscape and phones to portrait, and
        // the result is saved for OFCLib along with the display density.
        if (ActivityCreated == false)
        {
	        if (minimumSide >= 600) // a smallest side of 600dp or more is treated as a tablet
	        {
	        	m_IsTablet = true;
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	            OFCLib.preferencesEditor.putBoolean("IsTablet", true /*m_IsTablet*/);
	            
	        }
	        else
	        {
	        	m_IsTablet = false;
	            
	            // From Gingerbread on, portrait may flip with the sensor; older devices get a
	            // fixed orientation instead.
	            if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD)
	            	OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	            else
	            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	            
	            OFCLib.preferencesEditor.putBoolean("IsTablet", false /*m_IsTablet*/);
	        }
        	
	        OFCLib.preferencesEditor.putFloat("MetricsDensity", mDisplayMetrics.density);
	        OFCLib.preferencesEditor.commit();
	    	
			// A link in the launching intent is handled only on the first creation in a process;
			// re-created instances skip it.
			startLinkLaunch(getIntent(), true);                		
			OFCLib.is_tablet = m_IsTablet;
        }
        
        // The edit field is made transparent. Typed input is forwarded to the view instead of
        // being displayed.
        CustomEditText textField = findViewById(R.id.editText1);
        textField.setBackgroundColor(Color.TRANSPARENT);

		PhoneManager.setWindowManager(getWindowManager());
		PhoneManager.setContext(getApplication());
		
        // The field never accumulates text: each change forwards the field's current content to
        // the view and then empties it.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mView.onTextFieldInput(textField.getText().toString());

                textField.getText().clear();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };
        textField.addTextChangedListener(textWatcher);
                    
        // Link navigations stay inside this WebView, and load errors are silently ignored. It
        // cannot be clicked or focused, so it never takes touch or keyboard focus from the game
        // view.
        WebView pingWebView = findViewById(R.id.pingWebView);
        pingWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

			}
        });

        pingWebView.setClickable(false);

        pingWebView.setFocusable(false);
        pingWebView.setFocusableInTouchMode(false);
        
        // make it launch "done" key
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        		// Any IME action with nonzero action bits, such as Done (6 & 0xff = 6), is sent to
        		// the view as "return". An actionId of 0, as for a plain Enter key, returns false
        		// so default handling applies.
        		if ((actionId & EditorInfo.IME_MASK_ACTION) > 0) {
        			mView.onTextFieldInput("return");
        			return true;
        		} else {
        			return false;
                }
            }
        });

        System.out.println("---------metrics.density: " + mDisplayMetrics.density);
        // Starts from the device-derived language; loadUserLanguage returns an empty string when
        // no menu choice is saved, which keeps that default.
        m_strLanguage = supportedLanguage();
        String strLang = loadUserLanguage();
        
        if (!strLang.isEmpty())
        	m_strLanguage = strLang;
        
        // The view is built after the language is settled and is stored both here and in
        // OFCLib.mView.
        mView = new OFCView(this, layout, minimumSide, textField, pingWebView);
        layout.addView(OFCLib.mView = mView);
        
        mView.setLongClickable(true);
        
        // Second first-creation block. Setting ActivityCreated at its end makes both guarded
        // blocks run only once per process.
        if (ActivityCreated == false)
        {
	        if (minimumSide >= 600)
	        {
	        	m_IsTablet = true;
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        }
	        else
	        {
	        	m_IsTablet = false;
	            
	            if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD)
	            	OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	            else
	            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	        }

        	// CookieSyncManager must be created before CookieManager on older platforms. All
        	// WebView cookies are cleared at each fresh process start.
        	CookieSyncManager.createInstance(getApplicationContext());
     		CookieManager.getInstance().removeAllCookie();

        	ActivityCreated = true;
        	
            // An empty cached token means none was stored or the app version changed. In that case
            // a new token is fetched asynchronously, then sent and cached on success; on failure
            // nothing is sent and regid stays empty.
            regid = getRegistrationId();
            
            if (regid.isEmpty())
            {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}

						// Get new FCM registration token
						regid = task.getResult();

						// Log it
						Log.e("newToken", regid);

						sendRegistrationIdToBackend(regid, m_strLanguage, "");
						storeRegistrationId(regid);
					}
				});
			}
			else
				sendRegistrationIdToBackend(regid, m_strLanguage, "");
            
            // The update check runs on an AsyncTask background thread, so the network call stays
            // off the UI thread.
            CheckUpdate checkupdate = new CheckUpdate();
    	    checkupdate.execute();
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.language_menu, menu);
		
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item's alphabetic shortcut carries the language index. For example, '3' gives
		// 3, which loadUserLanguage maps to "ru". A letter gives 10 or more and a missing shortcut
		// gives -1, and loadUserLanguage maps both to "en".
		int which = Character.getNumericValue(item.getAlphabeticShortcut());
		
		OFCLib.preferencesEditor.putInt("SideMenuLanguageFiltersNum", which);
		OFCLib.preferencesEditor.commit();
		OFCLib.changelanguage(which);
		// Both notifications are posted after OFCLib has switched language, so listeners see the
		// new setting.
		OFCLib.postnotification("OnServerChange");
		OFCLib.postnotification("LanguageChanged");
		return true;
	}

    void sendRegistrationIdToBackend(final String regid, String lang, String extra)
    {
    	// Backend delivery is done by the view; this method only forwards the arguments.
    	mView.sendRegistrationIdToBackend(regid, lang, extra);
    }
    
    /**
     * Returns the cached token only when it was saved under the current app version code. The
     * Integer.MIN_VALUE default makes a token saved without a version count as stale.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getSharedPreferences();  //Restore preferences
        
        String registrationId = prefs.getString(Constants.PUSH_REG_ID_PROPERTY, "");
        
        if (registrationId.isEmpty()) {
            Log.i(Constants.LOG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(Constants.PUSH_APP_VERSION_PROPERTY, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        
        if (registeredVersion != currentVersion) {
            Log.i(Constants.LOG_TAG, "App version changed.");
            return "";
        }
        
        Log.i(Constants.LOG_TAG, "getRegistrationId registrationId " + registrationId);
        return registrationId;
    }
    
    /**
     * A named preferences file, separate from the activity-private file held in
     * OFCLib.preferences.
     */
    SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns 0 if the package lookup fails, so callers get a number instead of an exception.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            // should never happen
        	e.printStackTrace();
            
            return 0;
        }
    }
    
    /**
     * The version code is saved with the token so getRegistrationId can detect an upgrade and
     * discard the old token.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getSharedPreferences();
        int appVersion = getAppVersion();
        
        Log.i(Constants.LOG_TAG, "Saving regId on app version " + appVersion + " reg id " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PUSH_REG_ID_PROPERTY, regId);
        editor.putInt(Constants.PUSH_APP_VERSION_PROPERTY, appVersion);
        editor.commit();
    }
    
    
    /**
     * Downloads the URL passed to execute into a fixed file name in the cache directory.
     * doInBackground returns the file's absolute path, or null on any failure. onPostExecute
     * reports the outcome and, on success, opens the installer.
     */
    class DownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... url)
        {
            InputStream input = null;
            OutputStream output = null;
            HttpsURLConnection connection = null;
            
            String filePath = "";
            
            try
            {
                URL request = new URL(url[0]);
                // The cast means only an HTTPS URL can succeed. Any other URL throws here, and the
                // exception is caught below, so the task returns null.
                connection = (HttpsURLConnection) request.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                
                File path = getCacheDirectory(); 
                filePath = path.getAbsolutePath() + "/betsafepokerlt.apk";
                File file = new File(filePath);
                // createNewFile does nothing if the file already exists, and FileOutputStream then
                // truncates it, so each download replaces the previous one.
                file.createNewFile();
                
                output = new FileOutputStream(file);
                input = connection.getInputStream();
                
                byte [] data = new byte[1024];
                int length = 0;
                
                // Copies in 1024-byte chunks until read returns -1 at end of stream. Only the
                // bytes actually read in each pass are written.
                while ((length = input.read(data)) != -1){
                    output.write(data, 0, length);
                }
                
                output.close();
                input.close();
                
                return file.getAbsolutePath();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Also closes the streams and disconnects on paths where an exception skipped the
                // normal close above.
                try { if (output != null) output.close(); if (input != null) input.close(); } catch (IOException e) { }
                if (connection != null) connection.disconnect();
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(final String path)
        {
        			try
                    {
                        AlertDialog dialog = new AlertDialog.Builder(OFCLib.activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Betsafe Poker")
                        .setMessage(path != null ? "New version was downloaded." : "New version could not be downloaded.")
                        .setPositiveButton("OK", null)
                        .setCancelable(false)
                        .create();
                        
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	hideProgressBar();
                            	// After a failed download the app keeps running.
                            	if (path != null)
                            		System.exit(0);
                            }
                        });
                        
                        dialog.show();
                        if (path == null)
                        	return;
                    	Uri apkUri;
                        
	                	// From Android N on, file URIs cannot be passed to other apps, so a
	                	// FileProvider content URI is used. Its authority string must match the
	                	// provider registered for this app.
	                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                		apkUri = FileProvider.getUriForFile(OFCLib.activity, "com.ralnorel.pokerlt.provider", new File(path));
                    	} else {
                    		apkUri = Uri.fromFile(new File(path));
                    	}
	                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive");
	                    // The read grant lets the installer open the content URI. NEW_TASK starts
	                    // the installer in its own task.
	                    intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
	                    startActivity(intent);
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
        }
    }
    
    /**
     * Checks for a newer app version on a background thread. doInBackground only calls
     * checkForUpdate and returns null.
     */
    class CheckUpdate extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            checkForUpdate();
            
            return null;
        }
        
        /**
         * Fetches the version file, reads version_code and localized update_app, ok and cancel
         * strings, and prompts when the installed versionCode is lower. For example, installed 41
         * and server 42 shows the prompt, while 42 and 42 does nothing. Any exception anywhere in
         * the method is logged and no prompt appears.
         */
        void checkForUpdate()
        {
            try
            {
                HttpGet get = new HttpGet("https://updates.example/poker/lt/version.json");
                HttpResponse response = new DefaultHttpClient().execute(get);
                
                String content_type = response.getLastHeader("Content-Type").getValue();
                
                // Responses that are not labelled JSON are ignored without a prompt.
                if (!content_type.contains("application/json"))
                	return;
                
                String response_string = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONArray array = null;
                JSONTokener tokener = null;
                JSONObject object = null;
                
                try
                {
                    tokener = new JSONTokener(response_string);
                    object = new JSONObject(tokener);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                if (object == null)
                {
                    try
                    {
                        tokener = new JSONTokener(response_string);
                        array = new JSONArray(tokener);   
                    }
                    catch (JSONException e)
                    {
                    	e.printStackTrace();
                    }
                }
                
                int version_code = object.getInt("version_code");
                
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);  //Current version
                
                // Each string is looked up under the current language and falls back to the "en"
                // entry when that key or language is missing.
                String language = supportedLanguage();
                String update_app;
                
                try
                {
                    update_app = object.getJSONObject("translations").getJSONObject(language).getString("update_app");
                }
                catch(Exception ex)
                {
                	update_app = object.getJSONObject("translations").getJSONObject("en").getString("update_app");
                }
                
                String ok, cancel;
                
                try
                {
                    ok = object.getJSONObject("translations").getJSONObject(language).getString("ok");
                }
                catch (Exception ex)
                {
                	ok = object.getJSONObject("translations").getJSONObject("en").getString("ok");
                }
                
                try
                {
                    cancel = object.getJSONObject("translations").getJSONObject(language).getString("cancel");
                }
                catch (Exception ex)
                {
                    cancel = object.getJSONObject("translations").getJSONObject("en").getString("cancel");
                }
                
                if (pInfo.versionCode < version_code)
                {
                    askForDownload(update_app, ok, cancel);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
        
    /**
     * Delivers file-chooser results to the pending WebView callback and then clears it, so the
     * next chooser can register its own. The callback is invoked even with null, on cancel or on
     * error, because WebView waits for a value before it can open another chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i)
    {
        // file chooser result before Lollipop
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    	{
    		// Below Lollipop, other request codes are neither handled nor passed to super.
    		if (requestCode==FILECHOOSER_RESULTCODE)
    		{
    			if (null == mUploadMessage) 
    				return;
     	    	
    			Uri result = null;
     	     
    			try
    			{
    				if (resultCode != RESULT_OK)
    				{
    					result = null;
     		        }
    				else
    				{
    					// retrieve from the private variable if the intent is null 
    					result = i == null ? mCapturedImageURI : i.getData();
    				}
    			}
    			catch(Exception e)
    			{
    				result = null;
    			}
     	    
    			mUploadMessage.onReceiveValue(result);
 	    		mUploadMessage = null;
    		}
    	}    	
     	else // Lollipop and later
     	{
     		// From Lollipop on, results that are not from the chooser, or that arrive with no
     		// callback pending, go to the default handling.
     		if(requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null)
     		{
     			super.onActivityResult(requestCode, resultCode, i);
     			return;
     	    }

     	    Uri[] results = null;

    	    // Check that the response is a good one
    	    if(resultCode == Activity.RESULT_OK)
    	    {               
    	    	// No data with RESULT_OK means the camera path stored earlier is used as the only
    	    	// result.
    	    	if(i == null || i.getData() == null)
    	    	{
    	    		// If there is not data, then we may have taken a photo
    	    		if(mCameraPhotoPath != null)
    	    		{
    	    			results = new Uri[] {Uri.parse(mCameraPhotoPath)};
    	    		}
    	        }
    	        else
    	        {
    	        	String dataString = i.getDataString();
    	            
    	        	if(dataString != null)
    	        	{
    	        		results = new Uri[] {Uri.parse(dataString)};
    	        	}
    	            
    	        }
    	    }
    	    
    	    mFilePathCallback.onReceiveValue(results);
    	    mFilePathCallback = null;                       
     	}     
    }
    
    private static boolean hasExternalStoragePermission(Context context)
    {
        // Checks both the calling process and this app, so inside the app it reflects the app's
        // own grant.
        int perm = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Returns the external cache directory when external storage is mounted and
     * writing to it is permitted, otherwise the internal cache directory.
     *
     * @return the cache directory to use
     */
    public File getCacheDirectory()
    {
        File dir = null;
        String state = "";

        // If the state cannot be read, it stays an empty string, which fails the MEDIA_MOUNTED
        // test and leads to the internal cache.
        try { state = Environment.getExternalStorageState(); }
        catch ( NullPointerException npe ) { }  //ignored, falls back to the internal cache

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if ( hasExternalStoragePermission(OFCLib.activity) )
            {
                dir = getExternalCacheDir();
            }
            else
            {
                // no permission
            }
        }
        else
        {
            // external storage is not mounted
        }

        // Falls back to the internal cache when external storage is unavailable or not permitted.
        if ( dir == null )
            dir = OFCLib.activity.getCacheDir();

        if ( dir == null )
        {
            dir = new File("/data/data/"+context.getPackageName()+"/cache/");
        }

        return dir;
    }
    
    /**
     * Disables and hides the game layout and shows the progress bar before the download starts.
     * The DownloadTask dialog's OK button calls hideProgressBar to show the layout again.
     */
    void downloadNew()
    {
        try
        {
            RelativeLayout layout = findViewById(R.id.openglView);
            layout.setEnabled(false);
            showProgressBar();
            
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.execute("https://updates.example/poker/lt/client.apk");
        }
        catch (Exception e)
        {
        	e.printStackTrace(); 
        }
    }
    
    /**
     * Same flow as downloadNew, but the APK location is supplied by the caller.
     */
    void downloadWithUrl(String url)
    {
    	try
        {
            RelativeLayout layout = findViewById(R.id.openglView);
            layout.setEnabled(false);
            showProgressBar();
            
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.execute(url);
        }
        catch (Exception e)
        {
        	e.printStackTrace(); 
        }
    }
    
    /**
     * Shows the progress bar and makes the game layout invisible until hideProgressBar runs.
     */
    void showProgressBar()
    {
        View pb = findViewById(R.id.progressBar);
        pb.setBackgroundColor(Color.TRANSPARENT);
        pb.invalidate();
        
        if (pb != null)
        {
        	pb.setVisibility(View.VISIBLE);
        	RelativeLayout layout = findViewById(R.id.openglView);
        	layout.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Reverses showProgressBar: removes the progress bar from layout and makes the game layout
     * visible again.
     */
    void hideProgressBar()
    {
        View pb = findViewById(R.id.progressBar);
        
        if (pb != null)
        	pb.setVisibility(View.GONE);
        
        RelativeLayout layout = findViewById(R.id.openglView);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Sound is paused and the view hidden before OFCLib is paused and the platform pause runs.
     */
    protected void onPause() 
    {
      	OFCLib.pauseSound();

    	mView.setVisibility(View.GONE);
    	
    	OFCLib.pause();

    	super.onPause();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// Re-shows the view hidden by onPause or onNewIntent once the window has focus again.
    	if (hasFocus == true && mView.getVisibility() == View.GONE)
    	{
        	mView.setVisibility(View.VISIBLE);
    	}
}
    
	protected void onResume()
    {
    	super.onResume();
    	
    	// onResume already runs on the UI thread, so this body runs inline. It shows the view,
    	// resumes OFCLib and requests a frame before applying the sound preference.
    	runOnUiThread(new Runnable() {
    		public void run()
    		{
		     	mView.setVisibility(View.VISIBLE);
				
				OFCLib.resume();
		    	
				mView.RequestRender();
				
				if (first_resume)
				{
					if (OFCLib.preferences.getBoolean("MuteSound", false))
		            {
						OFCLib.pauseSound();
		            } 
					else
		            {
						OFCLib.resumeSound();
		            }
				}
				
				first_resume = true;
				
            	// Delivers a link left by onNewIntent, with newLaunch false. Links from the
            	// launching intent were already handed off in startLinkLaunch.
            	if ( !m_newLaunch && (extra_link != null) && !extra_link.isEmpty())
            	{
                    Log.v(Constants.LOG_TAG, "notification to parse: " + extra_link);
                    OFCLib.addpushnotification(extra_link, m_newLaunch);
                    extra_link = "";
            	}
   		}
   	});
    }

	protected void onStart()
    {
        super.onStart();
    }
    
    protected void onStop() 
    {
        super.onStop();
        // Records that the activity has been in the background at least once.
        m_bWasInBackground = true;
    }
        
    public void onBackPressed()
    {
    	// The platform's default is not called, so Back does not finish the activity; the view
    	// decides what Back does.
    	mView.onBackPressed();
    }
    
    private void restartActivity()
    {
        Intent intent = getIntent();
        finish();
        System.exit(0);
        startActivity(intent);
    }
    
    /**
     * Requests both storage permissions when write access is not granted. The request code 1 has
     * the same value as REQUEST_EXTERNAL_STORAGE.
     */
    public static void verifyStoragePermissions(Activity activity)
    {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }
    }
    
    private static String[] PERMISSIONS_STORAGE =
    {
    				android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
        
    /**
     * Maps the menu index saved by onOptionsItemSelected to a language code. For example, 2 gives
     * "lt" and an unknown 9 gives "en". It returns an empty string when no choice was ever saved.
     */
    String loadUserLanguage()
    {
    	String strLanguage = "";
    	
        if (OFCLib.preferences.contains("SideMenuLanguageFiltersNum"))
        {
            int language = OFCLib.preferences.getInt("SideMenuLanguageFiltersNum", Integer.MIN_VALUE);
            
            switch (language)
            {
                case 0: strLanguage = "en"; break;
                case 1: strLanguage = "et"; break;
                case 2: strLanguage = "lt"; break;
                case 3: strLanguage = "ru"; break;
                case 4: strLanguage = "de"; break;
                case 5: strLanguage = "pt"; break;
                case 6: strLanguage = "zh"; break;
                case 7: strLanguage = "ja"; break;
                default: strLanguage = "en"; break; 
            }
        }
        
        return strLanguage;
    }
    
    public boolean isTablet()
    {
    	return m_IsTablet;
    }
    
/**
 * Returns the device language code when it contains "lt" and "en" otherwise. For example, "lt"
 * stays "lt" and "de" becomes "en".
 */
static String supportedLanguage()
{
	String currentLanguage = Locale.getDefault().getLanguage();
		
	if (currentLanguage.indexOf("lt") == -1)
		return "en";
	
	return currentLanguage;
}
    
/**
 * Reached from the CheckUpdate background thread, so the dialog is built on the UI thread. The
 * dialog cannot be dismissed and has only the OK button. OK saves push-notification state through
 * OFCLib and then starts the download.
 */
void askForDownload(final String message, final String ok, final String cancel)
{
    verifyStoragePermissions(OFCLib.activity);
    
    OFCLib.activity.runOnUiThread(new Runnable()
    {
        public void run()
        {
            
                AlertDialog dlg = new AlertDialog.Builder(OFCLib.activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Betsafe Poker")
                .setMessage(message)
                .setPositiveButton(ok, null)
                .setCancelable(false)
                .create();
                
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	OFCLib.savepushnotification();
                        downloadNew();
                    }
                });
                
                dlg.show();
            
        }
    });
}
}
