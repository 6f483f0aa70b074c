/*
 * Hosts the native library's OpenGL rendering and connects it to Android UI, input, network and
 * dialogs. The constructor stores the views and context in static fields, installs the inner
 * Renderer, and starts a thread that queues OFCLib.step() on the GL thread. The Renderer starts
 * the library on the first surface, then resizes, reloads and draws it. Touch, back and text input
 * are queued onto the GL thread as well. The static methods use those fields and OFCLib.activity,
 * mostly by posting to the UI thread, so an OFCView must be built before any of them runs.
 */
package com.ralnorel.pokerlt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * GL surface view that renders only on request. Its static fields and m_OFCView make one instance
 * the shared target of the class's static methods.
 */
class OFCView extends GLSurfaceView
{
	private static View menu_holder;
	private static final String Android2_2 = "9774D56D682E549C";
	public static final int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	/**
	 * Set to the most recently constructed view. ForceDraw and RegisterDeviceWithPlayerId reach
	 * the instance through it.
	 */
	public static OFCView m_OFCView;
	private static float m_fScreenDensity;
	private static HttpClient httpClient;
	/**
	 * Text field supplied by the constructor. ShowKeyboard and HideKeyboard act on it, and it also
	 * provides the UI-thread queue they post to.
	 */
	private static EditText m_TextField;
	/**
	 * Web view whose user agent PingWebView sets before loading its fixed URL.
	 */
	private static WebView m_pingWebView;
	/**
	 * Layout that holds the GL view and also receives the registration web view, the language menu
	 * anchor and the OFCWebViews/OFCTextInputs children. getNotchSize reads its window insets.
	 */
	private static RelativeLayout m_openglView;
	private static long startTime;
	private static Context m_Context;
	private static int m_iTouchCount;
	private static boolean m_bForceDraw;
	public Renderer m_renderer = null;
	/**
	 * Type of the last connected network seen by IsNetworkConnected; -1 means none has been
	 * recorded yet, so the first check never shows the warning.
	 */
	private static int networkinfo_state = -1;
	/**
	 * Volatile because it is set on the GL thread in onSurfaceCreated and read by the stepping
	 * thread and by RequestRender from other threads.
	 */
	private volatile boolean first_initialized = false;
	long lastTime = 0;
	/**
	 * Counts the first draw calls. onDrawFrame skips native rendering while it is still 0 and
	 * stops increasing it once it passes 1.
	 */
	public static int ForceRenderCount;
	public static OFCWebViews m_webViews;
	public static OFCTextInputs m_textInputs;
	private static long m_lFrameTimer;
	private static int m_iForceDrawTimer = 200;
	/**
	 * Uses the Application rather than the Activity as context for the view and the helpers.
	 * m_Context must be assigned before isSdk() is called below, because isSdk reads the secure
	 * settings through it and would fail on a null context.
	 */
	public OFCView(Activity activity, RelativeLayout openglview, float fScreenDensity, EditText TextField, WebView webview)
	{
		super(activity.getApplication());
		Application app = activity.getApplication();
		m_fScreenDensity = fScreenDensity;
		m_Context = app;
	    m_openglView = openglview;
		// On anything isSdk() does not match, asks for an RGBA 8-8-8-8 surface with a 16-bit depth
		// and 8-bit stencil buffer. The emulator case keeps the view's default configuration.
		if(!isSdk())
		{
			setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		}
		
		startTime = System.currentTimeMillis();
		
		m_renderer = new Renderer(app);
		setRenderer(m_renderer);
        // With WHEN_DIRTY, frames are drawn only after requestRender(), which is why touch input,
        // ForceDraw and RequestRender request one explicitly.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        m_webViews = new OFCWebViews(app, m_openglView);
        m_textInputs = new OFCTextInputs(app, m_openglView);
        // Assigned after the helpers exist, so static callers that reach m_webViews or
        // m_textInputs through this instance find them set.
        m_OFCView = this;
        m_TextField = TextField;
        m_pingWebView = webview;
        
        // Drives OFCLib.step() on the GL thread about every 10 ms. Stepping starts only after
        // onSurfaceCreated has set first_initialized, so native code is never stepped before
        // OFCLib.init. Until then the loop checks again every 10 ms.
        Thread renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has no exit condition and runs for the life of the process. When the GL
                // thread falls behind, step events can queue up faster than they are run.
                while(true) {
                	if (first_initialized) {
	                	queueEvent(new Runnable(){
	                         public void run() {
	                        	 OFCLib.step();
	                         }});
                	}
	                    try {
	                    	// Step the native loop roughly every 10 ms
	                        Thread.sleep(10);
	                    } catch (InterruptedException e) {
	                    	
	                        e.printStackTrace();
	                    }
                }
            }
        });
        // Given maximum priority so the 10 ms stepping cadence is disturbed as little as possible
        // by other app threads.
        renderThread.setPriority(Thread.MAX_PRIORITY);
        renderThread.start();
	}
	
	/**
	 * True when the build product names an emulator image, or when the device's ANDROID_ID matches
	 * the Android2_2 constant, case-insensitively. It needs m_Context to be set.
	 */
	static public boolean isSdk() {
		return "sdk".equals( Build.PRODUCT ) || "google_sdk".equals( Build.PRODUCT ) || Android2_2.equalsIgnoreCase(android.provider.Settings.Secure.getString(m_Context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
	}
	
	@Override
	public void onResume() {
		m_webViews.OnResume();
		super.onResume();
	}
	
	public static float GetScreenDensity()
	{
		return m_fScreenDensity;
	}
	
	/**
	 * Runs on the UI thread. From Gingerbread on, 0 selects sensor portrait and any other value
	 * selects sensor landscape, so the device can still flip within the chosen orientation.
	 */
	public static void ChangeOrientation(final int iOrientation)
	{
		OFCLib.activity.runOnUiThread(new Runnable() 
		{
		   @Override
		   public void run() 
		   {
				 if (android.os.Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) // if Android Gingerbread +, lock limited Auto orientation.
				 {
					 if (iOrientation == 0)
						 OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					 else
						 OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				 }
				 else
				 {
					 if (iOrientation == 0)
						 OFCLib.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					 else
						 OFCLib.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				 }
		   }
		});
		// The calling thread sleeps about 10 ms after posting. It does not wait for the posted
		// change to run.
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After 200 ms, focuses the text field, sets its input type and opens the soft keyboard. Types
	 * 0 and 1 give a visible-password text field without suggestions, and 2 gives an email field.
	 * Any other value keeps the field's current input type.
	 */
	public static void ShowKeyboard(final int type)
	{
		
		m_TextField.postDelayed(new Runnable() {
			   @Override
			   public void run() {
				    m_TextField.requestFocus();
					InputMethodManager imm = (InputMethodManager) OFCLib.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					switch (type)
					{
					case 0:
						m_TextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						break;
					case 1:
						m_TextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						break;	
					case 2:
						m_TextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						break;
					}
					imm.showSoftInput(m_TextField, 0);
			   }
		}, 200);
	}
	
	/**
	 * Posted with the same 200 ms delay as ShowKeyboard on the same view, so a show followed by a
	 * hide runs in the order the calls were made.
	 */
	public static void HideKeyboard()
	{
		m_TextField.postDelayed(new Runnable() {
			   @Override
			   public void run() {
					InputMethodManager imm = (InputMethodManager) OFCLib.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_TextField.getWindowToken(), 0);
			   }
		}, 200);
	}
	
	/**
	 * The flag is set before the render request. onDrawFrame clears it on the next frame. No frame
	 * is requested before native init (see RequestRender).
	 */
	public static void ForceDraw()
	{
		m_bForceDraw = true;
		m_OFCView.RequestRender();
	}
	
	/**
	 * Ignores requests until onSurfaceCreated has run OFCLib.init, so no frame is drawn for an
	 * uninitialized library.
	 */
	public void RequestRender() {
		if (first_initialized)
			requestRender();
	}
	
	public static void OpenUrlInBrowser(final String url)
	{
		OFCLib.activity.runOnUiThread(new Runnable() 
		{
		   @Override
		   public void run() 
		   {
			   // Null or empty URLs are dropped without starting an activity.
			   if (url != null && url.length() > 0)
			   {
			        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        OFCLib.activity.startActivity(browserIntent);
			   }
		   }
		});
	}
	
	/**
	 * Uses the push token and language stored in OFCActivity's statics and also tags crash reports
	 * with the player id. It needs m_OFCView to exist.
	 */
	public static void RegisterDeviceWithPlayerId(final String player_id)
	{
		m_OFCView.sendRegistrationIdToBackend(OFCActivity.regid, OFCActivity.m_strLanguage, player_id);
		FirebaseCrashlytics.getInstance().setUserId(player_id);
	}
	
	SharedPreferences getSharedPreferences() {
		return OFCLib.activity.getSharedPreferences(Constants.PREFERENCES,Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the production or staging registration endpoint. The token, language and player id
	 * are appended as given, and player_id is added only when non-empty. player_id must not be
	 * null, because isEmpty() is called on it.
	 */
	String getDeviceRegistrationURL(boolean isProdMode, String regId, String lang, String player_id) 
	{
		if (isProdMode)
		{
			if (player_id.isEmpty())
				return "https://notify.pokerapp.example/api/pn/device/add?platform=android&token=" + regId + "&lang=" + lang;
			else
				return "https://notify.pokerapp.example/api/pn/device/add?platform=android&token=" + regId + "&lang=" + lang + "&player_id=" + player_id;
		}
		else
		{
			if (player_id.isEmpty())
				return "http://staging.backoffice.example/api/pn/device/add?platform=android&token=" + regId + "&lang=" + lang;
			else
				return "http://staging.backoffice.example/api/pn/device/add?platform=android&token=" + regId + "&lang=" + lang + "&player_id=" + player_id;
		}
	}
	
	/**
	 * Builds a throwaway web view on the UI thread, loads the production registration URL in it
	 * and removes it on success or failure. The token and language are written to preferences only
	 * after a successful load.
	 */
	void sendRegistrationIdToBackend(final String regId, final String lang, final String player_id) 
	{
		getSharedPreferences();
		OFCLib.activity.runOnUiThread(new Runnable() 
		{
		   @Override
		   public void run() 
		   {
				// Off-screen web view that calls the registration URL
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// A left margin equal to the layout width places the full-size web view just past
				// the right edge, so it loads without being seen.
				params.leftMargin = m_openglView.getWidth();
				params.topMargin = 0;
				final CustomWebView registration_webView = new CustomWebView(OFCLib.activity);
				registration_webView.setLayoutParams(params);
				m_openglView.addView(registration_webView);
				
				final String myUrl = getDeviceRegistrationURL(true, regId,lang, player_id);
				registration_webView.loadUrl(myUrl);
				Log.i("CardRoomApp", "Device registering");
				
				registration_webView.setWebViewClient
				(
					new WebViewClient() 
					{
						// Set by either error callback so that the later onPageFinished neither
						// stores the preferences nor removes the view a second time.
						boolean failed;

			            @Override
			            public void onPageFinished(WebView view, String url) 
			            {
			                super.onPageFinished(view, url);
							// Token and language are stored only when the page finishes loading
							// without a network or HTTP error, which also finish the page. On an
							// error only the view is removed, when the error is reported.
							if (failed)
								return;
							SharedPreferences.Editor sharedPreferencesEditor 	= getSharedPreferences().edit();
							sharedPreferencesEditor.putString(Constants.PUSH_REG_ID_SENT_PROPERTY, regId);
							sharedPreferencesEditor.putString(Constants.PUSH_REG_LANG_SENT_PROPERTY, lang);
							// commit() writes synchronously on the UI thread and the result is not
							// checked.
							sharedPreferencesEditor.commit();
							Log.i("CardRoomApp", "Device registered.");
							m_openglView.removeView(registration_webView);
			            }
			            @Override
			            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			            {
			        			super.onReceivedError(view, errorCode, description, failingUrl);
			        			failed = true;
								m_openglView.removeView(registration_webView);
			            }
			            @Override
			            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
			            {
			            	// Only HTTP errors on the page itself count. Failed subresources such
			            	// as images do not mark the registration as failed.
			            	if (request.isForMainFrame())
			            	{
			            		failed = true;
			            		m_openglView.removeView(registration_webView);
			            	}
			            }
		         }
				);
		   }
		});
    }
	
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {	
    	// A copy of the event is handed to the GL thread because native touch handling runs there,
    	// after the system has recycled the event itself.
    	final MotionEvent copy = MotionEvent.obtain(event);
    	queueEvent(new Runnable(){
            // This method will be called on the rendering
            // thread:
            public void run() {
              m_renderer.touchEvent(copy);
              copy.recycle();
            }});
        // Pauses the UI thread for about 10 ms between queuing the copy and requesting a render.
        // Nothing waits for the queued touch itself.
        try 
    	{
        	Thread.sleep(10);
		} 
    	catch (InterruptedException e)
    	{
			e.printStackTrace();
		}
        requestRender();
    	return super.onTouchEvent(event);
    }
    
    /**
     * Queued so that the native back handler runs on the GL thread, like every other call into
     * OFCLib made from this view.
     */
    public void onBackPressed()
    {
    	queueEvent(new Runnable(){
            // This method will be called on the rendering
            // thread:
            public void run() {
              OFCLib.backpressed();
            }});
    }
    
    /**
     * The text is captured by the runnable and handed to native code on the GL thread.
     */
    public void onTextFieldInput(final String text)
    {
    	queueEvent(new Runnable(){
            // This method will be called on the rendering
            // thread:
            public void run() {
              OFCLib.ontextfieldinput(text);
            }});
    }
    
	/**
	 * GL callbacks for the view. They start the native library once, pass size, safe-area and
	 * reload events to it, draw through OFCLib.render, and translate MotionEvents into native
	 * touch calls.
	 */
	private class Renderer implements GLSurfaceView.Renderer
	{
		long timebase = 0;
		long frame = 0;
		float fps = 0.f;

		private Context context;
		/**
		 * Cached safe-area inset in pixels. Zero means it is not yet known, so getNotchSize is
		 * queried again on every surface change until it returns a non-zero value.
		 */
		int notch = 0;

		public Renderer(Context context)
		{
			this.context = context;
		}

		@Override
		public void onDrawFrame(GL10 g)
		{	
			if (OFCView.ForceRenderCount >= 1)
    		{
				OFCLib.render();
    		}
	    	if (ForceRenderCount <= 1)
	    		ForceRenderCount++;
            m_bForceDraw = false;
		}
		/**
		 * Counts frames and, once more than 1000 ms has passed since timebase, prints the rate and
		 * starts a new window. For example, 61 frames over 1017 ms gives 61 × 1000 / 1017 ≈ 59.98
		 * fps.
		 */
		public void CalculateFPS(){
			frame++;
			long time = System.currentTimeMillis();
			
			// The first call only sets timebase, so the first window starts at that call.
			if (timebase == 0)
	            timebase = time;

	        if (time - timebase > 1000)
	        {
	        	fps = frame * 1000.f / (time - timebase);
	            timebase = time;
	            frame = 0;
	            System.out.println("FPS: " + fps);
	        }
		}
		/**
		 * Reads the platform's status_bar_height dimension. If that resource is missing, it falls
		 * back to 25 dp, or 24 dp from Android M on, rounded up to pixels. For example, 24 dp at
		 * density 2.625 gives ceil(63.0) = 63.
		 */
		public int getStatusBarHeight() {
			int result = 0;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
			else
			{
				int heightDp = 25;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    heightDp = 24;
				}
				result = (int) Math.ceil(heightDp * getResources().getDisplayMetrics().density);
			}
			System.out.println("getStatusBarHeight: " + result);
			return result;
		}

		@Override
		public void onSurfaceChanged(GL10 g, int width, int height) 
		{
			if (notch == 0)
			{
				notch = OFCView.getNotchSize(context);
			}
			// The third argument is the status bar height minus the cutout inset and can be
			// negative. For example, a 63 px status bar with an 80 px notch passes -17.
			OFCLib.resize(width, height, getStatusBarHeight() - notch);
			// One-shot timer, 300 ms on tablets and 500 ms otherwise. After the first surface
			// change it marks the app as loaded and posts NativeTextInputResetLastPos exactly
			// once. Later surface changes find app_loaded already true and do nothing.
			int reset_time = OFCActivity.m_IsTablet ? 300 : 500;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {  
	            @Override
	            public void run() {
	            	timer.cancel();
	            	if (!OFCLib.app_loaded)
	            	{
	            		OFCLib.app_loaded = true;
	            		OFCLib.postnotification("NativeTextInputResetLastPos");
	            	}
	            }  
	        }, reset_time);
			// Reload also happens here because a returning app may get a surface change without a
			// new surface. Whichever callback sees the flag first clears it, so each return from
			// background reloads once.
			if (OFCActivity.m_bWasInBackground)
			{
				OFCLib.reload();
				OFCActivity.m_bWasInBackground = false;
			}
		}
		@Override
		public void onSurfaceCreated(GL10 g, EGLConfig config)
		{
			// The first surface starts the native library with the APK path. Later surface
			// creations, such as after a lost GL context, only reload when the activity came back
			// from background.
			if (!first_initialized)
			{
		    	PackageManager packagemanager = context.getPackageManager();
		    	ApplicationInfo applicationinfo = null;
		    	
		    	try
		    	{
		    		// The package's sourceDir is the installed APK path, which OFCLib.init
		    		// receives so it can read its assets.
		    		applicationinfo = packagemanager.getApplicationInfo("com.ralnorel.pokerlt", 0);
		    	}
		    	catch(PackageManager.NameNotFoundException e)
		    	{
		    		e.printStackTrace();

		    		// The lookup failed, so there is no APK path to pass to init. The GL thread is
		    		// stopped with an exception instead of starting the library without its
		    		// assets.
		    		if (applicationinfo == null)
		    			throw new RuntimeException("Unable to locate assets, aborting...");
		    	}
				OFCLib.init(applicationinfo.sourceDir, OFCActivity.m_strLanguage);
				first_initialized = true;
			}
			else if (OFCActivity.m_bWasInBackground)
			{
				OFCLib.reload();
				OFCActivity.m_bWasInBackground = false;
			}
		}

		// Forwards touch events to the native library, each pointer at its own X and Y in this view.
		public synchronized boolean touchEvent(MotionEvent event)
		{
		
	        final int action = (event.getAction() & MotionEvent.ACTION_MASK);

			// Pointer index packed into the action's high bits. For example, action 0x0105 masks
			// to ACTION_POINTER_DOWN (5) with index (0x0100 >> 8) = 1, the second pointer.
			final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			// Pointer count still includes a pointer that is being lifted. It is reset to 0 below
			// only when the last pointer goes up or is cancelled.
			m_iTouchCount = event.getPointerCount();
			
			switch (action) 
			{
				case MotionEvent.ACTION_DOWN:
				{
						for (int i = 0; i < event.getPointerCount(); i++) 
						{							
								// X and Y are taken per pointer, relative to the view.
								OFCLib.touchdown(event.getPointerId(i), (int)event.getX(i), (int) event.getY(i),event.getPressure(i));
						}
				} break;	
				case MotionEvent.ACTION_UP:{
					for (int i = 0; i < event.getPointerCount(); i++) {
						OFCLib.touchup(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i),event.getPressure(i));
					}
					if (event.getPointerCount() == 1)
						m_iTouchCount = 0;
				} break;
				case MotionEvent.ACTION_MOVE:
				{
					for (int i = 0; i < event.getPointerCount(); i++) {
						OFCLib.touchmove(event.getPointerId(i), (int)event.getX(i), (int) event.getY(i),event.getPressure(i));
					}
				} break;
				// Cancel is reported to native code as touch-up for every pointer, so none stays
				// pressed on the native side.
				case MotionEvent.ACTION_CANCEL:
				{
			        for (int i = 0; i < event.getPointerCount(); i++)
					{
			        	OFCLib.touchup(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i),event.getPressure(i));
			        }
			        if (event.getPointerCount() == 1)
						m_iTouchCount = 0;
				} break;
				// Only the pointer that just went down is reported. Pointers already down were
				// reported earlier.
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					for (int i = 0; i < event.getPointerCount(); i++) {
					if (i == index)
						OFCLib.touchdown(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i),event.getPressure(i));
					}
				} break;		        	        
				// Only the pointer being lifted is reported. The others stay down on the native
				// side.
				case MotionEvent.ACTION_POINTER_UP:
				{
					for (int i = 0; i < event.getPointerCount(); i++) {
					if (i == index)
						OFCLib.touchup(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i),event.getPressure(i));
					}
					if (event.getPointerCount() == 1)
						m_iTouchCount = 0;
				} break;
			}
			
			return true;
		}
    }
	/**
	 * After 100 ms on the web view's queue, sets a user agent built from the device type, app
	 * version and fixed tokens, then loads the ping URL. With app_version 57 on a phone, the agent
	 * is "OFCPmobile android 57 1 LT API_v2".
	 */
	public static void PingWebView()
	{
		m_pingWebView.postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   String userAgent = "OFCPmobile android";
				   if (OFCActivity.m_IsTablet)
					   userAgent = "OFCPtablet android";
				   userAgent += " ";
				   userAgent += String.valueOf(OFCLib.app_version);
				   userAgent += " ";
				   userAgent += "1";
				   userAgent += " ";
				   userAgent += "LT";
				   userAgent += " ";
				   userAgent += "API_v2";
				   m_pingWebView.getSettings().setUserAgentString(userAgent);
				   m_pingWebView.loadUrl("https://www.pokerapp.example/ofcp/ping");
			   }
		}, 100);
	}
	/**
	 * Returns true whenever there is an active network, even one not yet connected. When a
	 * connected network's type differs from the last recorded type, the user is warned before the
	 * new type is stored.
	 */
	public static boolean IsNetworkConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) OFCLib.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				if (networkinfo_state != -1)
				{
					if (networkinfo_state != activeNetwork.getType())
					{
						ShowNativeMessageView("Please check your internet connection.");
					}
				}
				networkinfo_state = activeNetwork.getType();
			}
		}
		return conMgr.getActiveNetworkInfo() != null;
	}
	
	/**
	 * From Android P on, returns the largest of the four cutout safe insets. For example, insets
	 * 0/0/80/0 give 80. If the root insets are not available yet, or there is no cutout, it falls
	 * back to the reflected vendor call and returns element 1 of its array, which stays 0 when the
	 * class or method is missing.
	 */
	public static int getNotchSize(final Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// getRootWindowInsets() returns null until the layout is attached to a window, which
			// leads to the fallback path below.
			final WindowInsets insets = m_openglView.getRootWindowInsets();
			if (insets != null) {
				try {
					DisplayCutout displayCutout = insets.getDisplayCutout();

					if (displayCutout != null) {
						int ret = 0;
						int leftsize = displayCutout.getSafeInsetLeft();

						if (leftsize > ret)
							ret = leftsize;

						int rightsize = displayCutout.getSafeInsetRight();

						if (rightsize > ret)
							ret = rightsize;
						int topsize = displayCutout.getSafeInsetTop();

						if (topsize > ret)
							ret = topsize;
						int bottomsize = displayCutout.getSafeInsetBottom();

						if (bottomsize > ret)
							ret = bottomsize;

						Log.e("test", "getNotchSize ret:" + ret);
						System.out.println("getNotchSize ret:" + ret);
						return ret;
					}
				} catch (Exception e) {
					Log.e("test", "getNotchSize Exception");
					System.out.println("getNotchSize Exception");
				}
			}
		}
		// Fall back to the Huawei notch API, looked up by reflection
		int[] ret = new int[]{0, 0};
		try {
			ClassLoader cl = context.getClassLoader();
			Class utilCls = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = utilCls.getMethod("getNotchSize");
			ret = (int[]) get.invoke(utilCls);
		} catch (ClassNotFoundException e) {
			Log.e("test", "getNotchSize ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("test", "getNotchSize NoSuchMethodException");
		} catch (Exception e) {
			Log.e("test", "getNotchSize Exception");
		}
		Log.e("test", "getNotchSize ret:" + ret[1]);
		return ret[1];
	}
	/**
	 * Window flags must be changed on the UI thread. FORCE_NOT_FULLSCREEN is cleared so it does
	 * not cancel the fullscreen flag.
	 */
	public static void GoFullscreen()
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	OFCLib.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				OFCLib.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }
		});
	}
	/**
	 * The reverse of GoFullscreen: fullscreen is cleared and FORCE_NOT_FULLSCREEN keeps the status
	 * bar visible.
	 */
	public static void ExitFullscreen()
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	OFCLib.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				OFCLib.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    }
		});
	}
	public static void CloseApp()
	{
		
		// Ends the process at once with status 0, without the activity's normal finish and
		// lifecycle callbacks.
		System.exit(0);
	}
	public static void ShowNativeMessageView(final String message)
	{	
		OFCLib.activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(OFCLib.activity);
		    	alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		    	alertDialog.setTitle("");
		    	alertDialog.setMessage(message);
		    	// A null listener makes OK simply dismiss the dialog, and native code is not
		    	// notified.
		    	alertDialog.setPositiveButton("OK", null);	   
			 
		    	alertDialog.show();
		    }
		});
	}
	/**
	 * data must be JSON object text starting with '{'. The typed value, JSON-escaped, is inserted
	 * as the first key. For example, data {"id":5} with the password abc becomes
	 * {"password":"abc", "id":5} and is sent as OnBuyInWithPassword. An empty data string makes
	 * substring(0, 1) throw.
	 */
	public static void ShowNativeMessageViewWithInput(final String data, final String message, final String type)
	{	
		OFCLib.activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	AlertDialog.Builder alert = new AlertDialog.Builder(OFCLib.activity);
		    	alert.setTitle("");
		    	alert.setMessage(message);
		    	alert.setIcon(android.R.drawable.ic_dialog_alert);
		    	final EditText input = new EditText(OFCLib.activity);	
		    	 // A password prompt has only an OK button, so dismissing it by other means sends
		    	 // nothing.
		    	 if (type.equals("password"))
					{
		    		 	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            String value = input.getText().toString();
			                	
			                String allreadyinput = data.substring(0, 1);
			                allreadyinput += "\"password\":\"";
			                allreadyinput += JSONObject.escape(value);
			                allreadyinput += "\", ";
			                allreadyinput += data.substring(1, data.length());
			                OFCLib.notificationstring("OnBuyInWithPassword", allreadyinput);
				            }
				        });
					}
		    	 else if (type.equals("string"))
					{
		    		 	input.setInputType(InputType.TYPE_CLASS_TEXT);
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) 
				            {
				            	String value = input.getText().toString();
				                	String name = data.substring(0, 1);
				                	name += "\"string\":\"";
				                	name += JSONObject.escape(value);
				                	name += "\", ";
				                	name += data.substring(1, data.length());
				                	OFCLib.notificationstring("OnNativeMessageBtn1", name);
				            }
				        });
						// Cancel in a string prompt still sends the typed text, under
						// OnNativeMessageCancel.
						alert.setNegativeButton(android.R.string.cancel,
				                   new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
				            	   String value = input.getText().toString();
					                	String name = data.substring(0, 1);
					                	name += "\"string\":\"";
					                	name += JSONObject.escape(value);
					                	name += "\", ";
					                	name += data.substring(1, data.length());
					                	OFCLib.notificationstring("OnNativeMessageCancel", name);
				                   }
				               });
					}
		    	 else
		    	 {
		    		 // Any other type is an amount prompt, with words capitalized. Cancel sends
		    		 // the original data unchanged as OnNativeMessageBtn2.
		    		 input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		    		 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                String value = input.getText().toString();
				                	String name = data.substring(0, 1);
				                	name += "\"amount\":\"";
				                	name += JSONObject.escape(value);
				                	name += "\", ";
				                	name += data.substring(1, data.length());
				                	OFCLib.notificationstring("OnNativeMessageBtn1", name);
				            }
				        });
		    		 alert.setNegativeButton(android.R.string.cancel,
				                   new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
				            	   OFCLib.notificationstring("OnNativeMessageBtn2", data);
				                   }
				               });
		    	 }	   
		    
		    	alert.setView(input);	    
			 
		    	alert.show();
				
		    
		    }
		});
	}
	/**
	 * data is parsed as a JSON object giving the message and up to three button labels. Each
	 * button sends the original data string back under its own notification name. If parsing
	 * fails, every field stays null and the dialog shows no message.
	 */
	public static void ShowNativeMessageViewWithData(final String data)
	{	
		OFCLib.activity.runOnUiThread(new Runnable() {
		    public void run() 
		    {
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(OFCLib.activity);
		    	alertDialog.setTitle("");
		    	JSONParser parser = new JSONParser();
		    	String cancelname = null;
				String button1name = null;
				String button2name = null;
				String message = null;
		    	try
		    	{
					JSONObject jsondata = (JSONObject) parser.parse(data);
		    		message = (String) jsondata.get("message");		
		    		cancelname = (String) jsondata.get("cancel_name");
		    		button1name = (String) jsondata.get("button_1_name");
		    		button2name = (String) jsondata.get("button_2_name");
		    	} 
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    	
		    	alertDialog.setMessage(message);
		    	alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		    	
		    	// The neutral button is always added, even when cancel_name is missing and its
		    	// label is null.
		    	alertDialog.setNeutralButton(cancelname, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {		    	                   
		    			OFCLib.notificationstring("OnNativeMessageCancel", data);
		    			}
		    			});
		    	
		    	// Each optional button is added only when its label is present in the JSON.
		    	if (button1name != null)
		    	alertDialog.setPositiveButton(button1name, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	OFCLib.notificationstring("OnNativeMessageBtn1", data);
		                }
		            });
		    
		    	if (button2name != null)
		    	alertDialog.setNegativeButton(button2name, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {                   
		                	OFCLib.notificationstring("OnNativeMessageBtn2", data);
		                }
		            });
		    	   
		   	 
		    	alertDialog.show();
		    }
		});
	}
	public static void ShowQuitAlertView()
	{
		OFCLib.activity.runOnUiThread(new Runnable() {public void run(){
				String language = Locale.getDefault().getLanguage();
				String close = "Closing Activity";
				String sure = "Are you sure you want to close Card Room?";
				
				// Any language code that does not contain de, nl, et, pt or ru is mapped to en.
				// Only ru then gets the Russian title and message, and every other language keeps
				// the English text.
				if (language.indexOf("de") == -1)
					if (language.indexOf("nl") == -1)
						if (language.indexOf("et") == -1)
							if (language.indexOf("pt") == -1)
								if (language.indexOf("ru") == -1)
									language = "en";
				if (language.indexOf("ru") != -1)
				{
					close = "Выход из программы";
					sure = "Вы уверены, что хотите выйти из Card Room?";
				}
				
				new AlertDialog.Builder(OFCLib.activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(close)
				.setMessage(sure)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		
		        // Yes ends the process through CloseApp. No only dismisses the dialog.
		        public void onClick(DialogInterface dialog, int which) {
		        	CloseApp();
		            }
		
		        })
		
				.setNegativeButton(android.R.string.no, null).show();
		}});
	}
	/**
	 * Returns a random UUID's 36-character string form.
	 */
	public static String GenerateUUID(int iStringLength)
	{
		return UUID.randomUUID().toString();
	}


	/**
	 * The popup needs a view to anchor to, so a 1×1 view is placed near the top-right of the
	 * layout, at 94.92% of its width and 12% of its height. For example, a 1080×1920 layout puts
	 * it at x ≈ 1025, y ≈ 230.
	 */
	public static void ShowLanguageMenu() {
		Log.i("CardRoomApp", "ShowLanguageMenu");
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removes the anchor from an earlier call so repeated calls do not pile up
				// invisible views.
				if (menu_holder != null)
					m_openglView.removeView(menu_holder);
				menu_holder = new View(OFCLib.activity);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);		
				menu_holder.setLayoutParams(params);
				menu_holder.setX(m_openglView.getWidth()*0.9492f);
				menu_holder.setY(m_openglView.getHeight()*0.12f);
				m_openglView.addView(menu_holder);
				
		        Context wrapper = new ContextThemeWrapper(OFCLib.activity, R.style.MyPopupMenu);
		        PopupMenu popup = new PopupMenu(wrapper, menu_holder);
		        //Inflating the Popup using xml file
		        popup.getMenuInflater().inflate(R.menu.language_menu, popup.getMenu());
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        public boolean onMenuItemClick(MenuItem item) {
					// The same choice as the activity's options menu (OFCActivity.onOptionsItemSelected).
		        return OFCLib.activity.onOptionsItemSelected(item);
		        }
		        });
		
		        popup.show();//showing popup menu
			}
		});
	}
	
    /**
     * Builds a new client on every call and overwrites the static httpClient. It uses HTTP 1.1,
     * ISO-8859-1 content, Expect: 100-continue, allows circular redirects, and keeps standard
     * ports 80 and 443. Its caller shuts the connection manager down after one request.
     */
    private static HttpClient getHttpClient() {
        
        BasicCookieStore cookieStore = new BasicCookieStore();
        BasicHttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        cookieStore.clear();

        // Register http/https
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        HttpParams params = new BasicHttpParams();

        // Register param to in order to allow circular redirects
        params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);
        return httpClient;
    }
	
    /**
     * Fetches the URL on a new background thread with the WebView cookies for its host. The joined
     * body is then passed to strRespondCallBack through OFCLib.notificationstring on the UI
     * thread.
     */
    public static void GetHTTPContentFromURL(final String strUrl, final String strRespondCallBack, final String strRespondCallBackParam)
    {
    	new Thread(new Runnable() {
            public void run() {	   		
				HttpClient client = getHttpClient();
				HttpResponse response; 
				String return_string = "";
				HttpGet httpget = new HttpGet(strUrl);
				try{
					HttpProtocolParams.setUserAgent(client.getParams(), "OFCPmobile android 1 1 LT");
					String cookie = getCookieFromAppCookieManager(strUrl);
					httpget.addHeader("Cookie", cookie);
					response = client.execute(httpget);
					InputStream ips=  response.getEntity().getContent();
					BufferedReader buf = new BufferedReader(new InputStreamReader(ips));
					StringBuilder sb=new StringBuilder();
					 
					String line;
					// Line breaks are dropped, because the lines are appended without separators.
					while(true )
					{
						line=buf.readLine();
						if(line==null)
							break;
						sb.append(line);
					}
					ips.close();
		
					return_string = sb.toString();
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				// The connection manager is shut down even after a failure, so each client serves
				// exactly one request. If the request threw, the callback still fires, with an
				// empty string.
				client.getConnectionManager().shutdown();
				final String respond = return_string;
				OFCLib.activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						OFCLib.notificationstring(strRespondCallBack, respond);
					}
				});
            }
        }).start();

    }
    
    /**
     * Looks up cookies by host name only, so the scheme and path of the URL do not affect the
     * result. Returns null when the URL cannot be parsed or no cookie manager is available.
     */
    public static String getCookieFromAppCookieManager(String url) {
        CookieManager cookieManager = CookieManager.getInstance();

        if (cookieManager == null) return null;

        String cookieStr = null;
        try {
            // cookies are looked up by the host part of the url
        	java.net.URL targetUrl = new java.net.URL(url);
            cookieStr = cookieManager.getCookie(targetUrl.getHost());
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }

        return cookieStr;
    }

	/**
	 * This method and the ones below up to OnResume(int) forward unchanged to the OFCWebViews
	 * instance built in the constructor. The web view ids are the ones that object assigns.
	 */
	public static void CreateWebView(boolean bHasClient)
	{
		m_webViews.CreateWebView(bHasClient);
	}
	public static void DestroyWebView(int id)
	{
		m_webViews.DestroyWebView(id);
	}
	public static void AddWebView(int id)
	{
		m_webViews.AddWebView(id);
	}
	public static void RemoveWebView(int id)
	{
		m_webViews.RemoveWebView(id);
	}
	public static void UpdateWebViewPos(int id, int x, int y)
	{
		m_webViews.UpdateWebViewPos(id, x, y);
	}
	public static void UpdateWebViewSize(int id, int iWidth, int iHeight, int iOwnWidth)
	{
		m_webViews.UpdateWebViewSize(id, iWidth, iHeight, iOwnWidth);
	}
	public static void LoadWebViewURL(int id, String url)
	{
		m_webViews.LoadWebViewURL(id, url);
	}
	public static void ChangeWebViewAlpha(int id, float alpha)
	{
		m_webViews.ChangeWebViewAlpha(id, alpha);
	}
	public static void LoadWebViewHTML(int id, String html, String url)
	{
		m_webViews.LoadWebViewHTML(id, html, url);
	}
	public static void SyncWebViewCookies(int id, String url, String cookies)
	{
		m_webViews.SyncWebViewCookies(id, url, cookies);
	}
	/**
	 * A static per-view pause, separate from the view's own onResume() override.
	 */
	public static void OnPause(int id) 
	{
		m_webViews.OnPause(id);
	}
	public static void OnResume(int id) 
	{
		m_webViews.OnResume(id);
	}
	
	/**
	 * This method and the ones below forward unchanged to the OFCTextInputs instance built in the
	 * constructor. Colors, border and font values are passed through as given, with no range
	 * checks here.
	 */
	public static void CreateTextInput(float red, float green, float blue, float alpha, float bgRed, float bgGreen, float bgBlue, float bgAlpha, float borderRed, float borderGreen, float borderBlue, float borderWidth, float fontSize, float corner, int alignment, boolean bSecured, String fontName, String textString, String placeholdertext, String returnKeyType, String keyBoardType)
	{
		m_textInputs.CreateTextInput(red, green, blue, alpha, bgRed, bgGreen, bgBlue, bgAlpha, borderRed, borderGreen, borderBlue, borderWidth,fontSize, corner, alignment, bSecured, fontName, textString, placeholdertext, returnKeyType, keyBoardType); 
	}
	public static void DestroyTextInput(int id)
	{
		m_textInputs.DestroyTextInput(id);
	}
	public static void AddTextInput(int id)
	{
		m_textInputs.AddTextInput(id);
	}
	public static void RemoveTextInput(int id)
	{
		m_textInputs.RemoveTextInput(id);
	}
	public static void UpdateTextInputPos(int id, int x, int y)
	{
		m_textInputs.UpdateTextInputPos(id, x, y);
	}
	public static void UpdateTextInputSize(int id, int iWidth, int iHeight)
	{
		m_textInputs.UpdateTextInputSize(id, iWidth, iHeight);
	}
	public static void ChangeTextInputAlpha(int id, float alpha)
	{
		m_textInputs.ChangeTextInputAlpha(id, alpha);
	}
	/**
	 * Returns whatever OFCTextInputs reports for the id, handing the text straight back to the
	 * caller.
	 */
	public static String GetTextInputText(int id)
	{
		return m_textInputs.GetText(id);
	}
	public static void SetTextInputText(int id, String text)
	{
		m_textInputs.SetText(id, text);
	}	
	public static void SetTextInputPlaceHolder(int id, String text)
	{
		m_textInputs.SetPlaceHolder(id, text);
	}
}
